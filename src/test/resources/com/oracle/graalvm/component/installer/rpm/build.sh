#!/bin/sh
# Rebuilds the test packages and keys from ruby.spec: unsigned/ and signed/ (by test-key.asc); other-key.asc signs nothing.
set -e
cd "$(dirname "$0")"
t=$(mktemp -d); export GNUPGHOME=$t/gpg; mkdir -m 700 $GNUPGHOME
for k in test other; do
  gpg --batch --passphrase '' --quick-gen-key "RPM $k key <$k@example.org>" rsa2048 sign never
  gpg --armor --export $k@example.org > $k-key.asc
done
rpmbuild --quiet -bb --target x86_64 --define "_topdir $t" ruby.spec
mkdir -p unsigned signed
f=graalvm-ee-java11-installable-ruby-20.1.0-1.x86_64.rpm
cp $t/RPMS/x86_64/$f unsigned/; cp unsigned/$f signed/
rpmsign --define "__gpg $(command -v gpg)" --define "_gpg_name test@example.org" --addsign signed/$f
rm -rf $t

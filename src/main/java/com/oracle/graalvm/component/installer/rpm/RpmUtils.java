/*
 * Static helpers for RPM package metadata: they load and cache the PGP public key used to check
 * signatures, map RPM digest codes to Java algorithm names, turn RPM name, version and release
 * into component ids and version strings, and split license headers into a name and a link. The
 * key cache is a static map shared by every call and keyed by key-file path. Version translation
 * relies on stripOSSuffix, which matches against the OS name set filled in the static initializer.
 */
package com.oracle.graalvm.component.installer.rpm;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.graalvm.component.installer.CommandInput;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.SystemUtils;
import org.graalvm.component.installer.Version;

public final class RpmUtils {
  private RpmUtils() {}

  /**
   * Keys already parsed, stored by the path they were read from. A later call that resolves to the
   * same path returns the stored key without reading the file again; entries are removed only by
   * testCleanKeysCache.
   */
  private static final Map<Path, PGPPublicKey> cachedPublicKeys = new HashMap<>();

  static void testCleanKeysCache() {
    cachedPublicKeys.clear();
  }

  static Path systemPublicKeyPath() {
    return Paths.get("/")
        .resolve(SystemUtils.fromCommonString("/etc/pki/rpm-gpg/RPM-GPG-KEY-oracle"));
  }

  /**
   * Picks the key file by precedence: the bundled file under the GraalVM home, replaced by the
   * system key file when that is readable, and both overridden by the k option or else the
   * GRAALVM_PUBLIC_KEY environment variable. An explicit key that cannot be read is an
   * IOException, while an unreadable default yields null.
   */
  static PGPPublicKey loadPublicKey(CommandInput input, Feedback feedback) throws IOException {
    Path systemKeyPath = systemPublicKeyPath();
    Path publicKeyPath =
        input.getGraalHomePath().resolve(SystemUtils.fromCommonString("lib/installer/gu_uln_key.asc"));
    if (systemKeyPath != null && Files.isReadable(systemKeyPath)) {
      publicKeyPath = systemKeyPath;
    }
    String keyOption = input.optValue("k");
    if (keyOption == null) {
      keyOption = System.getenv("GRAALVM_PUBLIC_KEY");
    }
    if (keyOption != null) {
      publicKeyPath = SystemUtils.fromUserString(keyOption);
      if (publicKeyPath == null || !Files.isReadable(publicKeyPath)) {
        throw new IOException(feedback.l10n("ERR_MissingPublicKeyFile", keyOption));
      }
    } else {
      if (publicKeyPath == null || !Files.isReadable(publicKeyPath)) {
          return null;
      }
    }
    PGPPublicKey publicKey = cachedPublicKeys.get(publicKeyPath);
    if (publicKey != null) {
        return publicKey;
    }
    // The decoder stream accepts both armored and binary key files; only the first public key of
    // the ring is returned and cached.
    try (InputStream in = Files.newInputStream(publicKeyPath);
        InputStream decodedIn = PGPUtil.getDecoderStream(in)) {
      PGPPublicKeyRing ring = new PGPPublicKeyRing(decodedIn, new JcaKeyFingerprintCalculator());
      publicKey = ring.getPublicKey();
      cachedPublicKeys.put(publicKeyPath, publicKey);
      return publicKey;
    }
  }

  public static final String GRAALVM_RPM_PREFIX = "graalvm-";
  public static final String GRAALVM_COMPONENT_PREFIX = "org.graalvm.";
  public static final String GRAALVM_SHORT = "graalvm";
  public static final String GRAALVM_CE = "graalvm-ce";
  public static final String GRAALVM_EE = "graalvm-ee";

  /**
   * Group 1 is the optional ce or ee edition, group 2 the optional Java version digits with or
   * without a java prefix, and group 3 the rest after an optional installable- prefix;
   * graalvm-ee-java11-installable-python gives ee, 11 and python.
   */
  private static final String PACKAGE_NAME_REGEXP = "graalvm-(?:(ce|ee)(?:-|$))?(?:(?:java)?([0-9]+)-?)?(?:installable-)?(.*)";

  /**
   * Maps an RPM file digest algorithm code to its MessageDigest name; unknown codes give null.
   */
  public static String digestAlgorithm(int code) {
    switch (code) {
      case 1:
        return "MD5";
      case 2:
        return "SHA";
      case RpmConstants.FILEDIGEST_SHA256:
        return "SHA-256";
      case 9:
        return "SHA-384";
      case 10:
        return "SHA-512";
      case 11:
        return "SHA-224";
    }
    return null;
  }

  /**
   * Underscores in the release become dashes and a trailing OS suffix is dropped before joining;
   * version 20.1.0 with release 1_b2.linux gives 20.1.0-1-b2. A release that is empty or reduces
   * to 0 leaves the version alone.
   */
  public static String translateRpmVersion(String version, String release) {
    if (release == null || release.isEmpty()) {
      return version;
    }
    String releaseSuffix = stripOSSuffix(release.replace("_", "-"));
    if ("0".equals(releaseSuffix)) {
      return version;
    }
    return version + "-" + releaseSuffix;
  }

  /**
   * When a version is given, everything from the first dash followed by its display form is cut
   * off before matching. Without a version, graalvm-ee-java11-python becomes org.graalvm.python,
   * and ee and 11 go into capabilities as edition and java_version unless those keys are already
   * present. Names that do not match pass through unchanged.
   */
  public static String readPackageName(
      String nameString, String version, Map<String, String> capabilities) {
    String baseName;
    if (version != null && !version.isEmpty()) {
      Version parsed = Version.fromString(version).onlyVersion();
      String toFind = "-" + parsed.displayString();
      int index = nameString.indexOf(toFind);
      baseName = index == -1 ? nameString : nameString.substring(0, index);
    } else {
      baseName = nameString;
    }
    Matcher m = Pattern.compile(PACKAGE_NAME_REGEXP).matcher(baseName);
    String name;
    if (m.matches()) {
      name = m.group(3).isEmpty() ? GRAALVM_SHORT : GRAALVM_COMPONENT_PREFIX + m.group(3);
      if (capabilities != null) {
        String edition = m.group(1);
        String javaVersion = m.group(2);
        if (edition != null) {
          capabilities.putIfAbsent("edition", edition);
        }
        if (javaVersion != null) {
          capabilities.putIfAbsent("java_version", javaVersion);
        }
      }
    } else {
      name = baseName;
    }
    if (GRAALVM_SHORT.equals(name) || GRAALVM_CE.equals(name) || GRAALVM_EE.equals(name)) {
      return "org.graalvm";
    }
    return name;
  }

  public static String getPackageName(String name, String version) {
    return readPackageName(name, version, null);
  }

  /**
   * OS names recognized as a dotted suffix of a release string; includes all, the same value
   * isOSNeutral treats as neutral.
   */
  private static final Set<String> OS_NAMES = new HashSet<>();
  private static final Pattern NO_LICENSE_REGEXP;
  private static final Pattern LICENSE_TYPE_AND_HREF;
  static {
    OS_NAMES.add("linux");
    OS_NAMES.add("macos");
    OS_NAMES.add("darwin");
    OS_NAMES.add("windows");
    OS_NAMES.add("all");
    NO_LICENSE_REGEXP =
        Pattern.compile("None|Freely redistributable without restriction", Pattern.CASE_INSENSITIVE);
    // A license name followed by a URL, either in parentheses (group 2) or running to the end
    // (group 3); the scheme is a letter followed by letters, digits or the characters + - . and
    // then a colon.
    LICENSE_TYPE_AND_HREF =
        Pattern.compile(
            "(.*?)(?:[- :.]*)?(?:\\(([a-z][-+.0-9a-z]*:[^)]*)\\)|([a-z][-+.0-9a-z]*:.*$))",
            Pattern.CASE_INSENSITIVE);
  }

  /**
   * Removes the dot and the OS name found by getOSSuffix and keeps the case of the rest, so
   * 2.el7.Linux gives 2.el7 (11 chars minus 5 + 1).
   */
  public static String stripOSSuffix(String release) {
    String suffix = getOSSuffix(release);
    if (suffix == null) {
      return release;
    }
    return release.substring(0, release.length() - (suffix.length() + 1));
  }

  /**
   * The match ignores case, and the lower-case set entry is returned, not the text as written.
   */
  public static String getOSSuffix(String release) {
    if (release == null) {
      return null;
    }
    String lowerRelease = release.toLowerCase(Locale.ENGLISH);
    for (String s : OS_NAMES) {
      if (lowerRelease.endsWith("." + s)) {
        return s;
      }
    }
    return null;
  }

  public static boolean isOSNeutral(String os) {
    return os == null || "all".equals(os);
  }

  public static boolean isArchNeutral(String arch) {
    return arch == null || "all".equals(arch);
  }

  /**
   * Any parseable URL counts as remote unless its scheme is file; text that does not parse as a
   * URL counts as not remote.
   */
  private static boolean isRemoteURL(String toCheck) {
    try {
      URL u = new URL(toCheck);
      String proto = u.getProtocol();
      if ("file".equals(proto)) {
        return false;
      }
      return true;
    } catch (MalformedURLException ex) {
      return false;
    }
  }

  /**
   * Parses Licence header. If it is some textual description, then it returns the text and if the
   * description contains a URL, returns that too. Supports license headers in
   * form of {@code name of the license} ( {@code http://link/to/license/page} ) or
   * {@code name of the license} {@code http://link/to/license/page}.
   *
   * @param headerText the descriptive text to parse
   * @return two-element array: license name or description and url to it (or {@code null}). Returns
   *     {@code null} if the input means no licensing.
   */
  public static String[] parseLicenseHeader(String headerText) {
    if (headerText == null) {
      return null;
    }
    String t = headerText.trim();
    if ("".equals(t)) {
      return null;
    }

    // Text stating that there is no license gives null, the same as blank input.
    if (NO_LICENSE_REGEXP.matcher(t).matches()) {
      return null;
    }
    // When the URL part is not remote, as with a file: link, the whole trimmed text becomes the
    // name with no link. When the name part is empty, the URL doubles as the name.
    Matcher m = LICENSE_TYPE_AND_HREF.matcher(t);
    if (m.matches()) {
      String url = m.group(2);
      if (url == null) {
        url = m.group(3);
      }
      String type = m.group(1).trim();
      if (isRemoteURL(url)) {
        return new String[] {type.length() == 0 ? url.trim() : type, url.trim()};
      } else {
        return new String[] {t, null};
      }
    }
    return new String[] {t, isRemoteURL(t) ? t : null};
  }
}

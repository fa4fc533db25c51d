/*
 * Drives the example installer end to end against a fresh installation home in a temporary
 * directory and checks what it prints and writes. Packages come either from redline's Builder,
 * laid out under the /opt/rb prefix with an optional relocations file, or from prebuilt signed and
 * unsigned resource RPMs. The tests cover metadata output, signature and digest checks, refusal of
 * packages signed by another key or altered after signing, a missing summary, and how relocations
 * name archive entries and permissions. Each refused install is also checked to leave no language
 * files in the home.
 */
package com.oracle.graalvm.component.installer.rpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.graalvm.component.installer.Archive;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.InstallerStopException;
import org.graalvm.component.installer.MetadataException;
import org.graalvm.component.installer.SystemUtils;
import org.graalvm.component.installer.example.InstallerExample;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.redline_rpm.Builder;
import org.redline_rpm.header.AbstractHeader;
import org.redline_rpm.header.Architecture;
import org.redline_rpm.header.Flags;
import org.redline_rpm.header.Os;
import org.redline_rpm.payload.Directive;

class RpmArchiveTest {
    private static final String RPM = "graalvm-ee-java11-installable-ruby-20.1.0-1.x86_64.rpm";
    private static final String RUBY = "languages/ruby/bin/ruby";

    @TempDir
    Path dir;
    Path home;

    @BeforeEach
    void createHome() throws IOException {
        // Creates home/lib/installer and climbs two levels back to home; the capabilities file
        // gives the home its version, Java, OS and architecture values.
        home = Files.createDirectories(dir.resolve("home/lib/installer")).getParent().getParent();
        Files.writeString(home.resolve("lib/installer/capabilities.properties"),
                        "graalvm_version=20.1.0\njava_version=11\nos_name=linux\nos_arch=amd64\n");
    }

    static Path resource(String name) throws URISyntaxException {
        return Paths.get(RpmArchiveTest.class.getResource(name).toURI());
    }

    /**
     * Prepends --home and captures stdout, where the feedback output lands, and restores the real
     * stream even when run throws.
     */
    String run(String... args) throws IOException {
        List<String> all = new ArrayList<>(List.of("--home", home.toString()));
        all.addAll(List.of(args));
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            InstallerExample.run(all.toArray(new String[0]));
        } finally {
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** Prefix /opt/rb; relocations, when given, are written to the component's .relocations file. */
    Path redlinePackage(String relocations) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src"));
        // An anonymous subclass whose initializer adds a KEYWORDS entry through the custom tag.
        // The info test expects the escaped "\\n" to show as a line break, and the colon-separated
        // list to show as two working directories.
        Builder b = new Builder() {
            {
                format.getHeader().createEntry(new Keywords(), new String[]{"x-GraalVM-Message-PostInst:Run\\nruby-setup: now",
                                "x-GraalVM-Working-Directories:languages/ruby/lib:languages/ruby/cache"});
            }
        };
        // Release "1.linux" shows up as version 20.1.0-1 in the info output.
        b.setPackage("graalvm-ee-java11-installable-ruby", "20.1.0", "1.linux");
        b.setPlatform(Architecture.X86_64, Os.LINUX);
        b.setSummary("Ruby");
        b.setLicense("Test License");
        b.setPrefixes("/opt/rb");
        // The info test expects only org.graalvm.llvm-toolchain listed as a dependency, and
        // graalvm_version 20.1.0 among the requirements.
        b.addDependency("org.graalvm", Flags.EQUAL, "20.1.0");
        b.addDependency("org.graalvm.llvm-toolchain", Flags.EQUAL, "20.1.0");
        b.addDependency("bash", Flags.GREATER | Flags.EQUAL, "4");
        // Modes are picked to be checked later: 0755 and 0644 keep their values, README's 0664 is
        // expected as an empty permission, and the 0750 directory as rwxr-x---.
        b.addFile("/opt/rb/ruby/bin/ruby", write(src.resolve("ruby"), "#!/bin/sh\necho ruby\n"), 0755);
        b.addFile("/opt/rb/ruby/LICENSE_RUBY.txt", write(src.resolve("lic"), "Test licence\n"), 0644, Directive.LICENSE);
        b.addFile("/opt/rb/ruby/README.md", write(src.resolve("readme"), "Read me\n"), 0664);
        b.addDirectory("/opt/rb/ruby/doc", 0750, Directive.NONE, "root", "root");
        // The link target stays relative text and is reported as bin/ruby mapping to
        // ../ruby/bin/ruby.
        b.addLink("/opt/rb/bin/ruby", "../ruby/bin/ruby");
        if (relocations != null) {
            // The meta and relocations files sit under lib/installer/components; the relocations
            // test expects them among the component paths but not among the archive entries.
            b.addFile("/opt/rb/lib/installer/components/org.graalvm.ruby.meta", write(src.resolve("meta"), "x=y\n"), 0644);
            b.addFile("/opt/rb/lib/installer/components/org.graalvm.ruby.relocations", write(src.resolve("reloc"), relocations), 0644);
        }
        return dir.resolve(b.build(dir.toFile()));
    }

    static java.io.File write(Path p, String content) throws IOException {
        return Files.writeString(p, content).toFile();
    }

    /**
     * A minimal tag so that Builder can write KEYWORDS as a string array.
     */
    static final class Keywords implements AbstractHeader.Tag {
        public int getCode() {
            return RpmConstants.RPMTAG_KEYWORDS;
        }

        public int getType() {
            return STRING_ARRAY_ENTRY;
        }

        public String getName() {
            return "keywords";
        }
    }

    @Test
    void infoShowsComponent() throws Exception {
        String out = run("info", redlinePackage(null).toString());
        // The expected license ID is the SHA-256 fingerprint of the license file's content.
        String licenseId = SystemUtils.fingerPrint(MessageDigest.getInstance("SHA-256").digest("Test licence\n".getBytes()), false);
        assertTrue(out.contains("org.graalvm.ruby (Ruby) version 20.1.0-1\n"), out);
        assertTrue(out.contains("requires: {graalvm_version=20.1.0, os_name=linux, os_arch=amd64}"), out);
        assertTrue(out.contains("dependencies: [org.graalvm.llvm-toolchain]"), out);
        assertTrue(out.contains("license: Test License, file ruby/LICENSE_RUBY.txt, ID " + licenseId), out);
        assertTrue(out.contains("post-install message: Run\nruby-setup: now"), out);
        assertTrue(out.contains("working directories: [languages/ruby/lib, languages/ruby/cache]"), out);
        // Without relocations only the /opt/rb prefix is stripped, directories end in "/", and the
        // symlink does not appear as a file line.
        assertTrue(out.contains("\n  ruby/bin/ruby\n") && out.contains("\n  ruby/doc/\n") && !out.contains("  bin/ruby\n"), out);
        assertTrue(out.contains("symlinks: {bin/ruby=../ruby/bin/ruby}"), out);

        // The prebuilt unsigned package names its license by URL and installs under
        // languages/ruby.
        out = run("info", resource("unsigned/" + RPM).toString());
        assertTrue(out.contains("license: Test License, file https://www.example.org/license,"), out);
        assertTrue(out.contains("\n  languages/ruby/bin/ruby\n") && out.contains("symlinks: {bin/ruby=../languages/ruby/bin/ruby}"), out);
    }

    @Test
    void installVerifiesSignedPackageAndWritesFiles() throws Exception {
        // Placing the test key here lets the install without -k verify the signature; the expected
        // modes come from the prebuilt package.
        Files.copy(resource("test-key.asc"), home.resolve("lib/installer/gu_uln_key.asc"));
        String out = run("install", resource("signed/" + RPM).toString());
        assertFalse(out.contains("not verified"), out);
        assertEquals("#!/bin/sh\necho ruby\n", Files.readString(home.resolve(RUBY)));
        assertEquals("rwxr-xr-x", perms(RUBY));
        assertEquals("rw-r-----", perms("languages/ruby/README.md"));
        assertEquals("rwxr-x---", perms("languages/ruby/doc"));
        assertEquals(Paths.get("../languages/ruby/bin/ruby"), Files.readSymbolicLink(home.resolve("bin/ruby")));

        // An unsigned package still installs, only with a not-verified notice.
        assertTrue(run("install", resource("unsigned/" + RPM).toString()).contains("not verified"));
    }

    String perms(String path) throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(home.resolve(path)));
    }

    @Test
    void signatureByAnotherKeyIsRefused() throws Exception {
        String signed = resource("signed/" + RPM).toString();
        // -k names a different key; the refusal must come before anything is written.
        Exception ex = assertThrows(InstallerStopException.class, () -> run("install", "-k", resource("other-key.asc").toString(), signed));
        assertTrue(ex.getMessage().contains("not by the trusted key"), ex.getMessage());
        assertFalse(Files.exists(home.resolve("languages")));
    }

    @Test
    void tamperedPackagesAreRefused() throws Exception {
        Path signed = resource("signed/" + RPM);
        String key = resource("test-key.asc").toString();
        byte[] bytes = Files.readAllBytes(signed);
        int start;
        int end;
        // Opens the signed package only to learn where its header starts and ends in the file.
        try (RpmMetaLoader ldr = new RpmMetaLoader(signed, "", new Feedback(false), true)) {
            AbstractHeader h = ldr.fillRpmMetadata().getHeader();
            start = h.getStartPos();
            end = h.getEndPos();
        }

        Path content = dir.resolve("content.rpm");
        try (OutputStream os = Files.newOutputStream(content);
                        CpioArchiveInputStream in = new CpioArchiveInputStream(new XZCompressorInputStream(new ByteArrayInputStream(bytes, end, bytes.length - end)))) {
            // Copies the lead, signature and header unchanged, then recompresses the cpio payload
            // with xz.
            os.write(bytes, 0, end);
            CpioArchiveOutputStream cpio = new CpioArchiveOutputStream(new XZCompressorOutputStream(os));
            for (CpioArchiveEntry e; (e = in.getNextCPIOEntry()) != null;) {
                // Only bin/ruby gets different content, so its file digest no longer matches while
                // every other entry still does.
                byte[] data = e.getName().endsWith("bin/ruby") ? "#!/bin/sh\nrm -rf ~\n".getBytes() : in.readAllBytes();
                CpioArchiveEntry copy = new CpioArchiveEntry(e.getName(), data.length);
                copy.setMode(e.getMode());
                cpio.putArchiveEntry(copy);
                cpio.write(data);
                cpio.closeArchiveEntry();
            }
            cpio.close();
        }
        // The prebuilt package keeps bin/ruby under /opt/home, and the failure names that header
        // path.
        assertRefused(content, key, "the content of /opt/home/" + RUBY + " does not match");

        byte[] header = bytes.clone();
        String summary = "Ruby";
        int at = new String(header, StandardCharsets.ISO_8859_1).indexOf(summary, start);
        // Changes the last letter of the summary found after the header start, "Ruby" to "Rubx";
        // SHA-1 is checked first, so its mismatch is the one reported.
        header[at + summary.length() - 1] = 'x';
        // Written before the digest replacement below, because the same array is changed again.
        Path headerOnly = Files.write(dir.resolve("header.rpm"), header);
        assertRefused(headerOnly, key, "does not match its SHA-1 digest");

        for (String algorithm : new String[]{"SHA-1", "SHA-256"}) {
            // Overwrites the stored SHA-1 and SHA-256 header digests with those of the altered
            // header, so only the PGP signature still fails.
            replace(header, digest(algorithm, bytes, start, end), digest(algorithm, header, start, end));
        }
        Path digestsFixed = Files.write(dir.resolve("digests.rpm"), header);
        assertRefused(digestsFixed, key, "does not verify");
        // -s skips all verification, so the same altered bytes install.
        assertTrue(run("install", "-s", digestsFixed.toString()).contains("Installed org.graalvm.ruby"));
    }

    @Test
    void packageWithoutSummaryFailsUnlessInfoOnly() throws Exception {
        Builder b = new Builder();
        b.setPackage("graalvm-ee-java11-installable-ruby", "20.1.0", "1");
        b.setPlatform(Architecture.X86_64, Os.LINUX);
        Path rpm = dir.resolve(b.build(dir.toFile()));
        try (RpmMetaLoader ldr = new RpmMetaLoader(rpm, "", new Feedback(false), true)) {
            // With infoOnly(false), a missing summary is an error when the component info is
            // built.
            ldr.infoOnly(false);
            Exception ex = assertThrows(MetadataException.class, ldr::getComponentInfo);
            assertTrue(ex.getMessage().contains("summary is missing"), ex.getMessage());
        }
    }

    void assertRefused(Path rpm, String key, String message) {
        // A refusal needs both the stop exception with the given text and no files written into
        // the home.
        Exception ex = assertThrows(InstallerStopException.class, () -> run("install", "-k", key, rpm.toString()));
        assertTrue(ex.getMessage().contains(message), ex.getMessage());
        assertFalse(Files.exists(home.resolve("languages")));
    }

    static String digest(String algorithm, byte[] b, int from, int to) throws Exception {
        // Digest of the bytes from index from up to, but not including, to.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(b, from, to - from);
        return SystemUtils.fingerPrint(md.digest(), false);
    }

    static void replace(byte[] b, String from, String to) {
        // ISO-8859-1 maps each byte to one char, so the string index is the byte offset. Both
        // strings come from the same algorithm, so their lengths match and the overwrite stays in
        // place.
        int at = new String(b, StandardCharsets.ISO_8859_1).indexOf(from);
        assertTrue(at > 0, from);
        System.arraycopy(to.getBytes(StandardCharsets.ISO_8859_1), 0, b, at, to.length());
    }

    @Test
    void relocationsAndPermissionsNameTheInstalledFiles() throws Exception {
        // The relocations map /opt/rb to the root and /opt/rb/ruby to /languages/ruby, so
        // /opt/rb/ruby/bin/ruby becomes languages/ruby/bin/ruby.
        Path rpm = redlinePackage("/opt/rb=\n/opt/rb/ruby=/languages/ruby\n");
        try (RpmMetaLoader ldr = new RpmMetaLoader(rpm, "", new Feedback(false), true)) {
            Archive archive = ldr.getArchive();
            List<String> names = new ArrayList<>();
            archive.forEach(e -> names.add(e.getName()));
            ldr.loadPaths();
            List<String> files = new ArrayList<>(ldr.getComponentInfo().getPaths());
            // Archive iteration must list the component paths in the same order, minus the two
            // metadata files that it hides.
            assertTrue(files.removeAll(List.of("lib/installer/components/org.graalvm.ruby.meta", "lib/installer/components/org.graalvm.ruby.relocations")));
            assertEquals(files, names);
            assertTrue(names.containsAll(List.of(RUBY, "languages/ruby/doc/", "languages/ruby/README.md")), names.toString());

            Map<String, String> perms = ldr.loadPermissions();
            assertEquals("rwxr-xr-x", perms.get(RUBY));
            assertEquals("rw-r--r--", perms.get("languages/ruby/LICENSE_RUBY.txt"));
            assertEquals("", perms.get("languages/ruby/README.md"));
            assertEquals("rwxr-x---", perms.get("languages/ruby/doc"));
            assertEquals("languages/ruby/LICENSE_RUBY.txt", ldr.getLicensePath());
            // The link target is not relocated; it stays ../ruby/bin/ruby.
            assertEquals(Map.of("bin/ruby", "../ruby/bin/ruby"), ldr.loadSymlinks());
            Map<String, Archive.FileEntry> entries = new HashMap<>();
            archive.forEach(e -> entries.put(e.getName(), e));
            for (String[] nc : new String[][]{{RUBY, "#!/bin/sh\necho ruby\n"}, {"languages/ruby/README.md", "Read me\n"}}) {
                // Reads two entries' contents through the archive's streamed payload.
                try (InputStream in = archive.getInputStream(entries.get(nc[0]))) {
                    assertEquals(nc[1], new String(in.readAllBytes()));
                }
            }
        }
        String out = run("install", rpm.toString());
        // The Builder package is unsigned, so install reports it unverified but still proceeds,
        // and the relocations file is not installed into the home.
        assertTrue(out.contains("not verified") && out.contains("Installed"), out);
        assertEquals("rwxr-xr-x", perms(RUBY));
        assertFalse(Files.exists(home.resolve("lib/installer/components/org.graalvm.ruby.relocations")));
    }
}

/*
 * Builds yum repositories in a temporary directory and reads them through YumChannelFactory. Each
 * repository is a repomd.xml plus primary data, plain or gzipped. The tests check listing,
 * metadata mapping, digest checks and an end-to-end install. The package XML is assembled from
 * string fragments, stored with or without gzip, and described in repomd.xml with the checksums a
 * test asks for. A new channel is then opened on the files for each read. Every test gets its own
 * directory through the @TempDir field.
 */
package com.oracle.graalvm.component.installer.yum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.graalvm.component.installer.CommandInput;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.InstallerStopException;
import org.graalvm.component.installer.SoftwareChannelSource;
import org.graalvm.component.installer.SystemUtils;
import org.graalvm.component.installer.example.InstallerExample;
import org.graalvm.component.installer.model.ComponentInfo;
import org.graalvm.component.installer.model.ComponentStorage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YumChannelTest {
    /**
     * Written as the checksum of every package pkg makes. It differs from the digest of the RPM
     * copied in the install test, which the first install attempt relies on.
     */
    private static final String RUBY_SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * Requires an exact root version, an exact java_version and an exact llvm-toolchain version,
     * plus a /bin/sh entry with no flags.
     */
    private static final String RUBY = pkg("graalvm-ee-java11-installable-ruby", "x86_64", "1", "<summary>Ruby</summary>",
                    "<rpm:entry name=\"org.graalvm\" flags=\"EQ\" epoch=\"0\" ver=\"20.1.0\"/>"
                                    + "<rpm:entry name=\"java_version\" flags=\"EQ\" epoch=\"0\" ver=\"11\"/>"
                                    + "<rpm:entry name=\"org.graalvm.llvm-toolchain\" flags=\"EQ\" epoch=\"0\" ver=\"20.1.0\"/>"
                                    + "<rpm:entry name=\"/bin/sh\"/>");

    @TempDir Path tmp;

    /**
     * Version is fixed at 20.1.0 and the checksum at RUBY_SHA. Summary and requires are raw XML
     * fragments so tests can leave them out or vary them. The href has the form
     * name-20.1.0-release.arch.rpm.
     */
    private static String pkg(String name, String arch, String rel, String summary, String requires) {
        return "<package type=\"rpm\"><name>" + name + "</name><arch>" + arch + "</arch>"
                        + "<version epoch=\"0\" ver=\"20.1.0\" rel=\"" + rel + "\"/>"
                        + "<checksum type=\"sha256\" pkgid=\"YES\">" + RUBY_SHA + "</checksum>" + summary
                        + "<location href=\"" + name + "-20.1.0-" + rel + "." + arch + ".rpm\"/>"
                        + "<format><rpm:requires>" + requires + "</rpm:requires></format></package>";
    }

    private static byte[] primary(String... packages) {
        // The packages attribute holds the count, for example 4 for the four packages in
        // skipsInvalidPackagesWithMessage.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata xmlns=\"http://linux.duke.edu/metadata/common\""
                        + " xmlns:rpm=\"http://linux.duke.edu/metadata/rpm\" packages=\"" + packages.length + "\">\n"
                        + String.join("\n", packages) + "\n</metadata>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] data, boolean delimiter) throws Exception {
        // delimiter picks the fingerprint form: false gives the plain hex written into XML, true
        // the form matched against error messages.
        return SystemUtils.fingerPrint(MessageDigest.getInstance("SHA-256").digest(data), delimiter);
    }

    /**
     * Writes the primary data (gzipped when the name ends with .gz) and returns its stored bytes.
     */
    private static byte[] write(Path file, byte[] xml) throws IOException {
        OutputStream out = Files.newOutputStream(file);
        // Closing the gzip stream writes its trailer and closes the file stream. For other names o
        // is out itself, so the file is closed either way.
        try (OutputStream o = file.toString().endsWith(".gz") ? new GZIPOutputStream(out) : out) {
            o.write(xml);
        }
        // The bytes read back are what a stored-file checksum must cover: compressed for .gz
        // names, plain otherwise.
        return Files.readAllBytes(file);
    }

    /**
     * Writes repo/repodata/{file} and repo/repodata/repomd.xml listing the sha256 of the stored
     * file (checksum) and of the uncompressed XML (open-checksum) as asked; returns the primary file.
     */
    private Path writeRepo(String file, boolean checksum, boolean openChecksum, String... packages) throws Exception {
        Path repodata = Files.createDirectories(tmp.resolve("repo/repodata"));
        byte[] xml = primary(packages);
        byte[] stored = write(repodata.resolve(file), xml);
        // checksum covers the stored bytes and open-checksum the uncompressed XML, so the two are
        // equal for a plain file and differ for a gzipped one.
        Files.writeString(repodata.resolve("repomd.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<repomd xmlns=\"http://linux.duke.edu/metadata/repo\"><revision>1</revision><data type=\"primary\">"
                        + (checksum ? "<checksum type=\"sha256\">" + sha256(stored, false) + "</checksum>" : "")
                        + (openChecksum ? "<open-checksum type=\"sha256\">" + sha256(xml, false) + "</open-checksum>" : "")
                        + "<location href=\"repodata/" + file + "\"/></data></repomd>\n");
        return repodata.resolve(file);
    }

    private ComponentStorage storage() throws IOException {
        // The yum: prefix in front of the repository's file URI selects this channel type.
        SoftwareChannelSource src = new SoftwareChannelSource("yum:" + tmp.resolve("repo").toUri());
        CommandInput input = new CommandInput(tmp.resolve("home"), Map.of());
        // Each call creates a new channel over whatever files are on disk at that moment.
        return new YumChannelFactory().createChannel(src, input, new Feedback(false)).getStorage();
    }

    @Test
    void listsComponentsOfRepository() throws Exception {
        writeRepo("primary.xml.gz", true, true, RUBY);
        ComponentStorage storage = storage();
        assertEquals(Set.of("org.graalvm.ruby"), storage.listComponentIDs());
        Set<ComponentInfo> infos = storage.loadComponentMetadata("org.graalvm.ruby");
        assertEquals(1, infos.size());
        ComponentInfo ci = infos.iterator().next();
        assertEquals("Ruby", ci.getName());
        assertEquals("20.1.0-1", ci.getVersionString());
        // x86_64 becomes os_arch amd64, the exact root version becomes graalvm_version, and
        // java_version is copied. No edition appears, though the package name contains ee.
        assertEquals(Map.of("graalvm_version", "20.1.0", "java_version", "11", "os_arch", "amd64"), ci.getRequiredGraalValues());
        // Only the llvm-toolchain requirement becomes a dependency; the flagless /bin/sh entry is
        // ignored.
        assertEquals(Set.of("org.graalvm.llvm-toolchain"), ci.getDependencies());
        // The href is resolved against the repository directory, not against repodata.
        assertEquals(tmp.resolve("repo/graalvm-ee-java11-installable-ruby-20.1.0-1.x86_64.rpm"), Path.of(ci.getRemoteURL().toURI()));
        assertEquals(RUBY_SHA, SystemUtils.fingerPrint(ci.getShaDigest(), false));
    }

    @Test
    void installsDownloadCheckedAgainstItsDigest() throws Exception {
        String rpm = "graalvm-ee-java11-installable-ruby-20.1.0-1.x86_64.rpm";
        Path file = Files.createDirectories(tmp.resolve("repo")).resolve(rpm);
        // An unsigned RPM from test resources is copied under the name the href points to.
        Files.copy(Path.of("src/test/resources/com/oracle/graalvm/component/installer/rpm/unsigned", rpm), file);
        String[] args = {"--home", tmp.resolve("home").toString(), "install", "-C", "yum:" + tmp.resolve("repo").toUri(), "org.graalvm.ruby"};
        writeRepo("primary.xml.gz", true, true, RUBY);
        // The listed RUBY_SHA does not match the copied file, so the download is refused and the
        // install stops.
        assertThrows(InstallerStopException.class, () -> InstallerExample.run(args));
        // Rewriting the metadata with the file's real SHA-256 lets the same command install ruby.
        writeRepo("primary.xml.gz", true, true, RUBY.replace(RUBY_SHA, sha256(Files.readAllBytes(file), false)));
        InstallerExample.run(args);
        assertTrue(Files.isExecutable(tmp.resolve("home/languages/ruby/bin/ruby")));
    }

    @Test
    void readsPlainAndLegacyCompressedPrimaryData() throws Exception {
        // plain XML checked by open-checksum; .gz without a stored-file checksum is still unpacked
        for (String file : new String[]{"primary.xml", "primary.xml.gz"}) {
            // Only open-checksum is written, so the .gz case has no digest over the compressed
            // bytes.
            writeRepo(file, false, true, RUBY);
            assertEquals(Set.of("org.graalvm.ruby"), storage().listComponentIDs(), file);
        }
    }

    @Test
    void refusesPrimaryDataNotMatchingDigest() throws Exception {
        // stored-file checksum, open-checksum after unpacking, open-checksum of plain XML
        byte[] xml = primary(RUBY.replace("Ruby", "Changed"));
        for (String file : new String[]{"primary.xml.gz", "legacy.xml.gz", "primary.xml"}) {
            // Only primary.xml.gz gets a stored-file checksum. legacy.xml.gz has only
            // open-checksum and so is checked after unpacking.
            boolean checksum = file.equals("primary.xml.gz");
            // writeRepo records digests for the RUBY data; write then replaces the primary file
            // with the changed XML, gzipped by name.
            byte[] stored = write(writeRepo(file, checksum, true, RUBY), xml);
            InstallerStopException ex = assertThrows(InstallerStopException.class, this::storage, file);
            // the message names the digest of the data actually read
            assertTrue(ex.getMessage().contains("got " + sha256(checksum ? stored : xml, true)), ex.getMessage());
        }
    }

    @Test
    void skipsInvalidPackagesWithMessage() throws Exception {
        // Besides RUBY: python has an empty summary, r has arch noarch, and js loses its checksum
        // element through the regex.
        writeRepo("primary.xml.gz", true, true, RUBY,
                        pkg("graalvm-ee-java11-installable-python", "x86_64", "1", "", ""),
                        pkg("graalvm-ee-java11-installable-r", "noarch", "1", "<summary>R</summary>", ""),
                        pkg("graalvm-ee-java11-installable-js", "x86_64", "1", "<summary>JS</summary>", "").replaceFirst("<checksum.*</checksum>", ""));
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Set<String> ids;
        try {
            // Skip messages go to standard output, captured here and restored in finally even if
            // listing throws.
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            ids = storage().listComponentIDs();
        } finally {
            System.setOut(old);
        }
        // The invalid packages are skipped rather than fatal: only ruby is listed.
        assertEquals(Set.of("org.graalvm.ruby"), ids);
        String text = out.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("Package graalvm-ee-java11-installable-python is missing the required attribute summary"), text);
        assertTrue(text.contains("Invalid value of arch: noarch in package graalvm-ee-java11-installable-r"), text);
        assertTrue(text.contains("Package graalvm-ee-java11-installable-js is missing the required attribute checksum"), text);
    }

    @Test
    void onlyEqRequirementsBecomeCapabilitiesOrDependencies() throws Exception {
        // Package release 2.linux, with an org.graalvm entry of release 3.linux, an EQ edition and
        // a GE requirement.
        writeRepo("primary.xml.gz", true, true, pkg("graalvm-ce-java8-installable-js", "x86_64", "2.linux", "<summary>JS</summary>",
                        "<rpm:entry name=\"org.graalvm\" flags=\"EQ\" epoch=\"0\" ver=\"20.1.0\" rel=\"3.linux\"/>"
                                        + "<rpm:entry name=\"edition\" flags=\"EQ\" epoch=\"0\" ver=\"ce\"/>"
                                        + "<rpm:entry name=\"org.graalvm.regex\" flags=\"GE\" epoch=\"0\" ver=\"20.1.0\"/>"));
        ComponentInfo ci = storage().loadComponentMetadata("org.graalvm.js").iterator().next();
        // The entry's release gives graalvm_version 20.1.0-3 with its linux segment dropped, and
        // edition comes from the EQ entry. os_name linux appears here, where the package release
        // ends in linux, but not for RUBY, whose release is 1.
        assertEquals(Map.of("graalvm_version", "20.1.0-3", "edition", "ce", "os_name", "linux", "os_arch", "amd64"),
                        ci.getRequiredGraalValues());
        // The GE requirement on regex does not become a dependency.
        assertEquals(Set.of(), ci.getDependencies());
    }
}

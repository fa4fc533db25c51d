package com.oracle.graalvm.component.installer.uln;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.graalvm.component.installer.CommandInput;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.IncompatibleException;
import org.graalvm.component.installer.InstallerStopException;
import org.graalvm.component.installer.SoftwareChannelSource;
import org.graalvm.component.installer.model.ComponentInfo;
import org.graalvm.component.installer.remote.FileDownloader;
import org.graalvm.component.installer.ulnserver.ULNStandInServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.redline_rpm.Builder;
import org.redline_rpm.header.Architecture;
import org.redline_rpm.header.Os;
import org.redline_rpm.header.RpmType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpsServer;

class ULNChannelTest {
    private static final String CHANNEL = "test_channel";
    /**
     * Kept so cleanUp can restore the real standard input after channel() replaces it.
     */
    private static final InputStream STDIN = System.in;

    /**
     * Shared by all tests: holds the key store, the channel directory, the installation home and
     * the password files.
     */
    @TempDir static Path dir;
    private static HttpsServer server;
    private static Path home;
    private static Path tokenFile;
    private static Path ruby;
    /**
     * Path strings of files holding the right and the wrong password, each followed by a newline;
     * passed as the P option value.
     */
    private static String password;
    private static String wrongPassword;

    @BeforeAll
    static void startServer() throws Exception {
        Path ks = dir.resolve("localhost.p12");
        // Generates a self-signed RSA key for localhost, valid two days, into a PKCS12 store. The
        // same store is the server's key store and, through the trust store properties set next,
        // lets the client's HTTPS connections accept the server.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                        "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "changeit").inheritIO().start();
        // A non-zero keytool exit stops setup before the store is used.
        assertEquals(0, keytool.waitFor());
        System.setProperty("javax.net.ssl.trustStore", ks.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        Path channel = Files.createDirectories(dir.resolve("channels").resolve(CHANNEL));
        // All three packages go into one channel directory; the ruby file path is kept so
        // downloaded bytes can be compared with it.
        ruby = rpm(channel, "graalvm-ee-java11-installable-ruby", "21.3.0", Architecture.X86_64);
        rpm(channel, "graalvm-ee-java11-installable-python", "21.3.0", Architecture.AARCH64);
        rpm(channel, "graalvm-ee-java11-installable-wasm", "22.0.0", Architecture.X86_64);
        // Port 0 lets the system pick a free port; channel() reads the real one from the server
        // address.
        server = ULNStandInServer.start(0, ks, "changeit".toCharArray(), "scott", "tiger", dir.resolve("channels"));

        home = dir.resolve("home");
        Files.createDirectories(home.resolve("lib/installer"));
        // The installation the channel filters against: version 21.3.0, Java 11, linux amd64.
        Files.writeString(home.resolve("lib/installer/capabilities.properties"),
                        "graalvm_version=21.3.0\njava_version=11\nos_name=linux\nos_arch=amd64\n");
        // Where the channel caches its login token; tests read, age, overwrite and delete this
        // file.
        tokenFile = home.resolve("lib/installer/cache/uln-auth-cache");
        password = Files.writeString(dir.resolve("password"), "tiger\n").toString();
        wrongPassword = Files.writeString(dir.resolve("wrong-password"), "lion\n").toString();
        // The property is set before enablePasswordOptions runs so that the call sees it;
        // stopServer clears it and calls it again.
        System.setProperty(ULNChannel.PROP_ENABLE_PASSWORD_INPUT, "true");
        ULNChannel.enablePasswordOptions();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        System.clearProperty(ULNChannel.PROP_ENABLE_PASSWORD_INPUT);
        ULNChannel.enablePasswordOptions();
    }

    @AfterEach
    void cleanUp() throws IOException {
        // Removing the token makes each test log in from scratch unless it writes a token itself;
        // deleteIfExists tolerates tests that never logged in.
        Files.deleteIfExists(tokenFile);
        System.clearProperty("uln.username");
        System.setIn(STDIN);
    }

    private static Path rpm(Path channel, String name, String version, Architecture arch) throws Exception {
        Builder b = new Builder();
        b.setPackage(name, version, "1.el7");
        b.setPlatform(arch, Os.LINUX);
        b.setType(RpmType.BINARY);
        b.setSummary("Summary of " + name);
        b.setLicense("Test License");
        // The value build returns is resolved against the channel directory to give the package's
        // full path.
        return channel.resolve(b.build(channel.toFile()));
    }

    /**
     * A new run: options are pairs of option name and value, stdin is what the prompts read.
     */
    private static ULNChannel channel(String name, String stdin, String... options) {
        // Prompts read from this stream, so the given text answers them in order; an empty string
        // leaves nothing to read.
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        Map<String, String> opts = new HashMap<>();
        // Options come in name/value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < options.length; i += 2) {
            opts.put(options[i], options[i + 1]);
        }
        CommandInput input = new CommandInput(home, opts);
        Feedback fb = new Feedback(false);
        ULNChannel.Factory factory = new ULNChannel.Factory();
        factory.init(input, fb);
        // The path after /rpc/api/ names the channel, so a wrong name reaches the server as an
        // unknown channel.
        String location = "uln://localhost:" + server.getAddress().getPort() + "/rpc/api/" + name;
        return (ULNChannel) factory.createChannel(new SoftwareChannelSource(location), input, fb);
    }

    private static String token() throws IOException {
        return Files.readString(tokenFile).trim();
    }

    @Test
    void listsDetailsAndDownloadsWithTheToken() throws Exception {
        // U gives the user name, and the stdin line answers the password prompt.
        ULNChannel ch = channel(CHANNEL, "tiger\n", "U", "scott");
        // python is built for aarch64 and wasm for 22.0.0: not this installation
        assertEquals(Set.of("org.graalvm.ruby"), ch.getStorage().listComponentIDs());
        Set<ComponentInfo> infos = ch.getStorage().loadComponentMetadata("org.graalvm.ruby");
        assertEquals(1, infos.size());
        ComponentInfo ci = infos.iterator().next();
        // The version string joins version and release. The required values combine the
        // installation's os_arch and graalvm_version with the edition and java version taken from
        // the package name.
        assertEquals("21.3.0-1.el7", ci.getVersionString());
        assertEquals("Summary of graalvm-ee-java11-installable-ruby", ci.getName());
        assertEquals("Test License", ci.getLicenseType());
        assertEquals(Map.of("os_arch", "amd64", "edition", "ee", "java_version", "11", "graalvm_version", "21.3.0"),
                        ci.getRequiredGraalValues());

        Feedback fb = new Feedback(false);
        URL url = ci.getRemoteURL();
        // A plain downloader carries no token and fails. The one passed through
        // configureDownloader fetches the same URL, and its bytes equal the built RPM.
        assertThrows(IOException.class, () -> new FileDownloader("ruby", url, fb).download());
        FileDownloader dn = ch.configureDownloader(ci, new FileDownloader("ruby", url, fb));
        dn.setShaDigest(ci.getShaDigest());
        dn.download();
        assertArrayEquals(Files.readAllBytes(ruby), Files.readAllBytes(dn.getLocalFile().toPath()));

        // the same detail with a digest that is no hex number is refused with its message
        Document detail = ch.getAgent().getResponse();
        // The agent's last response has its MD5 member overwritten, and deserializeDetailMeta is
        // run again on it.
        ch.getAgent().findPath(detail.getDocumentElement(), "params/param/value/struct/member/name[package_md5sum]/../value", true)
                        .setTextContent("not-a-digest");
        InstallerStopException ex = assertThrows(InstallerStopException.class, () -> ch.deserializeDetailMeta(detail));
        assertEquals("ULN gives an invalid MD5 digest for Summary of graalvm-ee-java11-installable-ruby: not-a-digest", ex.getMessage());
    }

    @Test
    void detailWithMalformedDownloadUrlIsSkipped() throws Exception {
        // The subclass corrupts the download URL of each detail and then lets normal parsing run.
        ULNChannel ch = new ULNChannel() {
            @Override
            ComponentInfo deserializeDetailMeta(Node n) {
                getAgent().findPath(n, "member/name[download_urls]/../value/array/data/value/string", true).setTextContent("no-url");
                return super.deserializeDetailMeta(n);
            }
        };
        // Built with init and setupLocation directly so that this subclass, not a factory-made
        // channel, is used; the password comes from the P file.
        ch.init(new CommandInput(home, Map.of("U", "scott", "P", password)), new Feedback(false));
        ch.setupLocation(new SoftwareChannelSource("uln://localhost:" + server.getAddress().getPort() + "/rpc/api/" + CHANNEL));
        assertEquals(Set.of("org.graalvm.ruby"), ch.getStorage().listComponentIDs());
        // The id is still listed, but the detail with the unusable URL yields an empty set instead
        // of an error.
        assertEquals(Set.of(), ch.getStorage().loadComponentMetadata("org.graalvm.ruby"));
    }

    @Test
    void cachedTokenIsOwnerOnlyAndReused() throws Exception {
        // This time the user name comes from the system property and the password from the P file.
        System.setProperty("uln.username", "scott");
        assertEquals(Set.of("org.graalvm.ruby"), channel(CHANNEL, "", "P", password).getStorage().listComponentIDs());
        String token = token();
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(tokenFile));

        // no user name, no password, nothing to read: only the cached token can log in
        System.clearProperty("uln.username");
        assertEquals(Set.of("org.graalvm.ruby"), channel(CHANNEL, "", "N", "").getStorage().listComponentIDs());
        // The file content is unchanged, so the cached token was reused rather than replaced.
        assertEquals(token, token());
    }

    @Test
    void unknownOrOldTokenIsDropped() throws Exception {
        Files.createDirectories(tokenFile.getParent());
        // The file first holds a token the server never issued; the login with U and P overwrites
        // it with a new one.
        Files.writeString(tokenFile, "unknown-token\n");
        assertEquals(Set.of("org.graalvm.ruby"), channel(CHANNEL, "", "U", "scott", "P", password).getStorage().listComponentIDs());
        String token = token();
        assertNotEquals("unknown-token", token);

        // Aged to four hours and one minute, the cached token is not reused, and a fresh login
        // writes a different one.
        Files.setLastModifiedTime(tokenFile, FileTime.from(Instant.now().minus(Duration.ofHours(4)).minusSeconds(60)));
        assertEquals(Set.of("org.graalvm.ruby"), channel(CHANNEL, "", "U", "scott", "P", password).getStorage().listComponentIDs());
        assertNotEquals(token, token());
    }

    @Test
    void failuresSayWhy() throws Exception {
        InstallerStopException ex = assertThrows(InstallerStopException.class,
                        () -> channel(CHANNEL, "", "U", "scott", "P", wrongPassword).getStorage());
        // The server's reason is carried into the message, and the failed login leaves no token
        // file.
        assertEquals("ULN request failed: Either the password or username is incorrect.", ex.getMessage());
        assertFalse(Files.exists(tokenFile));

        // Here the login succeeds but the channel is unknown. Files.delete then also proves a
        // token file was written, as it throws when the file is absent.
        ex = assertThrows(IncompatibleException.class, () -> channel("no_such_channel", "tiger\n", "U", "scott").getStorage());
        assertEquals("ULN channel no_such_channel does not exist.", ex.getMessage());
        Files.delete(tokenFile);

        // non-interactive without a user name: no prompt, no login, nothing listed
        ULNChannel ch = channel(CHANNEL, "scott\ntiger\n", "N", "");
        assertEquals(Set.of(), ch.getStorage().listComponentIDs());
        // 12 is the length of the two six-byte lines given as stdin, so no prompt consumed any of
        // them.
        assertEquals(12, System.in.available());
    }
}

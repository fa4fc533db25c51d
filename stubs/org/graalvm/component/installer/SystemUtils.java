// Stand-in for the host installer's system helpers: paths, OS and architecture names, digests.
package org.graalvm.component.installer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class SystemUtils {
    private SystemUtils() {
    }

    public static Path fromCommonString(String p) {
        return Paths.get(p);
    }

    public static Path fromUserString(String p) {
        return Paths.get(p);
    }

    public static Path fromCommonRelative(Path base, String p) {
        return base == null ? Paths.get(p) : base.resolveSibling(p);
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows");
    }

    public static String normalizeOSName(String os, String arch) {
        if (os == null) {
            return null;
        }
        String s = os.toLowerCase(Locale.ENGLISH);
        if (s.startsWith("windows")) {
            return "windows";
        }
        if (s.equals("darwin") || s.startsWith("mac")) {
            return "macos";
        }
        return s;
    }

    public static String normalizeArchitecture(String os, String arch) {
        if (arch == null) {
            return null;
        }
        String s = arch.toLowerCase(Locale.ENGLISH);
        switch (s) {
            case "x86_64":
                return "amd64";
            case "arm64":
                return "aarch64";
            default:
                return s;
        }
    }

    public static String fingerPrint(byte[] digest) {
        return fingerPrint(digest, true);
    }

    public static String fingerPrint(byte[] digest, boolean delimiter) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            if (delimiter && sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static MessageDigest digest(String algorithm) throws IOException {
        try {
            return MessageDigest.getInstance(algorithm == null ? "SHA-256" : algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        }
    }

    public static byte[] computeFileDigest(Path file, String algorithm) throws IOException {
        MessageDigest md = digest(algorithm);
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                md.update(buf, 0, n);
            }
        }
        return md.digest();
    }

    public static String digestString(String s, boolean delimiter) {
        try {
            return fingerPrint(digest(null).digest(s.getBytes(StandardCharsets.UTF_8)), delimiter);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] toHashBytes(String hex) {
        String s = hex.trim();
        if (s.isEmpty() || (s.length() & 1) != 0 || !s.matches("[0-9a-fA-F]+")) {
            return null;
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

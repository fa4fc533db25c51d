/*
 * Tests the RpmUtils string helpers against literal inputs and exact expected outputs. These
 * helpers turn RPM package names, version and release fields, and License headers into component
 * ids, capability values, version strings and license type/URL pairs.
 */
package com.oracle.graalvm.component.installer.rpm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RpmUtilsTest {
    @Test
    void packageNameGivesIdEditionAndJavaVersion() {
        Map<String, String> caps = new HashMap<>();
        // readPackageName also fills caps from the name: the edition segment, and java_version
        // whether it is written as java11 or as a bare 8.
        assertEquals("org.graalvm.ruby", RpmUtils.readPackageName("graalvm-ee-java11-installable-ruby", "20.1.0", caps));
        assertEquals(Map.of("edition", "ee", "java_version", "11"), caps);

        // An edition already in caps is kept. The ce put in beforehand survives the ee in the
        // name, while java_version is still added.
        caps = new HashMap<>(Map.of("edition", "ce"));
        assertEquals("org.graalvm.python", RpmUtils.readPackageName("graalvm-ee-8-python-20.1.0-1", "20.1.0-1", caps));
        assertEquals(Map.of("edition", "ce", "java_version", "8"), caps);

        // getPackageName strips a trailing version equal to the given one. A bare edition/java
        // name, or a null version, maps to the root id, and a name without the prefix comes back
        // unchanged.
        assertEquals("org.graalvm.llvm-toolchain", RpmUtils.getPackageName("graalvm-llvm-toolchain-20.1.0", "20.1.0"));
        assertEquals("org.graalvm", RpmUtils.getPackageName("graalvm-ce-java11", "20.1.0"));
        assertEquals("org.graalvm", RpmUtils.getPackageName("graalvm-ee", null));
        assertEquals("other-package", RpmUtils.getPackageName("other-package", "1.0"));
    }

    @Test
    void versionTakesReleaseWithoutOsSuffix() {
        // A null or 0 release adds nothing. A trailing linux segment is dropped in either case
        // (2.linux gives -2, 1.el7.Linux gives -1.el7), and underscores become hyphens (1_b2 gives
        // -1-b2).
        assertEquals("20.1", RpmUtils.translateRpmVersion("20.1", null));
        assertEquals("20.1", RpmUtils.translateRpmVersion("20.1", "0"));
        assertEquals("20.1-2", RpmUtils.translateRpmVersion("20.1", "2.linux"));
        assertEquals("20.1.0-1.el7", RpmUtils.translateRpmVersion("20.1.0", "1.el7.Linux"));
        assertEquals("20.1.0-1-b2", RpmUtils.translateRpmVersion("20.1.0", "1_b2"));
    }

    @Test
    void licenceHeaderGivesTypeAndUrl() {
        String url = "https://www.example.org/license";
        // The URL is split off when it is in parentheses or after " - ", and a bare URL serves as
        // both type and URL. Text with no URL gives a null URL, and a file: reference in
        // parentheses stays part of the type.
        assertArrayEquals(new String[]{"Test License", url}, RpmUtils.parseLicenseHeader("Test License (" + url + ")"));
        assertArrayEquals(new String[]{"GPLv2", url}, RpmUtils.parseLicenseHeader(" GPLv2 - " + url));
        assertArrayEquals(new String[]{url, url}, RpmUtils.parseLicenseHeader(url));
        assertArrayEquals(new String[]{"BSD", null}, RpmUtils.parseLicenseHeader("BSD"));
        assertArrayEquals(new String[]{"Own (file:/x)", null}, RpmUtils.parseLicenseHeader("Own (file:/x)"));
        // The none marker, the freely-redistributable phrase and blank text yield null rather than
        // an array.
        assertNull(RpmUtils.parseLicenseHeader("none"));
        assertNull(RpmUtils.parseLicenseHeader("Freely redistributable without restriction"));
        assertNull(RpmUtils.parseLicenseHeader("  "));
    }
}

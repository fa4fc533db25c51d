/*
 * Holds numeric RPM header and signature tag codes, digest sizes, and the names of the component
 * metadata files the installer looks for inside a package; the class is never instantiated.
 */
package com.oracle.graalvm.component.installer.rpm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.redline_rpm.header.Signature;

public final class RpmConstants {
    /**
     * Install prefixes.
     */
    public static final int RPMTAG_INSTPREFIXES = 1099;

    /**
     * Keywords
     */
    public static final int RPMTAG_KEYWORDS = 1182;

    /**
     * rpmlib(FileDigestAlgo)
     */
    public static final int RPMTAG_FILEDIGESTALGO = 5011;

    /**
     * File digest algorithm used
     */
    public static final int RPMTAG_FILEDIGESTALGOS = 1177;

    /**
     * SHA256 Digest algo id
     */
    public static final int FILEDIGEST_SHA256 = 8;

    /**
     * SHA1 digest. -> RPMSIGTAG_SHA1
     */
    public static final int RPMSIG_SHA1 = Signature.SignatureTag.SHA1HEADER.getCode();

    public static final int DIGEST_SHA_SIZE = 41;

    /**
     * SHA256 digest. -> RPMSIGTAG_SHA256
     */
    public static final int RPMSIG_SHA256 = 273;

    /**
     * Type of SHA256 data.
     */
    public static final int RPMSIG_SHA256_TYPE = Signature.SignatureTag.SHA1HEADER.getType();
    public static final int DIGEST_SHA256_SIZE = 65;

    /**
     * Directory with component metadata files
     */
    public static final String METADATA_DIRECTORY = "lib/installer/components";

    /**
     * Suffix of metadata files
     */
    public static final String METADATA_COMPONENT_SUFFIX = ".meta";

    public static final String METADATA_FILELIST_SUFFIX = ".filelist";

    /**
     * A file directly inside METADATA_DIRECTORY with this suffix is read by the loader as
     * properties that map relocation roots to target prefixes.
     */
    public static final String METADATA_RELOCATION_SUFFIX = ".relocations";

    /**
     * Requirement names in this set become required values on the component instead of
     * dependencies; the loader stores "org.graalvm" under the key "graalvm_version".
     */
    public static final Set<String> REAL_CAPABILITIES = new HashSet<>(Arrays.asList(
            "org.graalvm", "java_version", "edition"));

    private RpmConstants() {
    }
}

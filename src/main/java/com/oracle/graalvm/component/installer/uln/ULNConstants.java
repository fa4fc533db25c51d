/*
 * Holds the option letters and long names, the environment variable and system property names for
 * credentials, the URL prefixes and OS placeholder used to build a channel endpoint, and the
 * public key file locations.
 */
package com.oracle.graalvm.component.installer.uln;

public class ULNConstants {
    public static final String OPTION_PASSWORD = "P";
    public static final String OPTION_USERNAME = "U";

    public static final String LONG_OPTION_PASSWORD = "password";
    public static final String LONG_OPTION_USERNAME = "username";

    public static final String OPTION_PUBLIC_KEY = "k";

    public static final String LONG_OPTION_PUBLIC_KEY = "public-key";

    public static final String ENV_PASSWORD = "ULN_PASSWORD";
    public static final String ENV_USERNAME = "ULN_USERNAME";

    public static final String PROPERTY_PASSWORD = "uln.password";
    public static final String PROPERTY_USERNAME = "uln.username";

    /**
     * prepareULNEndpoint replaces this with the lowercased os_name capability.
     */
    public static final String OS_PLACEHOLDER = "${OS_NAME}";
    public static final String HTTPS_PREFIX = "https:";
    /**
     * ULNChannel.setupLocation claims only locations with this prefix, and prepareULNEndpoint
     * swaps it for HTTPS_PREFIX.
     */
    public static final String ULN_PREFIX = "uln:";
    /**
     * Replacement key that ULNChannel.loadStorage fills with the channel name.
     */
    public static final String PARAM_CHANNEL = "channel";

    public static final String SYSTEM_ULN_KEY = "/etc/pki/rpm-gpg/RPM-GPG-KEY-oracle";
    public static final String DEFAULT_PUBLIC_KEY_FILE = "lib/installer/gu_uln_key.asc";

    /**
     * Environment variable that should contain the ULN public key file.
     */
    public static final String ENV_PUBLIC_KEY_FILE = "GRAALVM_PUBLIC_KEY";

}

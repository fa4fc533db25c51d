/*
 * Creates a YumSoftwareChannel for source locations that start with yum:, turning the rest of the
 * location into a URL and passing on whether jar verification stays on.
 */
package com.oracle.graalvm.component.installer.yum;

import java.net.MalformedURLException;
import java.net.URL;

import org.graalvm.component.installer.CommandInput;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.SoftwareChannel;
import org.graalvm.component.installer.SoftwareChannelSource;

/**
 * Creates yum software channels for locations with the "yum:" prefix.
 */
public class YumChannelFactory implements SoftwareChannel.Factory {
    private static final String PROTOCOL_YUM_PREFIX = "yum:";
    private static final String PROTOCOL_HTTPS_PREFIX = "https:";

    @Override
    public SoftwareChannel createChannel(SoftwareChannelSource source, CommandInput input, Feedback output) {
        String urlString = source.getLocationURL();
        // Any other location gets null here rather than an error.
        if (!urlString.startsWith(PROTOCOL_YUM_PREFIX)) {
            return null;
        }

        // Verification stays on unless option s has a value.
        boolean verify = input.optValue("s") == null;
        String rest = urlString.substring(PROTOCOL_YUM_PREFIX.length());
        // A trailing slash makes URL(URL, String) resolve relative paths beneath the last path
        // segment instead of replacing it.
        if (!rest.endsWith("/")) { // NOI18N
            rest += "/"; // NOI18N
        }
        URL u;
        try {
            // A remainder starting with http:, file: or test: is used as given; anything else is
            // read as https.
            if (rest.startsWith("http:") || rest.startsWith("file:") || rest.startsWith("test:")) {
                u = new URL(rest);
            } else {
                u = new URL(PROTOCOL_HTTPS_PREFIX + rest);
            }
        } catch (MalformedURLException ex) {
            throw output.withBundle(YumChannelFactory.class).failure("YUM_InvalidLocation", ex, urlString, ex.getLocalizedMessage());
        }
        YumSoftwareChannel ch = new YumSoftwareChannel(source, u, input, output);
        ch.setVerifyJars(verify);
        return ch;
    }

    @Override
    public void init(CommandInput in, Feedback out) {
    }
}

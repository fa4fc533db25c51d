// Stand-in for the host installer's registry of the installation: its capabilities come from
// <home>/lib/installer/capabilities.properties.
package org.graalvm.component.installer.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.graalvm.component.installer.Version;

public class ComponentRegistry {
    public static final String CAPABILITIES_FILE = "lib/installer/capabilities.properties";

    private final Path home;
    private Map<String, String> capabilities;

    public ComponentRegistry(Path home) {
        this.home = home;
    }

    public Map<String, String> getGraalCapabilities() {
        if (capabilities == null) {
            Properties props = new Properties();
            Path file = home.resolve(CAPABILITIES_FILE);
            if (Files.isReadable(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    props.load(in);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
            capabilities = new HashMap<>();
            props.stringPropertyNames().forEach(k -> capabilities.put(k, props.getProperty(k).trim()));
        }
        return capabilities;
    }

    public Version getGraalVersion() {
        return Version.fromString(getGraalCapabilities().get("graalvm_version"));
    }

    /**
     * Only the core id "org.graalvm" is found here and filelist is ignored, while the host
     * registry also loads the metadata of each installed component.
     */
    public ComponentInfo loadSingleComponent(String id, boolean filelist) {
        String version = getGraalCapabilities().get("graalvm_version");
        return "org.graalvm".equals(id) && version != null ? new ComponentInfo(id, id, version) : null;
    }
}

// Stand-in for the host installer's command input: the installation home, the options given and the
// local component registry.
package org.graalvm.component.installer;

import java.nio.file.Path;
import java.util.Map;

import org.graalvm.component.installer.model.ComponentRegistry;

public class CommandInput {
    private final Path home;
    private final Map<String, String> options;
    private final ComponentRegistry localRegistry;

    public CommandInput(Path home, Map<String, String> options) {
        this.home = home;
        this.options = options;
        this.localRegistry = new ComponentRegistry(home);
    }

    public Path getGraalHomePath() {
        return home;
    }

    public String optValue(String option) {
        return options.get(option);
    }

    public ComponentRegistry getLocalRegistry() {
        return localRegistry;
    }
}

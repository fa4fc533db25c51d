// Stand-in for the host installer's software channel: a source of components and the factory that
// the host finds through ServiceLoader.
package org.graalvm.component.installer;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.graalvm.component.installer.model.ComponentInfo;
import org.graalvm.component.installer.model.ComponentStorage;
import org.graalvm.component.installer.remote.FileDownloader;

public interface SoftwareChannel {
    default void init(CommandInput input, Feedback output) {
    }

    default boolean setupLocation(SoftwareChannelSource source) {
        return true;
    }

    ComponentStorage getStorage() throws IOException;

    FileDownloader configureDownloader(ComponentInfo info, FileDownloader dn);

    interface Factory {
        SoftwareChannel createChannel(SoftwareChannelSource source, CommandInput input, Feedback output);

        void init(CommandInput input, Feedback output);

        default Map<String, String> globalOptions() {
            return Collections.emptyMap();
        }

        default String globalOptionsHelp() {
            return null;
        }
    }
}

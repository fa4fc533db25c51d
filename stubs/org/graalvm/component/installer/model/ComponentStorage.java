// Stand-in for the host installer's source of component metadata.
package org.graalvm.component.installer.model;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public interface ComponentStorage {
    Set<String> listComponentIDs() throws IOException;

    ComponentInfo loadComponentFiles(ComponentInfo ci) throws IOException;

    Set<ComponentInfo> loadComponentMetadata(String id) throws IOException;

    Map<String, String> loadGraalVersionInfo();
}

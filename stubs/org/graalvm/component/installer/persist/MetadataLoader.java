// Stand-in for the host installer's reader of a component's metadata and archive.
package org.graalvm.component.installer.persist;

import java.io.IOException;

import org.graalvm.component.installer.Archive;

public interface MetadataLoader {
    Archive getArchive() throws IOException;
}

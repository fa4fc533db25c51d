// Stand-in for the host installer's view of a component archive: its entries, their content and
// the archive's integrity check.
package org.graalvm.component.installer;

import java.io.IOException;
import java.io.InputStream;

public interface Archive extends Iterable<Archive.FileEntry>, AutoCloseable {
    InputStream getInputStream(FileEntry e) throws IOException;

    boolean verifyIntegrity(CommandInput input) throws IOException;

    @Override
    void close() throws IOException;

    interface FileEntry {
        String getName();

        boolean isDirectory();
    }
}

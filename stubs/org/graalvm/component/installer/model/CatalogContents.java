// Stand-in for the host installer's catalog over a component storage.
package org.graalvm.component.installer.model;

import org.graalvm.component.installer.Feedback;

public class CatalogContents {
    private final ComponentStorage storage;
    private final ComponentRegistry localRegistry;

    public CatalogContents(Feedback feedback, ComponentStorage storage, ComponentRegistry localRegistry) {
        this.storage = storage;
        this.localRegistry = localRegistry;
    }
}

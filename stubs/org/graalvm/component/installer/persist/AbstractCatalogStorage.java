// Stand-in for the host installer's base of catalog storages.
package org.graalvm.component.installer.persist;

import java.net.URL;

import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.model.ComponentRegistry;
import org.graalvm.component.installer.model.ComponentStorage;

public abstract class AbstractCatalogStorage implements ComponentStorage {
    protected final ComponentRegistry localRegistry;
    protected final Feedback feedback;
    protected final URL baseURL;

    protected AbstractCatalogStorage(ComponentRegistry localRegistry, Feedback feedback, URL baseURL) {
        this.localRegistry = localRegistry;
        this.feedback = feedback;
        this.baseURL = baseURL;
    }
}

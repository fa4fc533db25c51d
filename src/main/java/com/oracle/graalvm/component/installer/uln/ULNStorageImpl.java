/*
 * Catalog storage whose component ids are fixed when it is built and whose metadata is fetched
 * lazily from the owning ULNChannel. listComponentIDs exposes the ids read-only.
 * loadComponentMetadata asks the channel for one id's details on first use and caches them in a
 * map. Component files need no extra loading, and Graal version info comes straight from the local
 * registry's capabilities.
 */
package com.oracle.graalvm.component.installer.uln;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.model.ComponentInfo;
import org.graalvm.component.installer.model.ComponentRegistry;
import org.graalvm.component.installer.persist.AbstractCatalogStorage;

public class ULNStorageImpl extends AbstractCatalogStorage {
    private final ULNChannel channel;
    private final Set<String> componentIds;
    private final Map<String, Set<ComponentInfo>> componentInfos = new HashMap<>();

    public ULNStorageImpl(ULNChannel channel, Set<String> ids,
                    ComponentRegistry localRegistry, Feedback feedback, URL baseURL) {
        super(localRegistry, feedback, baseURL);
        this.channel = channel;
        this.componentIds = ids;
    }

    @Override
    public Set<String> listComponentIDs() throws IOException {
        return Collections.unmodifiableSet(componentIds);
    }

    @Override
    public ComponentInfo loadComponentFiles(ComponentInfo ci) throws IOException {
        return ci;
    }

    @Override
    public Set<ComponentInfo> loadComponentMetadata(String id) throws IOException {
        Set<ComponentInfo> infos = componentInfos.get(id);
        if (infos == null) {
            // A null result is stored too, but it reads back as null, so such an id is asked for
            // again on every call.
            infos = channel.getComponentDetails(id);
            componentInfos.put(id, infos);
        }
        return infos;
    }

    @Override
    public Map<String, String> loadGraalVersionInfo() {
        return localRegistry.getGraalCapabilities();
    }
}

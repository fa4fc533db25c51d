/*
 * Serves a yum repository as a software channel. The first getStorage downloads the repository
 * metadata, reads the primary package list into component infos and groups them by id. It wraps
 * that map in an inner catalog storage, which answers every later lookup from memory. The
 * verifyJars setting matters only if set before that first call, because it is passed to the
 * download alone. If downloading or parsing throws, storage stays null and the next call tries
 * again.
 */
package com.oracle.graalvm.component.installer.yum;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.graalvm.component.installer.CommandInput;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.SoftwareChannel;
import org.graalvm.component.installer.SoftwareChannelSource;
import org.graalvm.component.installer.model.ComponentInfo;
import org.graalvm.component.installer.model.ComponentStorage;
import org.graalvm.component.installer.persist.AbstractCatalogStorage;
import org.graalvm.component.installer.remote.FileDownloader;

/**
 * Software channel over a yum repository; the package list is read once, on first use.
 */
public class YumSoftwareChannel implements SoftwareChannel {
    private final SoftwareChannelSource source;
    private final URL repositoryURL;
    private final CommandInput input;
    private final Feedback feedback;
    /**
     * Defaults to true and is passed to the repository download as checksum verification.
     */
    private boolean verifyJars = true;
    private ComponentStorage storage;

    public YumSoftwareChannel(SoftwareChannelSource source, URL repositoryURL, CommandInput input, Feedback output) {
        this.source = source;
        this.repositoryURL = repositoryURL;
        this.input = input;
        this.feedback = output.withBundle(YumSoftwareChannel.class);
    }

    public void setVerifyJars(boolean verifyJars) {
        this.verifyJars = verifyJars;
    }

    @Override
    public ComponentStorage getStorage() throws IOException {
        if (storage == null) {
            Map<String, Set<ComponentInfo>> components = new HashMap<>();
            try (RepositoryDownloader dn = new RepositoryDownloader(repositoryURL, source, this, feedback)) {
                dn.setVerifyChecksum(verifyJars);
                dn.download();
                try (InputStream in = dn.getPrimaryInputStream()) {
                    for (ComponentInfo ci : new PackageListReader(source, repositoryURL, in, feedback).build()) {
                        // All versions of one id collect in a set, so infos that are equal to each
                        // other are kept once.
                        components.computeIfAbsent(ci.getId(), id -> new HashSet<>()).add(ci);
                    }
                }
            }
            storage = new Storage(components);
        }
        return storage;
    }

    @Override
    public FileDownloader configureDownloader(ComponentInfo info, FileDownloader dn) {
        // Downloads need no channel-specific settings here, so the downloader is returned
        // unchanged.
        return dn;
    }

    /**
     * Read-only view over the map built in getStorage; it uses the outer channel's input and
     * feedback.
     */
    private class Storage extends AbstractCatalogStorage {
        private final Map<String, Set<ComponentInfo>> components;

        Storage(Map<String, Set<ComponentInfo>> components) {
            super(input.getLocalRegistry(), YumSoftwareChannel.this.feedback, repositoryURL);
            this.components = components;
        }

        @Override
        public Set<String> listComponentIDs() {
            return Collections.unmodifiableSet(components.keySet());
        }

        @Override
        public ComponentInfo loadComponentFiles(ComponentInfo ci) {
            return ci;
        }

        @Override
        public Set<ComponentInfo> loadComponentMetadata(String id) {
            // Null for an id that the repository does not list; the example installer reports that
            // as a missing component.
            return components.get(id);
        }

        @Override
        public Map<String, String> loadGraalVersionInfo() {
            // Version info comes from the local registry's capabilities, not from the repository.
            return localRegistry.getGraalCapabilities();
        }
    }
}

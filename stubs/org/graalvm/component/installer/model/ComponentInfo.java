// Stand-in for the host installer's component metadata; equal when id and version are equal.
package org.graalvm.component.installer.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ComponentInfo {
    private final String id;
    private final String name;
    private final String versionString;
    private final String tag;
    private final Map<String, String> requiredGraalValues = new LinkedHashMap<>();
    private final List<String> paths = new ArrayList<>();
    private final Set<String> workingDirectories = new LinkedHashSet<>();
    private Set<String> dependencies = Collections.emptySet();
    private String postinstMessage;
    private String licenseType;
    private String licensePath;
    private String origin;
    private URL remoteURL;
    private byte[] shaDigest;

    public ComponentInfo(String id, String name, String versionString, String tag) {
        this.id = id;
        this.name = name;
        this.versionString = versionString;
        this.tag = tag;
    }

    public ComponentInfo(String id, String name, String versionString) {
        this(id, name, versionString, null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersionString() {
        return versionString;
    }

    public void addRequiredValue(String key, String value) {
        requiredGraalValues.put(key, value);
    }

    public Map<String, String> getRequiredGraalValues() {
        return requiredGraalValues;
    }

    public Set<String> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Set<String> dependencies) {
        this.dependencies = dependencies;
    }

    public String getPostinstMessage() {
        return postinstMessage;
    }

    public void setPostinstMessage(String postinstMessage) {
        this.postinstMessage = postinstMessage;
    }

    public Set<String> getWorkingDirectories() {
        return workingDirectories;
    }

    public void addWorkingDirectories(Collection<String> dirs) {
        workingDirectories.addAll(dirs);
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public String getLicensePath() {
        return licensePath;
    }

    public void setLicensePath(String licensePath) {
        this.licensePath = licensePath;
    }

    public List<String> getPaths() {
        return paths;
    }

    public void addPaths(List<String> files) {
        paths.addAll(files);
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public URL getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(URL remoteURL) {
        this.remoteURL = remoteURL;
    }

    public byte[] getShaDigest() {
        return shaDigest;
    }

    public void setShaDigest(byte[] shaDigest) {
        this.shaDigest = shaDigest;
    }

    /**
     * This is always false here, so every component counts as non-native, while the host
     * ComponentInfo answers from the component's distribution type.
     */
    public boolean isNativeComponent() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentInfo && id.equals(((ComponentInfo) o).id)
                        && Objects.equals(versionString, ((ComponentInfo) o).versionString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, versionString);
    }
}

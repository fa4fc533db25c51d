/*
 * Turns a yum primary package list into ComponentInfo records. The constructor parses the whole
 * stream into a DOM document up front. build then walks the rpm package elements one at a time and
 * stores the current one in lastPackageNode, so the text and attribute helpers read relative to
 * it. For each package it reads the name, arch, summary, location, version and sha256 checksum
 * into a ComponentInfo, then adds equality dependencies from the rpm requires list. A package with
 * missing or invalid metadata is reported and left out, while an I/O error ends the whole read.
 */
package com.oracle.graalvm.component.installer.yum;

import com.oracle.graalvm.component.installer.rpm.RpmConstants;
import com.oracle.graalvm.component.installer.rpm.RpmUtils;
import com.oracle.graalvm.component.installer.uln.RpcUtils;
import com.oracle.graalvm.component.installer.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.MetadataException;
import org.graalvm.component.installer.SoftwareChannelSource;
import org.graalvm.component.installer.SystemUtils;
import org.graalvm.component.installer.model.ComponentInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Parses package information from a yum package list.
 */
public class PackageListReader {
    private final SoftwareChannelSource source;
    private final Feedback feedback;
    private final List<ComponentInfo> components = new ArrayList<>();
    private final Document pkgDocument;
    private final URL baseURL;
    /**
     * Starting point of the package search; lastPackageNode and pkgName track the package being
     * read, and build resets them for each one.
     */
    private Node rootNode;
    private Node lastPackageNode;
    private String pkgName;

    /**
     * @param s the channel source
     * @param base the base URL to contextualize relative URLs
     * @param xmlInput stream for the package list
     * @param fb feedback object
     * @throws IOException on failure
     */
    public PackageListReader(SoftwareChannelSource s, URL base, InputStream xmlInput, Feedback fb) throws IOException {
        this.source = s;
        this.feedback = fb.withBundle(PackageListReader.class);
        this.baseURL = base;
        try {
            // Parser setup errors and malformed XML both become the corrupted-package-file
            // failure, while an IOException from reading the stream propagates unchanged.
            this.pkgDocument = XmlUtil.configureBuilderFactory(fb).newDocumentBuilder().parse(xmlInput);
        } catch (ParserConfigurationException | SAXException ex) {
            throw feedback.failure("YUM_CorruptedPackageFile", ex);
        }
        this.rootNode = pkgDocument.getDocumentElement();
    }

    private String getTextContent(String attribute) {
        return getTextContent(attribute, true);
    }

    /**
     * A missing node and empty text are treated the same. When the value is required, the message
     * names the package once pkgName is known, and uses the one-argument form while the name
     * itself is still being read.
     */
    private String getTextContent(String attribute, boolean required) {
        Node n = RpcUtils.findPath(lastPackageNode, attribute);
        String s = (n == null) ? null : n.getTextContent();
        if (s != null && !s.isEmpty()) {
            return s;
        }
        if (!required) {
            return null;
        }
        if (pkgName == null) {
            throw new MetadataException(
                            attribute,
                            feedback.l10n("YUM_MissingRequiredAttribute1", attribute));
        } else {
            throw new MetadataException(
                            attribute, feedback.l10n("YUM_MissingRequiredAttribute2", pkgName, attribute));
        }
    }

    /**
     * Unlike getTextContent, a missing path or attribute always throws here, and the message never
     * includes the package name.
     */
    private String getAttribute(String path, String attribute) {
        Node loc = RpcUtils.findPath(lastPackageNode, path);
        if (loc == null) {
            throw new MetadataException(
                            path,
                            feedback.l10n("YUM_MissingRequiredAttribute1", path));
        }
        return getAttribute(loc, attribute);
    }

    private String getAttribute(Node loc, String attribute) {
        Node attr = loc.getAttributes().getNamedItem(attribute);
        if (attr == null) {
            throw new MetadataException(
                            attribute,
                            feedback.l10n("YUM_MissingRequiredAttribute1", attribute));
        }
        return attr.getTextContent();
    }

    private String readVersion() {
        String v = getAttribute("version", "ver");
        String rel = getAttribute("version", "rel");

        return RpmUtils.translateRpmVersion(v, rel);
    }

    private ComponentInfo readComponentInfo() throws IOException {
        String pn = getTextContent("name");
        String arch = getTextContent("arch");
        String summary = getTextContent("summary");
        String downloadUrlString = getAttribute("location", "href");

        String v = readVersion();
        // rel is read again because the OS suffix comes from the raw release, not from the
        // translated version.
        String rel = getAttribute("version", "rel");
        String os = RpmUtils.getOSSuffix(rel);

        String compArch = null;

        // Only x86_64 is mapped (to amd64); any other value throws, and build turns that into a
        // skipped package.
        if (arch != null) {
            // noarch is NOT valid for GraalVM components.
            switch (arch) {
                case "x86_64":
                    compArch = "amd64";
                    break;
                default:
                    throw new MetadataException(
                                    "arch",
                                    feedback.l10n("YUM_InvalidAttributeValue", "arch", arch, pkgName));
            }
        }

        String name = RpmUtils.getPackageName(pn, v);

        // The serial is a digest of the href text as written, so two packages with the same
        // location share a serial.
        String serial = SystemUtils.digestString(downloadUrlString, false);
        ComponentInfo info = new ComponentInfo(name, summary, v, serial);

        // OS-neutral releases add no os_name requirement, and the architecture is then normalized
        // with the raw suffix instead of a normalized OS name.
        if (!RpmUtils.isOSNeutral(os)) {
            os = SystemUtils.normalizeOSName(os, arch);
            info.addRequiredValue("os_name", os);
        }
        if (compArch != null) {
            compArch = SystemUtils.normalizeArchitecture(os, compArch);
            info.addRequiredValue("os_arch", compArch);
        }

        info.setOrigin(source.getLabel());
        // The href is resolved against the list's base URL, so a relative location points under
        // the repository.
        info.setRemoteURL(new URL(baseURL, downloadUrlString));

        // A package without a sha256 checksum is skipped like one missing any other required part.
        info.setShaDigest(SystemUtils.toHashBytes(getTextContent("checksum[@type=\"sha256\"]")));
        return info;
    }

    private void readDependencyInfo(ComponentInfo ci) {
        Node n = RpcUtils.findPath(lastPackageNode, "format/rpm:requires");

        // entries for dependencies
        if (n == null) {
            return;
        }

        Set<String> dependencies = new HashSet<>();

        for (int i = 0; i < n.getChildNodes().getLength(); i++) {
            Node c = n.getChildNodes().item(i);
            if (!"rpm:entry".equals(c.getNodeName())) {
                continue;
            }
            Node f = c.getAttributes().getNamedItem("flags");
            if (f == null || !"EQ".equals(f.getTextContent())) {
                // ignore non-equality
                continue;
            }
            // A kept entry without ver throws MetadataException, which makes build drop the whole
            // package, not just this entry.
            String rvers = getAttribute(c, "ver");
            Node aRel = c.getAttributes().getNamedItem("rel");
            String relver = aRel == null ? null : aRel.getTextContent().trim();
            String r = getAttribute(c, "name");
            // Names in REAL_CAPABILITIES become required values on the component; any other name
            // is collected as a dependency, and the set collapses duplicates.
            if (RpmConstants.REAL_CAPABILITIES.contains(r)) {
                if ("org.graalvm".equals(r)) {
                    r = "graalvm_version";
                    // append release to the version
                    if (relver != null && !relver.isEmpty()) {
                        // For example, ver 20.1.0 with a non-empty release R becomes 20.1.0-R,
                        // where R has first had its OS suffix stripped by RpmUtils.
                        rvers += "-" + RpmUtils.stripOSSuffix(relver);
                    }
                }
                ci.addRequiredValue(r, rvers);
            } else {
                dependencies.add(r);
            }
        }
        if (!dependencies.isEmpty()) {
            ci.setDependencies(dependencies);
        }
    }

    public List<ComponentInfo> build() {
        Node pkg = null;
        // Each call passes the previously read package node to RpcUtils.findPath, and the loop
        // ends when it returns null.
        while ((pkg = RpcUtils.findPath(this.rootNode, this.lastPackageNode, "package[@type=\"rpm\"]")) != null) {
            lastPackageNode = pkg;
            // Cleared before the name is read, so a missing name gives the message without a
            // package name rather than naming the previous package.
            pkgName = null;
            try {
                pkgName = getTextContent("name");
                ComponentInfo ci = readComponentInfo();
                readDependencyInfo(ci);
                components.add(ci);
            } catch (MetadataException ex) {
                feedback.message("YUM_PropagateMessage", ex.getMessage());
            } catch (IOException ex) {
                throw feedback.failure("YUM_ErrorReadingPackageData", ex, ex.getLocalizedMessage());
            }
        }
        return components;
    }
}

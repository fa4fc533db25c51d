/*
 * Implements a software channel for locations that start with "uln:". init stores the command
 * input and feedback and checks the OS. It must run before setupLocation, which turns the location
 * into an https endpoint URL and a channel name. getStorage or getRegistry then logs in through an
 * RpcAgent tied to an Authenticator, fetches the channel's package list, keeps only packages that
 * fit the local Graal capabilities and version, and groups their package ids by component name in
 * componentNameToId. ULNStorageImpl asks getComponentDetails for each component, and
 * configureDownloader adds the agent's authentication header to downloads.
 */
package com.oracle.graalvm.component.installer.uln;

import com.oracle.graalvm.component.installer.rpm.RpmUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.graalvm.component.installer.CommandInput;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.SoftwareChannel;
import org.graalvm.component.installer.SoftwareChannelSource;
import org.graalvm.component.installer.SystemUtils;
import org.graalvm.component.installer.Version;
import org.graalvm.component.installer.model.CatalogContents;
import org.graalvm.component.installer.model.ComponentInfo;
import org.graalvm.component.installer.model.ComponentRegistry;
import org.graalvm.component.installer.model.ComponentStorage;
import org.graalvm.component.installer.remote.FileDownloader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Software channel backed by a ULN endpoint.
 */
public class ULNChannel implements SoftwareChannel {
    /**
     * Property which controls input of password options
     */
    static final String PROP_ENABLE_PASSWORD_INPUT = ULNChannel.class.getName() + ".enablePasswordInput";

    /**
     * Global options returned by Factory.globalOptions: short option letters map to "s", and long
     * option names map to their short letter. The static block fills it at class load, and
     * enablePasswordOptions can add or drop the password entries later.
     */
    static final Map<String, String> ULN_OPTIONS = new HashMap<>();

    static {
        ULN_OPTIONS.put(ULNConstants.OPTION_USERNAME, "s");
        ULN_OPTIONS.put(ULNConstants.LONG_OPTION_USERNAME, ULNConstants.OPTION_USERNAME);
        // Whether the password options exist depends on the system property's value when the class
        // is initialized.
        enablePasswordOptions();
    }

    private CommandInput input;

    private Feedback feedback;

    private CatalogContents registry;

    private ComponentRegistry localRegistry;

    private String osName;

    private String channel;

    private URL ulnEndpoint;

    private RpcAgent agent;

    private Authenticator authHelper;

    private ComponentStorage storage;

    private boolean nonInteractive;

    private boolean oracleLinux;

    private SoftwareChannelSource source;

    private URL endpointURL;

    public SoftwareChannelSource getSource() {
        return source;
    }

    public URL getEndpointURL() {
        return endpointURL;
    }

    public boolean isOracleLinux() {
        return oracleLinux;
    }

    public void setOracleLinux(boolean osOracleLinux) {
        this.oracleLinux = osOracleLinux;
    }

    static boolean passwordOptionsEnabled() {
        // If the property is unset, the result is false; Boolean.valueOf accepts "true" in any
        // letter case, and any other text gives false.
        return Boolean.valueOf(System.getProperty(PROP_ENABLE_PASSWORD_INPUT, Boolean.FALSE.toString()));
    }

    static void enablePasswordOptions() {
        // Brings the shared option map in line with the property, so a call after the property
        // changes adds or removes both password entries together.
        if (passwordOptionsEnabled()) {
            ULN_OPTIONS.put(ULNConstants.OPTION_PASSWORD, "s");
            ULN_OPTIONS.put(ULNConstants.LONG_OPTION_PASSWORD, ULNConstants.OPTION_PASSWORD);
        } else {
            ULN_OPTIONS.remove(ULNConstants.OPTION_PASSWORD);
            ULN_OPTIONS.remove(ULNConstants.LONG_OPTION_PASSWORD);
        }
    }

    static boolean isOracleLinux(Feedback feedback) {
        // Returns false on Windows, or when /etc/os-release is missing or unreadable, without
        // looking at the override property.
        if (SystemUtils.isWindows()) {
            return false;
        }
        Path p = Paths.get("/etc/os-release");
        if (!Files.isRegularFile(p) || !Files.isReadable(p)) {
            return false;
        }
        // Properties reads the KEY=value lines of os-release as key/value pairs; a read error is
        // reported through feedback and counts as not detected.
        Properties vals = new Properties();
        try (InputStream is = Files.newInputStream(p, StandardOpenOption.READ)) {
            vals.load(is);
        } catch (IOException ex) {
            feedback.failure("ULN_CannotReadOSInfo", ex);
            return false;
        }
        String osRel = vals.getProperty("ID");
        // When set, the override property wins over the ID value: "true" forces detection on, and
        // any other value forces it off.
        String forced = System.getProperty(ULNChannel.class.getName() + ".asOracleLinux");
        if (forced != null) {
            return Boolean.valueOf(forced);
        }
        return "ol".equals(osRel);
    }

    boolean setupLocation(String src) throws MalformedURLException {
        return setupLocation(new SoftwareChannelSource(src));
    }

    @Override
    public boolean setupLocation(SoftwareChannelSource src) {
        String urlString = src.getLocationURL();
        // Locations without the uln: prefix are not claimed, and Factory.createChannel then
        // returns null for them.
        if (!urlString.startsWith(ULNConstants.ULN_PREFIX)) {
            return false;
        }
        // source has to be set before prepareULNEndpoint, which reads the source's parameters.
        this.source = src;
        this.endpointURL = prepareULNEndpoint(source.getLocationURL());
        if (source.getLabel() == null) {
            source.setLabel(feedback.l10n("ULN_DefaultComponentChannel"));
        }
        return true;
    }

    public boolean isNonInteractive() {
        return nonInteractive;
    }

    public void setNonInteractive(boolean nonInteractive) {
        this.nonInteractive = nonInteractive;
    }

    @Override
    public void init(CommandInput in, Feedback out) {
        // setupLocation and prepareULNEndpoint read input, so init has to run first; the N option
        // turns on non-interactive mode, which is later passed to the Authenticator.
        this.input = in;
        this.feedback = out.withBundle(ULNChannel.class);
        setLocalRegistry(in.getLocalRegistry());
        if (in.optValue("N") != null) {
            this.nonInteractive = true;
        }
        oracleLinux = isOracleLinux(feedback);
    }

    void setLocalRegistry(ComponentRegistry localReg) {
        this.localRegistry = localReg;
    }

    URL prepareULNEndpoint(String specifier) {
        try {
            // The os_name capability is lowercased because it fills the OS placeholder and is also
            // the key of a per-OS channel parameter.
            String graalOSName = input.getLocalRegistry().getGraalCapabilities().get("os_name").toLowerCase(Locale.ENGLISH);

            // For example, a uln: location whose path ends in "/${OS_NAME}/chan" becomes an https
            // URL with the placeholder replaced by the local OS name, such as "linux".
            String spec = specifier.replace(ULNConstants.ULN_PREFIX, ULNConstants.HTTPS_PREFIX).replace(ULNConstants.OS_PLACEHOLDER, graalOSName);
            URL temp = new URL(spec);

            // The last path segment is the channel and everything before it is the endpoint path,
            // both URL-decoded: path "/a/b/chan" gives loc "/a/b" and channel "chan".
            String p = temp.getPath();
            int i = p.lastIndexOf('/');
            String loc = URLDecoder.decode(p.substring(0, i), "UTF-8");
            String ch = URLDecoder.decode(p.substring(i + 1), "UTF-8");

            // A source parameter keyed by the OS name overrides the channel taken from the URL and
            // also fixes osName, which urlToOsName then returns for every package.
            String paramCh = source.getParameter(graalOSName);
            if (paramCh != null) {
                osName = graalOSName;
                ch = paramCh;
            }
            // The text "{base.jdk.version}" in the channel name is replaced by the local
            // java_version capability.
            ch = ch.replace("{base.jdk.version}", input.getLocalRegistry().getGraalCapabilities().get("java_version"));

            // Resolving loc against temp keeps the scheme, host and port but puts in the shortened
            // path.
            ulnEndpoint = new URL(temp, loc);
            channel = ch;
            return ulnEndpoint;
        } catch (MalformedURLException | UnsupportedEncodingException ex) {
            // A bad URL or a decoding error becomes a thrown feedback failure that names the
            // original specifier.
            throw feedback.failure("ULN_InvalidULNLocation", ex, specifier);
        }
    }

    public String getOSName() {
        return osName;
    }

    public URL getULNEndpoint() {
        return ulnEndpoint;
    }

    public String getChannelName() {
        return channel;
    }

    CatalogContents getRegistry() {
        // Built only once: the first call logs in through start(), loads the storage and wraps it
        // with the local registry, and later calls return the cached catalog. An IOException while
        // loading becomes a failure that names the channel.
        if (registry != null) {
            return registry;
        }
        start();
        try {
            // getStorage uses the same storage field, so whichever of the two runs first does the
            // loading.
            storage = loadStorage();
            registry = new CatalogContents(feedback.withBundle(Feedback.class), storage, input.getLocalRegistry());
        } catch (IOException ex) {
            throw feedback.failure("ULN_ErrorLoadingChannel", ex, channel, ex.getLocalizedMessage());
        }
        return registry;
    }

    RpcAgent getAgent() {
        return agent;
    }

    ComponentStorage loadStorage() throws IOException {
        // When isOracleLinux holds and the local org.graalvm component is a native install, an
        // empty storage is returned without logging in.
        if (isOracleLinux()) {
            ComponentInfo ci = this.localRegistry.loadSingleComponent("org.graalvm", false);
            if (ci != null && ci.isNativeComponent()) {
                // natively installed GraalVM: the channel lists no components
                return new ULNStorageImpl(this, Collections.emptySet(), this.localRegistry, feedback, ulnEndpoint);
            }
        }
        // Logs in if no agent exists yet; a login failure is thrown from doCreateAgent.
        start();

        Map<String, String> replaces = new HashMap<>();
        // The channel name is sent as the "channel" replacement in the channelContents.xml
        // request.
        replaces.put(ULNConstants.PARAM_CHANNEL, channel);

        if (agent.isLoggedIn()) {
            // Prints the detailed listing message in verbose mode; otherwise it prints the shorter
            // one that shows only the host.
            if (!feedback.verboseOutput("ULN_ListingChannelVerbose", channel, ulnEndpoint.toString(), source.getLabel())) {
                feedback.output("ULN_ListingChannelNormal", channel, ulnEndpoint.getHost(), source.getLabel());
            }
            // readComponentList parses the response into package ids grouped by component name,
            // which getComponentDetails reads later.
            componentNameToId = agent.makeRequest(
                            feedback.l10n("ULN_FetchingComponentList", channel),
                            "channelContents.xml", replaces, this::readComponentList);
        } else {
            // Without a login, componentNameToId keeps its earlier value, which stays empty until
            // a listing succeeds.
            feedback.output("ULN_NotListingChannel");
        }
        return new ULNStorageImpl(this, componentNameToId.keySet(), localRegistry, feedback, ulnEndpoint);
    }

    ComponentInfo deserializeDetailMeta(Document d) {
        // The package detail struct sits under params/param/value/struct in the response document.
        return deserializeDetailMeta(agent.findPath(d.getDocumentElement(), "params/param/value/struct", true));
    }

    String urlToOsName(String version, String arch, String url) {
        // An OS fixed by a channel parameter in prepareULNEndpoint takes precedence over anything
        // in the URL.
        if (osName != null) {
            return osName;
        }
        // Each non-alphanumeric character of the version becomes a regex wildcard, followed by a
        // literal dot, the OS token, an underscore or dot, and the quoted arch label. For example,
        // version "20.1.0" and arch "x86_64" match "pkg-20.1.0.el7.x86_64.rpm" and yield "el7"; no
        // match returns null.
        String toFind = version.replaceAll("[^\\p{Alnum}]", ".") + "\\.([A-Za-z0-9]+)[_.]" + Pattern.quote(arch);
        Matcher m = Pattern.compile(toFind).matcher(url);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    private String textContent(Node n, String path) {
        return agent.findPath(n, path, true).getTextContent().trim();
    }

    ComponentInfo deserializeDetailMeta(Node n) {
        try {
            // Each field is a struct member; the path picks the member by the text of its name
            // child and then steps back up to read that member's value.
            String id = textContent(n, "member/name[package_name]/../value");
            String name = textContent(n, "member/name[package_summary]/../value");
            String version = textContent(n, "member/name[package_version]/../value");
            String digest = textContent(n, "member/name[package_md5sum]/../value"); // NOI18N
            String licenseType = textContent(n, "member/name[package_license]/../value");
            // Only the first download URL string in the array becomes the remote URL.
            String url = textContent(n, "member/name[download_urls]/../value/array/data/value/string"); // NOI18N

            String archS = textContent(n, "member/name[package_arch_label]/../value");
            String arch = translateArch(archS);

            // The release may be missing: a null lookup result gives an empty release.
            Node releaseN = agent.findPath(n, "member/name[package_release]/../value", false);
            String release = releaseN == null ? "" : releaseN.getTextContent().trim();

            Map<String, String> caps = new HashMap<>();
            // The version is rebuilt from the RPM version and release, and readPackageName may put
            // extra requirements derived from the name into caps, which are added below.
            version = RpmUtils.translateRpmVersion(version, release);

            id = RpmUtils.readPackageName(id, version, caps);
            ComponentInfo res = new ComponentInfo(id, name, version);
            res.setRemoteURL(new URL(url));
            res.setLicenseType(licenseType);
            // If SystemUtils.toHashBytes cannot turn the digest into bytes, the method stops with
            // a failure that names the package summary and the digest.
            byte[] hashBytes = SystemUtils.toHashBytes(digest);
            if (hashBytes == null) {
                throw feedback.failure("ULN_InvalidComponentDigest", null, name, digest);
            }
            res.setShaDigest(hashBytes);
            // OS name taken from the download URL,
            String os = urlToOsName(version, archS, url);
            if (os == null) {
                // otherwise from the OS suffix of the release
                os = RpmUtils.getOSSuffix(release);
            }
            // The os_name requirement is added only for packages that are not OS-neutral, after
            // the OS is normalized using the translated arch.
            if (!RpmUtils.isOSNeutral(os)) {
                os = SystemUtils.normalizeOSName(os, arch);
                res.addRequiredValue("os_name", os);
            }
            // An unrecognized arch label gives null and adds no os_arch requirement; a recognized
            // one is normalized for the OS.
            if (arch != null && !RpmUtils.isArchNeutral(arch)) {
                arch = SystemUtils.normalizeArchitecture(os, arch);
                res.addRequiredValue("os_arch", arch);
            }
            for (String s : caps.keySet()) {
                res.addRequiredValue(s, caps.get(s));
            }
            // The graalvm_version requirement is the install version derived from the package
            // version.
            res.addRequiredValue("graalvm_version", Version.fromString(version).installVersion().toString());
            return res;
        } catch (IOException ex) {
            // An IOException is reported with the id that getComponentDetails stored, and the
            // method returns null, which that caller skips.
            feedback.error("ULN_ErrorFetchingComponent", ex, currentComponentId);
            return null;
        }
    }

    Map<String, Collection<String>> readComponentList(Document doc) {
        Node array = agent.findPath("params/param/value/array/data");
        NodeList children = array.getChildNodes();
        int max = children.getLength();
        Map<String, Collection<String>> packageIds = new HashMap<>();

        feedback.verboseOutput("ULN_FetchingComponentList");

        for (int i = 0; i < max; i++) {
            Node ch = children.item(i);
            // Whitespace text nodes and elements other than value between the entries are ignored.
            if (ch.getNodeType() != Node.ELEMENT_NODE || !"value".equals(ch.getNodeName())) { // NOI18N
                continue;
            }
            String name = textContent(ch, "struct/member/name[package_name]/../value");

            String arch = translateArch(textContent(ch, "struct/member/name[package_arch_label]/../value"));
            String version = textContent(ch, "struct/member/name[package_version]/../value");

            Node releaseN = agent.findPath(ch, "struct/member/name[package_release]/../value", false);
            String release = releaseN == null ? "" : releaseN.getTextContent().trim();
            // Here the OS comes only from the release suffix.
            String os = RpmUtils.getOSSuffix(release);

            // translate names / numbers to gu-like
            os = SystemUtils.normalizeOSName(os, arch);
            arch = SystemUtils.normalizeArchitecture(os, arch);
            // The version is combined with the release in the same way as in
            // deserializeDetailMeta.
            version = RpmUtils.translateRpmVersion(version, release);

            // Packages that do not fit the local os, arch and version are dropped before any
            // detail request is made.
            if (!matchGraalVersion(os, arch, version)) {
                continue;
            }

            // Several package ids can share one component name, for example two releases of the
            // same component, so each name maps to a list of ids.
            name = RpmUtils.getPackageName(name, version);
            packageIds.computeIfAbsent(name, n -> new ArrayList<>()).add(
                            agent.findPath(ch, "struct/member/name[package_id]/../value", true).getTextContent().trim());
        }
        return packageIds;
    }

    /**
     * Check if the package matches this Graal installation.
     */
    boolean matchGraalVersion(String os, String arch, String version) {
        // Setting the system property gu.all.match to true turns off all filtering.
        if (Boolean.getBoolean("gu.all.match")) {
            return true;
        }
        Map<String, String> caps = localRegistry.getGraalCapabilities();
        // A null arch never matches; a known arch is compared with os_arch ignoring case.
        if (arch == null || !arch.equalsIgnoreCase(caps.get("os_arch"))) {
            return false;
        }
        // A null os passes, so packages without an os_name requirement are kept; otherwise the os
        // must equal the lowercased os_name exactly.
        if (os != null) {
            if (!caps.get("os_name").toLowerCase(Locale.ENGLISH).equals(os)) {
                return false;
            }
        }
        if (version == null) {
            return false;
        }
        Version v;

        try {
            // Versions that cannot be parsed are rejected instead of being thrown.
            v = Version.fromString(version);
        } catch (IllegalArgumentException ex) {
            return false;
        }
        // The final check is whether the local Graal version accepts v as installable.
        return localRegistry.getGraalVersion().match(Version.Match.Type.INSTALLABLE).test(v);
    }

    private static String translateArch(String ulnArch) {
        // Only three labels are known: i386 and i686 both become i386, x86_64 becomes amd64, and
        // every other label gives null.
        switch (ulnArch) {
            case "i386": // NOI18N
            case "i686": // NOI18N
                return "i386"; // NOI18N
            case "x86_64": // NOI18N
                return "amd64"; // NOI18N
            default:
                return null;
        }
    }

    /**
     * Filled by loadStorage after a successful listing; until then it is empty, so
     * getComponentDetails returns null for any id.
     */
    private Map<String, Collection<String>> componentNameToId = Collections.emptyMap();

    /**
     * Holds the component being read, so deserializeDetailMeta, which is called back with only a
     * document, can name it in errors.
     */
    private String currentComponentId;

    Set<ComponentInfo> getComponentDetails(String componentId) throws IOException {
        // An id unknown to the listing gives null, not an empty set.
        Collection<String> channelIds = componentNameToId.get(componentId);
        if (channelIds == null) {
            return null;
        }
        currentComponentId = componentId;
        Set<ComponentInfo> result = new HashSet<>();
        // Sends one packageDetail.xml request per package id, with the id as the "packageId"
        // replacement; the agent was created by start() in loadStorage before any ids were listed.
        for (String packageId : channelIds) {
            Map<String, String> replaces = new HashMap<>();
            replaces.put("packageId", packageId); // NOI18N
            ComponentInfo info = agent.makeRequest(
                            feedback.l10n("ULN_FetchComponentDetail", componentId),
                            "packageDetail.xml", replaces,
                            this::deserializeDetailMeta);
            // A detail that could not be read was reported by deserializeDetailMeta and is skipped.
            if (info == null || !matchGraalVersion(
                            info.getRequiredGraalValues().get("os_name"),
                            info.getRequiredGraalValues().get("os_arch"),
                            info.getVersionString())) {
                // Details that failed to parse, or whose own os, arch and version requirements do
                // not fit, are skipped.
                continue;
            }
            // Two details that are equal as ComponentInfo make the component ambiguous, which
            // stops with a failure.
            if (!result.add(info)) {
                throw feedback.failure("ULN_AmbiguousComponent", null, packageId);
            }
        }
        return result;
    }

    RpcAgent start() {
        // There is one agent per channel: the first call logs in, and later calls reuse that
        // agent.
        if (agent != null) {
            return agent;
        }
        agent = doCreateAgent(endpointURL);
        return agent;
    }

    Authenticator createAuthenticator() {
        // Built once, with the channel name and the non-interactive flag as they are at that
        // moment; later setNonInteractive calls do not reach it.
        if (authHelper == null) {
            authHelper = new Authenticator(input, feedback, channel).setNonInteractive(nonInteractive);
        }
        return authHelper;
    }

    RpcAgent doCreateAgent(URL location) {
        // The agent gets the channel name and is handed to the authenticator before the login is
        // attempted.
        RpcAgent a = new RpcAgent(feedback, location);
        a.setChannelName(getChannelName());
        createAuthenticator().setAgent(a);
        feedback.verboseOutput("ULN_TryingLogin", channel, location);
        try {
            authHelper.login();
            return a;
        } catch (IOException ex) {
            // If no user name is known, the message uses a localized "current user" text instead.
            String un = authHelper.getUserName(true);
            if (un == null) {
                un = feedback.l10n("ULN_CurrentUser");
            }
            throw feedback.failure("ULN_CouldNotLogin", ex, un, ex.getLocalizedMessage());
        }
    }

    @Override
    public FileDownloader configureDownloader(ComponentInfo info, FileDownloader dn) {
        // Before any login there is no agent, so downloads go out without the header.
        if (this.agent != null) {
            agent.addAuthenticationHeader(dn);
        }
        return dn;
    }

    @Override
    public ComponentStorage getStorage() throws IOException {
        // Cached in the same field that getRegistry fills.
        if (storage != null) {
            return storage;
        }
        return storage = loadStorage();
    }

    /**
     * init must run before globalOptionsHelp, because that method reads feedback.
     */
    public static class Factory implements SoftwareChannel.Factory {
        private Feedback feedback;

        @Override
        public SoftwareChannel createChannel(SoftwareChannelSource source, CommandInput input, Feedback output) {
            // The channel is initialized before setupLocation because building the endpoint needs
            // the command input; non-uln locations give null.
            ULNChannel ch = new ULNChannel();
            ch.init(input, output);
            if (!ch.setupLocation(source)) {
                return null;
            }
            return ch;
        }

        @Override
        public Map<String, String> globalOptions() {
            // Returns the shared static map itself, not a copy.
            return ULN_OPTIONS;
        }

        @Override
        public String globalOptionsHelp() {
            String s = feedback.l10n("ULN_ExtraOptionsHelp");
            // The password help is appended only when the password options are enabled.
            if (passwordOptionsEnabled()) {
                s = s + feedback.l10n("ULN_ExtraOptionsHelp2");
            }
            return s;
        }

        @Override
        public void init(CommandInput input, Feedback output) {
            this.feedback = output.withBundle(ULNChannel.class);
        }
    }
}

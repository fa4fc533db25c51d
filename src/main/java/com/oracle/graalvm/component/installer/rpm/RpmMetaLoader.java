/*
 * Reads an RPM package's lead, signature and header through one read channel and turns the header
 * tags into a ComponentInfo, a file list, permission strings, symlink targets and license data.
 * Parsing is lazy and cached: loadRpmMetadata parses the format once, and loadPathHeaders caches
 * the parallel per-file arrays that every per-file method indexes by the same file index. Absolute
 * header paths become relative names by dropping the leading slash or by mapping them through
 * prefixes taken from the PREFIXES tag or from a relocations file. getArchive builds an RpmArchive
 * that shares the metadata index, the relocation index and those prefixes. Structural problems go
 * through fail, which throws unless infoOnly(true) is set; in that case it records them and
 * substitute values let parsing continue.
 */
package com.oracle.graalvm.component.installer.rpm;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.graalvm.component.installer.Archive;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.InstallerStopException;
import org.graalvm.component.installer.MetadataException;
import org.graalvm.component.installer.SuppressFBWarnings;
import org.graalvm.component.installer.SystemUtils;
import org.graalvm.component.installer.model.ComponentInfo;
import org.graalvm.component.installer.persist.MetadataLoader;
import org.redline_rpm.ChannelWrapper;
import org.redline_rpm.ReadableChannelWrapper;
import org.redline_rpm.header.AbstractHeader;
import org.redline_rpm.header.Flags;
import org.redline_rpm.header.Format;
import org.redline_rpm.header.Header;
import org.redline_rpm.payload.Directive;

public class RpmMetaLoader implements MetadataLoader, Closeable {
    private static final Logger LOG = Logger.getLogger(RpmMetaLoader.class.getName());

    /**
     * Sentinels for licenseContentIndex, whose non-negative values are file indexes.
     * NOT_INITIALIZED means no search has run yet, NONE means there is no license, and
     * CONTENT_MISSING means a license type is declared but no file has the license flag.
     */
    private static final int LICENSE_NOT_INITIALIZED = -2;
    private static final int LICENSE_NONE = -1;
    private static final int LICENSE_CONTENT_MISSING = -3;

    /**
     * A distinct String instance that getLicenseType compares by identity, so "parsed, no license"
     * differs both from null (not parsed yet) and from any real license value.
     */
    private static final String LICENSE_NONE_VAL = new String();

    /**
     * Octal access bits; in loadPermissions, entries whose bits equal the default for their kind
     * get an empty permission string.
     */
    private static final int DEFAULT_FILE_PERMISSIONS_INT = 0664;
    private static final int DEFAULT_DIR_PERMISSIONS_INT = 0775;
    /**
     * Keeps only the nine rwx bits and drops the file type and the setuid, setgid and sticky bits.
     */
    private static final int PERMISSION_MASK = 0777;

    private final Path rpmFile;

    private final Feedback fb;

    private final boolean verifyIntegrity;
    private ComponentInfo info;
    private Format rpmFormat;
    private Header rpmHeader;
    /**
     * Opened lazily by openFileChannel and reused by later reads; close sets it back to null.
     */
    private ReadableChannelWrapper fileWrapper;

    private boolean noVerifySymlinks;

    /**
     * Parallel arrays from the header, all indexed by file index; dirIndexes[i] selects the entry
     * in dirNames that holds baseNames[i]. loadPathHeaders fills them once and close clears them.
     */
    private String[] baseNames;
    private String[] dirNames;
    private int[] dirIndexes;
    private short[] fileModes;
    private int[] fileFlags;

    private int licenseContentIndex = LICENSE_NOT_INITIALIZED;

    /**
     * Set by infoOnly; when true, fail records the error instead of throwing it.
     */
    private boolean ignoreErrors;
    /**
     * Root path to target prefix. An empty map makes relativeName just drop the leading slash; a
     * null or empty target strips the root.
     */
    private Map<String, String> filePrefixes = Collections.emptyMap();
    private Collection<RuntimeException> errors = new ArrayList<>();
    /**
     * Either the value passed to the constructor or, when that is null, a fingerprint of the whole
     * file's digest that computeSerial caches on first use.
     */
    private String serial;

    public RpmMetaLoader(Path rpmFile, String serial, Feedback feedback, boolean verify) {
        this.rpmFile = rpmFile;
        this.serial = serial;
        this.fb = feedback.withBundle(RpmMetaLoader.class);
        this.verifyIntegrity = verify;
        LOG.log(Level.FINE, "Metaloader created for {0}", rpmFile.toString());
    }

    @Override
    public void close() throws IOException {
        // Only the channel and the per-file arrays are dropped. info, rpmHeader, the license
        // fields and the archive stay, while a later metadata load opens the file again from its
        // start.
        try {
            if (fileWrapper != null) {
                fileWrapper.close();
            }
        } finally {
            this.rpmFormat = null;
            this.fileWrapper = null;
            this.dirIndexes = null;
            this.fileModes = null;
            this.fileFlags = null;
            this.baseNames = null;
            this.dirNames = null;
        }
    }

    /**
     * Opens the file at most once; a second call keeps the existing wrapper and its read position.
     */
    private void openFileChannel() throws IOException {
        if (fileWrapper != null) {
            return;
        }
        ReadableByteChannel fileChannel = FileChannel.open(rpmFile, StandardOpenOption.READ);
        fileWrapper = new ReadableChannelWrapper(fileChannel);
    }

    /**
     * Parse RPM metadata.
     * 
     * @throws IOException when stream-level error occurs during parsing.
     */
    private void loadRpmMetadata() throws IOException {
        // Parsing runs once while rpmFormat is set. The reads are sequential, so parsing again on
        // the same wrapper would start where the last read stopped.
        if (rpmFormat != null) {
            return;
        }
        Format format = fillRpmMetadata();
        this.rpmFormat = format;
        this.rpmHeader = format.getHeader();
    }

    /**
     * The Integer returned by finish serves as the number of bytes read since start: lead plus
     * signature give the header's start offset, and the header's own length gives its end. This
     * must run on a channel positioned at the file start.
     */
    Format fillRpmMetadata() throws IOException {
        openFileChannel();

        Format format = new Format();

        ChannelWrapper.Key<Integer> headerStartKey = fileWrapper.start();
        format.getLead().read(fileWrapper);
        format.getSignature().read(fileWrapper);
        int headerStartPos = fileWrapper.finish(headerStartKey);

        format.getHeader().setStartPos(headerStartPos);
        ChannelWrapper.Key<Integer> headerKey = fileWrapper.start();
        format.getHeader().read(fileWrapper);
        Integer headerLength = fileWrapper.finish(headerKey);
        format.getHeader().setEndPos(headerStartPos + headerLength);

        return format;
    }

    /**
     * Only the first value of each single-valued tag is used. getRequiredHeader throws for a
     * missing tag unless errors are ignored.
     */
    ComponentInfo createInfoInstance(Header hdr) {
        String[] pkgNames = getRequiredHeader(hdr, Header.HeaderTag.NAME);
        String[] summaries = getRequiredHeader(hdr, Header.HeaderTag.SUMMARY);
        String[] versions = getRequiredHeader(hdr, Header.HeaderTag.VERSION);
        String[] oses = getRequiredHeader(hdr, Header.HeaderTag.OS);
        String[] arches = getRequiredHeader(hdr, Header.HeaderTag.ARCH);
        String[] releases;
        AbstractHeader.Entry<?> relEntry = hdr.getEntry(Header.HeaderTag.RELEASE);
        if (relEntry == null) {
            // RPM does not have Release set
            releases = null;
        } else {
            releases = (String[]) relEntry.getValues();
            // A release of exactly "0" counts as no release, so it is left out of the version
            // string.
            if (releases.length == 1 && "0".equals(releases[0])) {
                releases = null;
            }
        }
        String versionString = RpmUtils.translateRpmVersion(versions[0],
                        releases == null ? null : releases[0]);
        String name = RpmUtils.getPackageName(pkgNames[0], versions[0]);
        String ser = computeSerial();
        ComponentInfo ci = new ComponentInfo(name, summaries[0], versionString, ser);
        AbstractHeader.Entry<?> requireEntry = hdr.getEntry(Header.HeaderTag.REQUIRENAME);
        if (requireEntry != null) {
            Set<String> dependencies = new HashSet<>();
            String[] reqs = (String[]) requireEntry.getValues();
            int[] requireFlags = getRequiredHeader(hdr, Header.HeaderTag.REQUIREFLAGS);
            String[] requireVersions = getRequiredHeader(hdr, Header.HeaderTag.REQUIREVERSION);
            // REQUIRENAME, REQUIREFLAGS and REQUIREVERSION are parallel arrays indexed by i.
            for (int i = 0; i < reqs.length; i++) {
                // Only requirements whose flag value is exactly EQUAL are used; all others are
                // skipped, including those with extra flag bits set.
                if (requireFlags[i] != Flags.EQUAL) {
                    continue;
                }
                String r = reqs[i];

                // Example: an EQUAL requirement org.graalvm with version V becomes required value
                // graalvm_version=V. java_version and edition keep their names, and any other
                // EQUAL name becomes a dependency.
                if (RpmConstants.REAL_CAPABILITIES.contains(r)) {
                    if ("org.graalvm".equals(r)) {
                        r = "graalvm_version";
                    }
                    ci.addRequiredValue(r, requireVersions[i]);
                    continue;
                }

                // add as a dependency
                dependencies.add(r);
            }
            // Dependencies are set only when at least one was found, so a package with only
            // capability requirements leaves them untouched.
            if (!dependencies.isEmpty()) {
                ci.setDependencies(dependencies);
            }
        }

        String archName = arches[0];
        String osName = null;

        // An OS of "all" adds no os_name requirement; osName then stays null and is passed as null
        // to architecture normalization.
        if (!"all".equals(oses[0]) && oses[0] != null) {
            osName = SystemUtils.normalizeOSName(oses[0], archName);
            ci.addRequiredValue("os_name", osName);
        }
        String archValue;
        // Maps RPM architecture names to installer names, with x86_64 becoming amd64; any other
        // architecture adds no os_arch requirement.
        switch (archName) {
            case "i386":
                archValue = "i386";
                break;
            case "x86_64":
                archValue = "amd64";
                break;
            case "aarch64":
                archValue = "aarch64";
                break;
            default:
                archValue = null;
                break;
        }
        if (archValue != null) {
            String normArch = SystemUtils.normalizeArchitecture(osName, archValue);
            ci.addRequiredValue("os_arch", normArch);
        }

        // additional metadata are stored as Keywords
        AbstractHeader.Entry<String[]> otherMeta = (AbstractHeader.Entry<String[]>) hdr.getEntry(RpmConstants.RPMTAG_KEYWORDS);
        if (otherMeta != null) {
            loadMetas(ci, otherMeta.getValues());
        }
        ci.setLicenseType(this.getLicenseType());
        return ci;
    }

    /**
     * Caches the result in serial, so the file digest is computed at most once. A hashing I/O
     * error is thrown directly rather than passed to fail, so it stops loading even when errors
     * are ignored.
     */
    private String computeSerial() {
        if (serial != null) {
            return serial;
        }
        try {
            return serial = SystemUtils.fingerPrint(SystemUtils.computeFileDigest(rpmFile, null), false);
        } catch (IOException ex) {
            throw fb.failure("ERR_LoadingMetadata", ex, rpmFile.toString(), ex.getLocalizedMessage());
        }
    }

    /**
     * Each line is split at its first colon into key and value; a line without a colon is a key
     * with an empty value. Unknown keys are ignored.
     */
    private static void loadMetas(ComponentInfo info, String[] lines) {
        for (String line : lines) {
            int colon = line.indexOf(':');
            String key;
            String value;
            if (colon == -1) {
                key = line;
                value = ""; // NOI18N
            } else {
                key = line.substring(0, colon);
                value = line.substring(colon + 1);
            }
            switch (key) {
                case "x-GraalVM-Message-PostInst":
                    // Turns the two-character sequence \n into a line break first, then \\ into \;
                    // for example, stored text Done.\nRestart becomes two lines.
                    String text = value.replace("\\n", "\n").replace("\\\\", "\\");
                    info.setPostinstMessage(text);
                    break;

                case "x-GraalVM-Working-Directories":
                    // The value is a colon-separated list, so "jre/lib:bin" adds two directories;
                    // an empty value adds one empty entry.
                    info.addWorkingDirectories(Arrays.asList(value.split(":"))); // NOI18N
                    break;
            }
        }
    }

    /**
     * Header file indexes of the component's .meta and .relocations files; each stays -1 until
     * loadPathHeaders finds the file, and getArchive passes both to the archive.
     */
    private int metadataIndex = -1;
    private int relocationsIndex = -1;
    private RpmArchive rpmArchive;

    /**
     * Runs once, with a non-null dirIndexes marking it done. When errors are ignored, a missing
     * tag yields a one-element placeholder array, and bad directory indexes are replaced with 0 so
     * later indexing stays in bounds. PREFIXES roots get empty targets, which strips them from
     * names.
     */
    void loadPathHeaders(Header hdr) {
        if (dirIndexes != null) {
            return;
        }
        baseNames = getRequiredStringHeader(hdr, Header.HeaderTag.BASENAMES);
        dirNames = getRequiredStringHeader(hdr, Header.HeaderTag.DIRNAMES);
        dirIndexes = getRequiredIntHeader(hdr, Header.HeaderTag.DIRINDEXES);
        fileModes = getRequiredShortHeader(hdr, Header.HeaderTag.FILEMODES);
        fileFlags = getRequiredIntHeader(hdr, Header.HeaderTag.FILEFLAGS);
        if (hdr.getEntry(Header.HeaderTag.PREFIXES) != null) {
            filePrefixes = new HashMap<>();
            for (String s : getRequiredStringHeader(hdr, Header.HeaderTag.PREFIXES)) {
                filePrefixes.put(s, ""); // NOI18N
            }
        }
        // In ignore mode a length mismatch replaces all indexes with 0, placing every file under
        // the first directory.
        if (dirIndexes.length != baseNames.length) {
            fail(fb.failure("RPM_CorruptedFileList", null));
            dirIndexes = new int[baseNames.length];
        }
        int dirCount = dirNames.length;
        for (int i = dirIndexes.length - 1; i >= 0; i--) {
            if (dirIndexes[i] >= dirCount) {
                fail(fb.failure("RPM_CorruptedFileList", null));
                dirIndexes[i] = 0;
            }
        }
        // A file counts only if it lies directly in METADATA_DIRECTORY.
        // lib/installer/components/foo.meta sets metadataIndex, but
        // lib/installer/components/sub/x.meta does not, because another slash follows the
        // separator after the prefix. If several files match, the last one wins.
        for (int fileIndex = 0; fileIndex < fileFlags.length; fileIndex++) {
            String fn = buildFileName(fileIndex);
            if (fn.startsWith(RpmConstants.METADATA_DIRECTORY)) {
                int prefixLength = RpmConstants.METADATA_DIRECTORY.length();
                if (fn.length() > prefixLength && fn.indexOf('/', prefixLength + 1) == -1) {
                    if (fn.endsWith(RpmConstants.METADATA_COMPONENT_SUFFIX)) {
                        metadataIndex = fileIndex;
                    } else if (fn.endsWith(RpmConstants.METADATA_RELOCATION_SUFFIX)) {
                        relocationsIndex = fileIndex;
                    }
                }
            }
        }
        // Relocations load after the scan because reading them needs the archive. The nested
        // getArchive call returns early from loadPathHeaders, since dirIndexes is already set.
        if (relocationsIndex != -1) {
            loadRelocations();
        }
    }

    /**
     * Reads the relocations file as Java properties mapping root to target. Reverse natural order
     * puts a longer root before a shorter root it extends, such as /opt/a/b before /opt/a, so
     * relativeName matches the longer one first. A blank target maps to null, and a leading slash
     * on a target is removed, so /usr/lib becomes usr/lib.
     */
    private void loadRelocations() {
        try {
            RpmArchive archive = getArchive();
            Archive.FileEntry relocEntry = archive.findEntryByIndex(relocationsIndex);
            if (relocEntry == null) {
                throw new IllegalStateException("Relocation file not found");
            }
            Properties relocs;
            try (InputStream relocStream = archive.getInputStream(relocEntry)) {
                relocs = new Properties();
                relocs.load(relocStream);
            }
            List<String> roots = new ArrayList<>(relocs.stringPropertyNames());
            Collections.sort(roots, Comparator.<String>naturalOrder().reversed());
            filePrefixes = new LinkedHashMap<>();
            for (String k : roots) {
                String target = relocs.getProperty(k, "").trim(); // NOI18N
                if (target.isEmpty()) {
                    filePrefixes.put(k, null);
                } else if (target.startsWith("/")) { // NOI18N
                    filePrefixes.put(k, target.substring(1));
                } else {
                    filePrefixes.put(k, target);
                }
            }
            archive.setFilePrefixes(filePrefixes);
        } catch (IOException ex) {
            // An I/O error here always throws, whatever ignoreErrors is set to.
            throw fb.failure("RPM_CouldNotLoadRelocations", ex, ex.getLocalizedMessage());
        }
    }

    void fail(RuntimeException e) {
        if (ignoreErrors) {
            errors.add(e);
        } else {
            throw e;
        }
    }

    /**
     * A directory index of -1 returns the bare base name. Otherwise directory plus base name, such
     * as /opt/g/ + bin, gives the absolute path that relativeName maps.
     */
    String buildFileName(int i) {
        int di = dirIndexes[i];
        if (di == -1) {
            return baseNames[i];
        }
        return relativeName(dirNames[di] + baseNames[i], filePrefixes);
    }

    /**
     * The name of an absolute header path under the given roots, each with its relocation target.
     */
    static String relativeName(String pn, Map<String, String> filePrefixes) {
        // Without prefixes the first character, the leading slash, is dropped: /bin/x becomes
        // bin/x.
        if (filePrefixes.isEmpty()) {
            return pn.substring(1);
        }
        // The first root in map iteration order that is a string prefix of the path wins, and the
        // character after the root is dropped as the separator. Example: root /opt/g with target
        // jre maps /opt/g/bin/x to jre/bin/x and /opt/g to jre; with a null or empty target it
        // gives bin/x.
        for (String p : filePrefixes.keySet()) {
            if (pn.startsWith(p)) {
                String rel = pn.length() <= p.length() + 1 ? "" : pn.substring(p.length() + 1); // NOI18N
                String target = filePrefixes.get(p);
                return target == null || target.isEmpty() ? rel : rel.isEmpty() ? target : target + "/" + rel;
            }
        }
        // A path under no root gets an empty name, which the listing methods skip as blank.
        return ""; // NOI18N
    }

    /**
     * Loads symbolic links as a map from "file path" -> "target".
     */
    Map<String, String> loadSymlinks(Header hdr) {
        loadPathHeaders(hdr);
        AbstractHeader.Entry<?> linkTos = hdr.getEntry(Header.HeaderTag.FILELINKTOS);
        if (linkTos == null) {
            return Collections.emptyMap();
        }
        loadPathHeaders(hdr);
        String[] targets = (String[]) linkTos.getValues();
        Map<String, String> symlinkInfo = new HashMap<>();
        for (int i = 0; i < targets.length; i++) {
            String filename = buildFileName(i);
            if (filename.trim().isEmpty()) {
                continue;
            }
            String tgt = targets[i];
            if (tgt.isEmpty()) {
                continue;
            }
            symlinkInfo.put(filename, tgt);
        }
        return symlinkInfo;
    }

    List<String> loadFileList(Header hdr) {
        loadPathHeaders(hdr);
        List<String> files = new ArrayList<>();
        for (int i = 0; i < fileModes.length; i++) {
            String fn = buildFileName(i);
            int flags = fileFlags[i];
            if ((flags & Directive.RPMFILE_GHOST) > 0) {
                // do not record ghost files
                continue;
            }
            // Shifting the mode right 12 bits leaves the file type: 10 for symlinks (0120000), 4
            // for directories (040000) and 8 for regular files (0100000).
            int type = filemode(i) >> 12;
            if (type == 10) {
                // symlinks are excluded from file list
                continue;
            }
            // directories are recorded with a trailing slash
            if (type == 4 && !fn.isEmpty()) {
                fn += "/"; // NOI18N
            }
            // Blank names, which lie outside every relocation root, are left out.
            if (!fn.trim().isEmpty()) {
                files.add(fn);
            }
        }
        return files;
    }

    /**
     * Built once and then cached. In ignore mode an I/O or IllegalStateException failure is
     * recorded, and info stays null and is returned as null.
     */
    public ComponentInfo getComponentInfo() {
        if (info != null) {
            return info;
        }
        try {
            loadRpmMetadata();
            info = createInfoInstance(rpmHeader);
        } catch (IOException | IllegalStateException ex) {
            fail(fb.failure("ERR_LoadingMetadata", ex, rpmFile.toString(), ex.getLocalizedMessage()));
        }
        return info;
    }

    /**
     * Used for the per-file arrays. A missing tag in ignore mode yields a one-element placeholder
     * ({""} or {0}), so the arrays keep matching lengths.
     */
    String[] getRequiredStringHeader(Header hdr, Header.HeaderTag tag) {
        String[] values = getRequiredHeader(hdr, tag);
        return values == null ? new String[]{""} : values;
    }

    short[] getRequiredShortHeader(Header hdr, Header.HeaderTag tag) {
        short[] values = getRequiredHeader(hdr, tag);
        return values == null ? new short[]{0} : values;
    }

    int[] getRequiredIntHeader(Header hdr, Header.HeaderTag tag) {
        int[] values = getRequiredHeader(hdr, tag);
        return values == null ? new int[]{0} : values;
    }

    @SuppressWarnings("unchecked")
    <T> T getRequiredHeader(Header hdr, Header.HeaderTag tag) {
        AbstractHeader.Entry<?> e = hdr.getEntry(tag);
        if (e == null) {
            fail(new MetadataException(tag.getName(), fb.l10n("RPM_InvalidPackageTagMissing", null, tag.getName())));
            return null;
        }
        return (T) e.getValues();
    }

    public List<InstallerStopException> getErrors() {
        return Collections.emptyList();
    }

    @Override
    public RpmArchive getArchive() throws IOException {
        if (rpmArchive == null) {
            rpmArchive = new RpmArchive(rpmFile, fb, verifyIntegrity);
            loadRpmMetadata();
            loadPathHeaders(rpmHeader);
            rpmArchive.setMetadataFileIndex(metadataIndex);
            rpmArchive.setRelocationsFileIndex(relocationsIndex);
            rpmArchive.setFilePrefixes(filePrefixes);
        }
        return rpmArchive;
    }

    /**
     * Returns FILEDIGESTS[index] as hex text, or null when the package has no digests. In ignore
     * mode, an out-of-range index or an odd-length digest, which cannot be whole bytes, yields a
     * fixed placeholder.
     */
    private String findDigest(String path, int index) {
        AbstractHeader.Entry<String[]> digestEntry = (AbstractHeader.Entry<String[]>) rpmHeader.getEntry(Header.HeaderTag.FILEDIGESTS);
        if (digestEntry == null) {
            return null;
        }
        String[] digests = digestEntry.getValues();
        if (index >= digests.length) {
            fail(fb.failure("ERR_InvalidDigestIndex", null, path));
            return "00000000"; // NOI18N
        }
        String digest = digests[index];
        if ((digest.length() & 1) > 0) {
            fail(fb.failure("ERR_InvalidDigestContent", null, path));
            return "00000000"; // NOI18N
        }
        return digest;
    }

    /**
     * The ID is the license file's digest, so it exists only when a flagged license file was
     * found. A path taken from the License header leaves the index negative, and the result is
     * null.
     */
    public String getLicenseID() {
        String licPath = getLicensePath();
        if (licPath == null || licenseContentIndex < 0) {
            return null;
        }
        return findDigest(licPath, licenseContentIndex);
    }

    /**
     * An explicit path from the License header takes precedence; otherwise the first file flagged
     * as a license (RPMFILE_LICENSE) is used.
     */
    public String getLicensePath() {
        parseLicenseHeader();
        if (licensePath != null) {
            return licensePath;
        }
        loadPathHeaders(rpmHeader);
        // The search for a flagged file runs only when the License header was parsed but gave no
        // path; a missing or unparsable header has already set LICENSE_NONE.
        if (licenseContentIndex == LICENSE_NOT_INITIALIZED) {
            loadFileList(rpmHeader);
            for (int i = 0; i < fileFlags.length; i++) {
                int flags = fileFlags[i];
                if ((flags & Directive.RPMFILE_LICENSE) > 0) {
                    licenseContentIndex = i;
                    break;
                }
            }
            // With no flagged file, the index becomes CONTENT_MISSING if a type is declared and
            // NONE otherwise; both are negative, so null is returned.
            if (licenseContentIndex == LICENSE_NOT_INITIALIZED) {
                licenseContentIndex = getLicenseType() != null ? LICENSE_CONTENT_MISSING : LICENSE_NONE;
            }
        }
        if (licenseContentIndex < 0) {
            return null;
        }
        // Caches the file's relative name, so later calls return at the licensePath check above.
        return licensePath = buildFileName(licenseContentIndex);
    }

    private String licenseType;
    private String licensePath;

    /**
     * Runs until licenseType is non-null, with LICENSE_NONE_VAL marking a missing or unparsable
     * header. Only the first License value is parsed; RpmUtils returns the type at [0] and the
     * path at [1].
     */
    private void parseLicenseHeader() {
        if (licenseType != null) {
            return;
        }
        try {
            loadRpmMetadata();
        } catch (IOException ex) {
            fail(fb.failure("RPM_CorruptedHeader", ex));
        }
        AbstractHeader.Entry<String[]> licenses = (AbstractHeader.Entry<String[]>) rpmHeader.getEntry(Header.HeaderTag.LICENSE);
        if (licenses == null) {
            licenseType = LICENSE_NONE_VAL;
            licenseContentIndex = LICENSE_NONE;
        } else {
            String[] typeAndPath = RpmUtils.parseLicenseHeader(licenses.getValues()[0]);
            if (typeAndPath == null) {
                licenseType = LICENSE_NONE_VAL;
                licenseContentIndex = LICENSE_NONE;
            } else {
                licenseType = typeAndPath[0];
                licensePath = typeAndPath[1];
            }
        }
    }

    @SuppressFBWarnings(value = "ES_COMPARING_STRINGS_WITH_EQ", justification = "LICENSE_NONE_VAL acts like not interned tag value")
    public String getLicenseType() {
        parseLicenseHeader();
        return licenseType == LICENSE_NONE_VAL ? null : licenseType;
    }

    /**
     * true makes fail record errors instead of throwing them, so metadata can still be read from a
     * damaged package; returns this for chaining.
     */
    public MetadataLoader infoOnly(boolean only) {
        this.ignoreErrors = only;
        return this;
    }

    /**
     * True, if symbolic links should not be verified.
     *
     * @return don't verify symlinks
     */
    public boolean isNoVerifySymlinks() {
        return this.noVerifySymlinks;
    }

    /**
     * Paths are added only while the component has none, so repeated calls don't duplicate them;
     * the license path is set on every call.
     */
    public void loadPaths() throws IOException {
        loadRpmMetadata();
        ComponentInfo ci = getComponentInfo();
        if (ci.getPaths().isEmpty()) {
            ci.addPaths(loadFileList(rpmHeader));
        }
        ci.setLicensePath(getLicensePath());
    }

    private static final char[] PERM_CHARS = new char[]{'r', 'w', 'x', 'r', 'w', 'x', 'r', 'w', 'x'};

    /**
     * Walks bits 1, 2, 4 up to 256 while stepping from the last character back to the first, so
     * bit 0 (others execute) sets position 8 and bit 8 (owner read) sets position 0. Example: 0755
     * gives rwxr-xr-x.
     */
    private static String accessMode(int mode) {
        StringBuilder sb = new StringBuilder("---------"); // NOI18N
        for (int charIndex = 8, bit = 1; bit < PERMISSION_MASK; bit <<= 1, charIndex--) {
            if ((mode & bit) > 0) {
                sb.setCharAt(charIndex, PERM_CHARS[charIndex]);
            }
        }
        return sb.toString();
    }

    /**
     * Modes are stored as signed 16-bit values, so types with the top bit set, such as regular
     * files, read as negative. This restores the unsigned value: (short)0x81A4 gives back 0x81A4,
     * which is 0100644.
     */
    private int filemode(int i) {
        short mode = fileModes[i];
        if (mode >= 0) {
            return mode;
        }
        return (mode & 0x7fff) + 0x8000;
    }

    /**
     * Maps each non-blank relative name to its rwx string, or to "" when the bits equal the
     * default for its kind. Example: a directory with 0775 gives "", and a file with 0755 gives
     * rwxr-xr-x.
     */
    public Map<String, String> loadPermissions() throws IOException {
        loadRpmMetadata();
        loadPathHeaders(rpmHeader);
        Map<String, String> perms = new HashMap<>();
        for (int i = 0; i < fileModes.length; i++) {
            String fn = buildFileName(i);
            if (fn.trim().isEmpty()) {
                continue;
            }
            int mode = filemode(i);
            int accessBits = mode & PERMISSION_MASK;
            // default permissions (directory- or file-specific) are encoded as an empty string
            String perm = accessBits == (((mode & 040000) > 0) ? DEFAULT_DIR_PERMISSIONS_INT : DEFAULT_FILE_PERMISSIONS_INT) ? "" : // NOI18N
                            accessMode(mode);
            perms.put(fn, perm);
        }
        return perms;
    }

    public Map<String, String> loadSymlinks() throws IOException {
        loadRpmMetadata();
        return loadSymlinks(rpmHeader);
    }

    public void setNoVerifySymlinks(boolean vfy) {
        this.noVerifySymlinks = vfy;
    }

    public ComponentInfo completeMetadata() throws IOException {
        return getComponentInfo();
    }
}

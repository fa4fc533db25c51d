/*
 * Reads an RPM file's lead, signature and header with redline and builds one entry per header file
 * from the base-name, dir-name and dir-index tags. It serves the regular files and directories as
 * an installer Archive, whose names are made relative through filePrefixes. Each lookup calls load
 * first, which parses the header once and records where it starts and ends. The payload after the
 * header is decompressed and read as cpio, either by a shared stream that getInputStream advances
 * or by a private stream used for digest checks. verifyIntegrity compares the stored header and
 * per-file digests, then checks a PGP signature over the header bytes. The index and prefix
 * setters are read on every iteration and name lookup, so they must be set before names are read.
 */
package com.oracle.graalvm.component.installer.rpm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.graalvm.component.installer.Archive;
import org.graalvm.component.installer.CommandInput;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.SystemUtils;
import org.redline_rpm.ChannelWrapper;
import org.redline_rpm.ReadableChannelWrapper;
import org.redline_rpm.header.AbstractHeader;
import org.redline_rpm.header.Format;
import org.redline_rpm.header.Header;
import org.redline_rpm.header.Signature;
import org.redline_rpm.payload.Directive;

/**
 * The files and directories of an RPM payload, named like {@link RpmMetaLoader#buildFileName}.
 * Contents are read by streaming the payload; asking for an entry behind the current position
 * reopens it.
 */
public class RpmArchive implements Archive {
    /**
     * The top four bits of a file mode, as in POSIX st_mode: 4 is the directory type and 8 the
     * regular-file type; symlinks and other types match neither.
     */
    private static final int TYPE_DIR = 4;
    private static final int TYPE_FILE = 8;

    private final Path rpmFile;
    private final Feedback fb;
    private final boolean verify;

    /**
     * Header file indexes of the component's metadata and relocations files, which iteration
     * hides; -1 means there is no such file.
     */
    private int metadataIndex = -1;
    private int relocationsIndex = -1;
    private Map<String, String> filePrefixes = Collections.emptyMap();

    private Format format;
    /**
     * headerStart is the byte length of lead plus signature; headerEnd is where the header ends
     * and the compressed payload starts.
     */
    private int headerStart;
    private int headerEnd;
    private String[] baseNames;
    private String[] dirNames;
    private int[] dirIndexes;
    /**
     * Parallel arrays indexed by header file number; load checks that they all have the length of
     * baseNames.
     */
    private short[] fileModes;
    private int[] fileFlags;
    private List<Entry> entries;

    /**
     * Shared payload stream, positioned just after the last entry that getInputStream returned; it
     * is null until first needed and again after close.
     */
    private CpioArchiveInputStream payload;

    public RpmArchive(Path rpmFile, Feedback fb, boolean verifyIntegrity) {
        this.rpmFile = rpmFile;
        this.fb = fb.withBundle(RpmArchive.class);
        this.verify = verifyIntegrity;
    }

    void setMetadataFileIndex(int index) {
        this.metadataIndex = index;
    }

    void setRelocationsFileIndex(int index) {
        this.relocationsIndex = index;
    }

    /**
     * Maps a root path to the relative path its files go to (null or empty: the root itself).
     */
    void setFilePrefixes(Map<String, String> prefixes) {
        this.filePrefixes = prefixes;
    }

    /**
     * format is assigned last, so a load that throws leaves format null and the next call parses
     * the file again.
     */
    private void load() throws IOException {
        if (format != null) {
            return;
        }
        Format f = new Format();
        try (ReadableChannelWrapper w = new ReadableChannelWrapper(FileChannel.open(rpmFile, StandardOpenOption.READ))) {
            ChannelWrapper.Key<Integer> start = w.start();
            f.getLead().read(w);
            f.getSignature().read(w);
            // finish returns the bytes read since start; for example, a 96-byte lead and a
            // 1000-byte signature give headerStart 1096.
            headerStart = w.finish(start);
            ChannelWrapper.Key<Integer> hdr = w.start();
            f.getHeader().read(w);
            headerEnd = headerStart + w.finish(hdr);
        } catch (RuntimeException ex) {
            throw fb.failure("RPM_CorruptedHeader", ex);
        }
        Header h = f.getHeader();
        baseNames = values(h, Header.HeaderTag.BASENAMES, new String[0]);
        dirNames = values(h, Header.HeaderTag.DIRNAMES, new String[0]);
        dirIndexes = values(h, Header.HeaderTag.DIRINDEXES, new int[0]);
        fileModes = values(h, Header.HeaderTag.FILEMODES, new short[0]);
        // A missing FILEFLAGS tag defaults to zeros of the right length, meaning no file is a
        // ghost; the other tags default to empty arrays.
        fileFlags = values(h, Header.HeaderTag.FILEFLAGS, new int[baseNames.length]);
        if (dirIndexes.length != baseNames.length || fileModes.length != baseNames.length || fileFlags.length != baseNames.length) {
            throw fb.failure("RPM_CorruptedFileList", null);
        }
        entries = new ArrayList<>();
        // A dir index at or past the length of dirNames is rejected, and a negative one leaves the
        // base name alone as the path. Otherwise the path is the dir name plus the base name, e.g.
        // "/opt/rb/ruby/bin/" + "ruby".
        for (int i = 0; i < baseNames.length; i++) {
            if (dirIndexes[i] >= dirNames.length) {
                throw fb.failure("RPM_CorruptedFileList", null);
            }
            entries.add(new Entry(i, dirIndexes[i] < 0 ? baseNames[i] : dirNames[dirIndexes[i]] + baseNames[i]));
        }
        format = f;
    }

    /**
     * Returns the tag's raw values cast to the type of dflt, or dflt itself when the tag is
     * absent.
     */
    @SuppressWarnings("unchecked")
    private static <T> T values(AbstractHeader h, AbstractHeader.Tag tag, T dflt) {
        AbstractHeader.Entry<?> e = h.getEntry(tag);
        return e == null ? dflt : (T) e.getValues();
    }

    /**
     * Unlike values, this returns null for an absent tag so that callers can skip a check; it
     * takes a numeric code so that signature tags and RpmConstants codes fit too.
     */
    private static String[] stringValues(AbstractHeader h, int tag) {
        AbstractHeader.Entry<?> e = h.getEntry(tag);
        return e == null ? null : (String[]) e.getValues();
    }

    private int type(int i) {
        // The mask undoes sign extension before the shift: mode 0100755 is stored as a negative
        // short, and (mode & 0xffff) >> 12 gives 8, while directory mode 040750 gives 4.
        return (fileModes[i] & 0xffff) >> 12;
    }

    private String buildName(Entry e) {
        // Entries without a directory keep their raw path; all others are made relative through
        // the configured prefixes.
        return dirIndexes[e.index] < 0 ? e.path : RpmMetaLoader.relativeName(e.path, filePrefixes);
    }

    /**
     * The index counts all header files, including ones that iteration hides; an index out of
     * range gives null.
     */
    public FileEntry findEntryByIndex(int index) throws IOException {
        load();
        return index < 0 || index >= entries.size() ? null : entries.get(index);
    }

    @Override
    public Iterator<FileEntry> iterator() {
        // Iterator cannot throw IOException, so a load failure becomes a feedback failure.
        try {
            load();
        } catch (IOException ex) {
            throw fb.failure("ERR_LoadingMetadata", ex, rpmFile.toString(), ex.getLocalizedMessage());
        }
        List<FileEntry> result = new ArrayList<>();
        for (Entry e : entries) {
            int i = e.index;
            int t = type(i);
            // Keeps only regular files and directories that are not ghosts and not the metadata or
            // relocations file. It also drops any whose relative name is empty, such as a prefix
            // root mapped onto the root itself; symlinks are never returned.
            if ((t == TYPE_FILE || t == TYPE_DIR) && (fileFlags[i] & Directive.RPMFILE_GHOST) == 0 && i != metadataIndex && i != relocationsIndex &&
                            !buildName(e).isEmpty()) {
                result.add(e);
            }
        }
        return Collections.unmodifiableList(result).iterator();
    }

    @Override
    public InputStream getInputStream(FileEntry fe) throws IOException {
        Entry e = (Entry) fe;
        // Directories need no payload lookup, so they get an empty stream without loading
        // anything.
        if (e.isDirectory()) {
            return InputStream.nullInputStream();
        }
        load();
        // Pass 0 continues from the shared stream's current position; if the entry is not ahead of
        // it, the stream is closed and pass 1 rescans from the start. Reading entries in payload
        // order therefore decompresses the payload once, while going backwards costs a reopen.
        for (int pass = 0; pass < 2; pass++) {
            if (payload == null) {
                payload = openPayload();
            }
            for (CpioArchiveEntry ce; (ce = payload.getNextCPIOEntry()) != null;) {
                // Matching uses the full header path, not the relocated name.
                if (e.path.equals(cpioPath(ce))) {
                    // The caller's close must not close the shared payload, which later calls keep
                    // reading; the cpio stream itself ends reads at the end of the entry.
                    return new FilterInputStream(payload) {
                        @Override
                        public void close() {
                        }
                    };
                }
            }
            payload.close();
            payload = null;
        }
        // Reached only after a full scan from the start has not found the path.
        throw fb.failure("RPM_FileMissing", null, rpmFile.toString(), e.path);
    }

    private static String cpioPath(CpioArchiveEntry ce) {
        String n = ce.getName();
        // Normalises cpio names to absolute header paths: "./opt/x" and "opt/x" both become
        // "/opt/x".
        return n.startsWith("./") ? n.substring(1) : n.startsWith("/") ? n : "/" + n;
    }

    private CpioArchiveInputStream openPayload() throws IOException {
        String[] comp = stringValues(format.getHeader(), Header.HeaderTag.PAYLOADCOMPRESSOR.getCode());
        // An absent compressor tag means gzip.
        String compressor = comp == null ? "gzip" : comp[0];
        InputStream in = Files.newInputStream(rpmFile);
        try {
            // Skips the lead, signature and header to reach the compressed payload.
            in.skipNBytes(headerEnd);
            InputStream data;
            switch (compressor) {
                case "gzip":
                    data = new GzipCompressorInputStream(in);
                    break;
                case "xz":
                    data = new XZCompressorInputStream(in);
                    break;
                case "lzma":
                    data = new LZMACompressorInputStream(in);
                    break;
                case "bzip2":
                    data = new BZip2CompressorInputStream(in);
                    break;
                default:
                    throw fb.failure("RPM_UnsupportedCompression", null, rpmFile.toString(), compressor);
            }
            return new CpioArchiveInputStream(data);
        } catch (IOException | RuntimeException ex) {
            // On any failure, including an unsupported compressor, the file stream is closed
            // before rethrowing; only a stream that is returned keeps it open.
            in.close();
            throw ex;
        }
    }

    @Override
    public boolean verifyIntegrity(CommandInput input) throws IOException {
        // Returns false when verification is off or when there is no PGP header signature or no
        // public key, and returns true only after a signature verifies; any digest or signature
        // mismatch throws instead.
        if (!verify) {
            return false;
        }
        load();
        // Positional reads fill the header bytes starting at headerStart; a -1 before the buffer
        // is full means the file is shorter than the parsed header.
        byte[] header = new byte[headerEnd - headerStart];
        try (FileChannel ch = FileChannel.open(rpmFile, StandardOpenOption.READ)) {
            ByteBuffer buf = ByteBuffer.wrap(header);
            while (buf.hasRemaining()) {
                if (ch.read(buf, headerStart + buf.position()) < 0) {
                    throw fb.failure("RPM_CorruptedHeader", null);
                }
            }
        }
        Signature sig = format.getSignature();
        // Digests are checked before the signature, so altered content is caught even in a package
        // that carries no signature.
        checkHeaderDigest(sig, RpmConstants.RPMSIG_SHA1, "SHA-1", header);
        checkHeaderDigest(sig, RpmConstants.RPMSIG_SHA256, "SHA-256", header);
        checkFileDigests();

        // The RSA header signature is preferred; DSA is used only when RSA is absent.
        AbstractHeader.Entry<?> pgp = sig.getEntry(Signature.SignatureTag.RSAHEADER);
        if (pgp == null) {
            pgp = sig.getEntry(Signature.SignatureTag.DSAHEADER);
        }
        if (pgp == null) {
            return false;
        }
        PGPPublicKey key = RpmUtils.loadPublicKey(input, fb);
        if (key == null) {
            return false;
        }
        try {
            Object o = new JcaPGPObjectFactory((byte[]) pgp.getValues()).nextObject();
            if (!(o instanceof PGPSignatureList) || ((PGPSignatureList) o).isEmpty()) {
                throw fb.failure("RPM_SignatureUnreadable", null, rpmFile.toString(), String.valueOf(o));
            }
            PGPSignature s = ((PGPSignatureList) o).get(0);
            // A key id of 0 names no issuer and is accepted; any other id must equal the trusted
            // key's id.
            if (s.getKeyID() != 0 && s.getKeyID() != key.getKeyID()) {
                throw fb.failure("RPM_SignatureOtherKey", null, rpmFile.toString(), keyId(s.getKeyID()), keyId(key.getKeyID()));
            }
            s.init(new JcaPGPContentVerifierBuilderProvider().setProvider(new BouncyCastleProvider()), key);
            s.update(header);
            if (!s.verify()) {
                throw fb.failure("RPM_SignatureInvalid", null, rpmFile.toString());
            }
        } catch (PGPException | IOException ex) {
            throw fb.failure("RPM_SignatureUnreadable", ex, rpmFile.toString(), ex.getLocalizedMessage());
        }
        return true;
    }

    private static String keyId(long id) {
        // Sixteen upper-case hex digits, zero-padded: 0x1234 prints as 0000000000001234.
        return String.format("%016X", id);
    }

    private void checkHeaderDigest(Signature sig, int tag, String algorithm, byte[] header) {
        // An absent digest tag is skipped; the stored text is trimmed and compared without regard
        // to case.
        String[] expected = stringValues(sig, tag);
        if (expected == null) {
            return;
        }
        String actual = SystemUtils.fingerPrint(digest(algorithm).digest(header), false);
        if (!actual.equalsIgnoreCase(expected[0].trim())) {
            throw fb.failure("RPM_HeaderDigestMismatch", null, rpmFile.toString(), algorithm);
        }
    }

    /**
     * A missing algorithm becomes a feedback failure rather than a checked exception.
     */
    private MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw fb.failure("RPM_UnknownDigestAlgorithm", ex, rpmFile.toString(), algorithm);
        }
    }

    private void checkFileDigests() throws IOException {
        Header h = format.getHeader();
        String[] digests = stringValues(h, Header.HeaderTag.FILEDIGESTS.getCode());
        if (digests == null) {
            return;
        }
        AbstractHeader.Entry<?> algoEntry = h.getEntry(RpmConstants.RPMTAG_FILEDIGESTALGO);
        // An absent FILEDIGESTALGO tag uses code 1; any code that RpmUtils does not map fails.
        int code = algoEntry == null ? 1 : ((int[]) algoEntry.getValues())[0];
        String algorithm = RpmUtils.digestAlgorithm(code);
        if (algorithm == null) {
            throw fb.failure("RPM_UnknownDigestAlgorithm", null, rpmFile.toString(), Integer.toString(code));
        }
        // Collects the regular, non-ghost files that have a non-empty digest, keyed by header
        // path; indexes past the end of the digest array are skipped.
        Map<String, Entry> toCheck = new HashMap<>();
        for (Entry e : entries) {
            int i = e.index;
            if (type(i) == TYPE_FILE && (fileFlags[i] & Directive.RPMFILE_GHOST) == 0 && i < digests.length && !digests[i].isEmpty()) {
                toCheck.put(e.path, e);
            }
        }
        byte[] buf = new byte[8192];
        // Uses its own payload stream, so the shared getInputStream position is left untouched.
        try (CpioArchiveInputStream in = openPayload()) {
            for (CpioArchiveEntry ce; (ce = in.getNextCPIOEntry()) != null;) {
                // Removing on a match checks each path once; a later payload entry with the same
                // path is then ignored.
                Entry e = toCheck.remove(cpioPath(ce));
                if (e == null) {
                    continue;
                }
                MessageDigest md = digest(algorithm);
                // Reads stop at the end of the current entry, so the digest covers only that
                // file's bytes.
                for (int n; (n = in.read(buf)) > 0;) {
                    md.update(buf, 0, n);
                }
                String actual = SystemUtils.fingerPrint(md.digest(), false);
                if (!actual.equalsIgnoreCase(digests[e.index])) {
                    throw fb.failure("RPM_FileDigestMismatch", null, rpmFile.toString(), e.path);
                }
            }
        }
        // Anything left was listed with a digest but never found in the payload; one such path is
        // reported.
        if (!toCheck.isEmpty()) {
            throw fb.failure("RPM_FileMissing", null, rpmFile.toString(), toCheck.keySet().iterator().next());
        }
    }

    @Override
    public void close() throws IOException {
        // Only the shared stream is held open; after close, getInputStream reopens it when it is
        // next called.
        if (payload != null) {
            payload.close();
            payload = null;
        }
    }

    /**
     * One header file: its index into the header arrays and its full path as stored.
     */
    private final class Entry implements FileEntry {
        private final int index;
        private final String path;

        Entry(int index, String path) {
            this.index = index;
            this.path = path;
        }

        @Override
        public String getName() {
            // Directory names get a trailing "/" unless the name is empty, e.g.
            // "languages/ruby/doc/".
            String n = buildName(this);
            return isDirectory() && !n.isEmpty() ? n + "/" : n;
        }

        @Override
        public boolean isDirectory() {
            return type(index) == TYPE_DIR;
        }

        @Override
        public String toString() {
            return path;
        }
    }
}

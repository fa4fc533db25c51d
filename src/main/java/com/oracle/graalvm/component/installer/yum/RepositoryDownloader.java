package com.oracle.graalvm.component.installer.yum;

import com.oracle.graalvm.component.installer.uln.RpcUtils;
import com.oracle.graalvm.component.installer.util.XmlUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.SoftwareChannel;
import org.graalvm.component.installer.SoftwareChannelSource;
import org.graalvm.component.installer.SystemUtils;
import org.graalvm.component.installer.remote.FileDownloader;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Downloads metadata from an RPM repository.
 * 
 */
public class RepositoryDownloader implements AutoCloseable {
    /**
     * The repository specification.
     */
    private final SoftwareChannelSource sourceSpec;

    /**
     * The repository root url.
     */
    private final URL repositoryURL;

    /**
     * Feedback
     */
    private final Feedback feedback;
    
    /**
     * The software channel
     */
    private final SoftwareChannel channel;

    /**
     * Location of the downloaded primary database file
     */
    private Path primaryFile;
    
    /**
     * Location of the XML with checksums
     */
    private Path checksumFile;

    /**
     * URL of the primary database file, from contents of the index XML file
     */
    private URL primaryFileURL;

    /**
     * Digest of the primary database file; 
     */
    private String primaryDigestString;

    /**
     * Digest of the uncompressed primary database.
     */
    private String primaryOpenedDigestString;
    
    /**
     * Whether the downloaded primary database file is compressed.
     */
    private boolean compressedFile;
    
    /**
     * By default, always verify
     */
    private boolean verifyChecksum = true;
    
    /**
     * Resolved against repositoryURL, so it lands under the repository path only when that URL
     * ends with "/".
     */
    private static final String PATH_REPOMD_XML = "repodata/repomd.xml";

    public RepositoryDownloader(URL url, SoftwareChannelSource sspec, SoftwareChannel ch, Feedback fb) {
        this.channel = ch;
        this.repositoryURL = url;
        this.sourceSpec = sspec;
        this.feedback = fb.withBundle(RepositoryDownloader.class);
    }

    /**
     * Verify checksum when the indexed data is accessed.
     * @return 
     */
    public boolean isVerifyChecksum() {
        return verifyChecksum;
    }

    public void setVerifyChecksum(boolean verifyChecksum) {
        this.verifyChecksum = verifyChecksum;
    }

    /**
     * Downloads and partially parses the repomd.xml file.
     * The downloaded database of packages is stored into an intermediate 
     * file in a local filesystem.
     * 
     * @throws IOException on I/O error
     */
    public Path download() throws IOException {
        // the metadata returned contain an information on where the actual
        // primary database file is.
        // {@code http://repo.example/yum/repodata/repomd.xml}
        Path chk = downloadChecksumFile();
        // repomd.xml must be parsed first, because findPrimaryFileInfo sets the digests and
        // compressedFile that downloadPrimaryFile relies on.
        URL url = findPrimaryFileInfo(parseRepomd(chk));
        return downloadPrimaryFile(url);
    }

    public SoftwareChannelSource getSourceSpec() {
        return sourceSpec;
    }

   
    public String getPrimaryDigestString() {
        return primaryDigestString;
    }

    public String getPrimaryOpenedDigestString() {
        return primaryOpenedDigestString;
    }

   
    public URL getRepositoryURL() {
        return repositoryURL;
    }

   
    public Path getPrimaryFile() {
        return primaryFile;
    }

    public Path getChecksumFile() {
        return checksumFile;
    }

    public URL getPrimaryFileURL() {
        return primaryFileURL;
    }

    public boolean isCompressedFile() {
        return compressedFile;
    }

    /**
     * Parser and configuration errors are wrapped in IOException; the file stream is closed in
     * every case.
     */
    Document parseRepomd(Path file) throws IOException {
        DocumentBuilderFactory dbf = XmlUtil.configureBuilderFactory(feedback);
        try (InputStream fis = Files.newInputStream(file)) {
            DocumentBuilder bld = XmlUtil.newDocumentBuilder(dbf);
            return bld.parse(fis);
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException(ex);
        }
    }
    
    /**
     * As side effects this sets primaryDigestString, primaryOpenedDigestString, compressedFile and
     * primaryFileURL. The primary file is refused unless at least one sha256 digest is listed.
     */
    URL findPrimaryFileInfo(Document doc) throws MalformedURLException {
        Node primaryNode = RpcUtils.findPath(doc, "data[@type=\"primary\"]");
        if (primaryNode == null) {
            throw feedback.failure("YUM_MissingPrimaryXmlEntry", null);
        }
        Node sha256 = RpcUtils.findPath(primaryNode, "checksum[@type=\"sha256\"]");
        Node openSha256 = RpcUtils.findPath(primaryNode, "open-checksum[@type=\"sha256\"]");
        boolean comp = false;
        if (sha256 != null) {
            primaryDigestString = sha256.getTextContent().trim();
            // if the store digest is present, the file is compressed.
            comp = true;
        }
        if (openSha256 != null) {
            primaryOpenedDigestString = openSha256.getTextContent().trim();
        }
        if (primaryDigestString == null && primaryOpenedDigestString == null) {
            throw feedback.failure("YUM_RefusePrimaryNoDigest", null);
        }
        Node loc = RpcUtils.findPath(primaryNode, "location");
        if (loc != null) {
            Node att = loc.getAttributes().getNamedItem("href");
            if (att != null) {
                String relativePath = att.getTextContent();
                // legacy: old servers will present the file compressed, but will not provide
                // 'checksum' value for that; this check uses the file's extension as legacy 
                // check. newer servers, both compressed and uncompressed will return 
                // the checksum.
                this.compressedFile = comp || relativePath.endsWith(".gz");
                primaryFileURL = new URL(repositoryURL, relativePath);
            }
        }
        if (primaryFileURL == null) {
            throw feedback.failure("YUM_MissingPrimaryXmlUrl", null,                            
                            sourceSpec.getLabel());
        }
        return primaryFileURL;
    }
    
    /**
     * Cached: later calls return the same local file without downloading again.
     */
    Path downloadChecksumFile() throws IOException {
        if (checksumFile != null) {
            return checksumFile;
        }
        URL u = new URL(repositoryURL, PATH_REPOMD_XML);
        try {
            FileDownloader dn = new FileDownloader(feedback.l10n("DOWNLOAD_DownloadChecksums"), u, feedback);
            channel.configureDownloader(null, dn);
            dn.download();
        
            return checksumFile = dn.getLocalFile().toPath();
        } catch (IOException ex) {
            throw feedback.failure("DOWNLOAD_CannotDownloadChecksum", ex, u, ex.getLocalizedMessage());
        }
    }
    
    /**
     * Compressed files are checked during download against the stored-file digest, and
     * uncompressed files against the opened digest. A compressed file with only an opened digest
     * downloads unchecked here, and getPrimaryInputStream checks it after decompression.
     */
    Path downloadPrimaryFile(URL primaryURL) throws IOException {
        if (primaryFile != null) {
            return primaryFile;
        }
        FileDownloader dn = new FileDownloader(feedback.l10n("YUM_DownloadPackageInfo"), primaryURL, feedback);
        channel.configureDownloader(null, dn);
        String digestString = null;
        if (primaryDigestString != null && compressedFile) {
            digestString = primaryDigestString;
        }
        if (primaryOpenedDigestString != null && !compressedFile) {
            digestString = primaryOpenedDigestString;
        }
        if (verifyChecksum && digestString != null) {
            byte[] bytes = SystemUtils.toHashBytes(digestString);
            // A digest that toHashBytes cannot convert fails here rather than letting the download
            // go unchecked.
            if (bytes == null) {
                throw feedback.failure("YUM_InvalidSha256Hash", null, digestString);
            }
            dn.setDigestAlgorithm("SHA-256");
            dn.setShaDigest(bytes);
        }
        dn.download();
        return primaryFile = dn.getLocalFile().toPath();
    }
    
    /**
     * The fields keep their paths after deletion, so later reads of those paths fail, and the
     * cached download methods return deleted files.
     */
    @Override
    public void close() throws IOException {
        if (checksumFile != null) {
            Files.deleteIfExists(checksumFile);
        }
        if (primaryFile != null) {
            Files.deleteIfExists(primaryFile);
        }
    }
    
    /**
     * The extracted stream of primary data, which includes ungzipping, and
     * then checking checksum of the extracted data. Called when parsing contents.
     * @return
     * @throws IOException 
     */
    public InputStream getPrimaryInputStream() throws IOException {
        if (primaryFile == null) {
            throw feedback.failure("DOWNLOAD_PackageFileNotFound", null);
        }
        InputStream physStream = Files.newInputStream(primaryFile, StandardOpenOption.READ);
        try {
            // Decompression sits below the digest check, so the opened digest is computed over the
            // uncompressed bytes.
            InputStream content = compressedFile ? new GZIPInputStream(physStream) : physStream;

            if (this.primaryOpenedDigestString == null) {
                return content;
            }

            // A malformed opened digest fails even when verification is turned off.
            byte[] expected = SystemUtils.toHashBytes(primaryOpenedDigestString);
            if (expected == null) {
                throw feedback.failure("YUM_InvalidOpenedSha256Hash", null, primaryOpenedDigestString);
            }
            if (!verifyChecksum) {
                return content;
            }

            try {
                MessageDigest dg = MessageDigest.getInstance("SHA-256");
                return new DigestCheckInputStream(content, dg, expected);
            } catch (NoSuchAlgorithmException ex) {
                throw feedback.failure("YUM_MessageDigestUnsupported", null, "SHA-256");
            }
        } catch (IOException | RuntimeException ex) {
            // the caller gets no stream to close, so the file is closed here
            physStream.close();
            throw ex;
        }
    }
    
    /**
     * Validates opened digest while reading the stream
     */
    private class DigestCheckInputStream extends FilterInputStream {
        /**
         * The digest is compared when a read reaches end of stream or on close; a mismatch throws
         * from that call.
         */
        private final byte[] expectedDigest;
        private final MessageDigest digest;
        private boolean closed;
        
        DigestCheckInputStream(InputStream in, MessageDigest dg, byte[] expected) {
            super(in);
            this.digest = dg;
            this.expectedDigest = expected;
        }

        @Override
        public long skip(long n) throws IOException {
            // The skip count is limited to int range, and the skipped bytes are buffered in memory
            // so that they still reach the digest.
            if (n > Integer.MAX_VALUE) {
                throw new IOException("Unsupported long read");
            }
            // skipped bytes must still be digested
            byte[] b = new byte[(int)n];
            return Math.max(0, read(b));
        }

        @Override
        public int read() throws IOException {
            int b = super.read(); 
            if (b == -1) {
                closeDigestAndVerify();
                return -1;
            }
            digest.update((byte)b);
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            if (read == -1) {
                closeDigestAndVerify();
                return -1;
            }
            digest.update(b, off, read);
            return read;
        }

        @Override
        public void close() throws IOException {
            // Draining the rest makes the digest cover the whole stream even if the caller stops
            // reading early. The single read first avoids allocating a buffer when the stream is
            // already at its end.
            try {
                if (!closed) {
                    int r = read();
                    if (r != -1) {
                        byte[] buffer = new byte[2048];
                        while (read(buffer) != -1);
                    }
                    closeDigestAndVerify();
                }
            } finally {
                super.close();
            }
        }
        
        /**
         * Always throws; the return type only lets callers write "throw".
         */
        private RuntimeException expectedDigestNotSame(byte[] dg) {
            throw RepositoryDownloader.this.feedback.failure("YUM_ExpectedDigestNotSame", null,
                            SystemUtils.fingerPrint(expectedDigest),
                            SystemUtils.fingerPrint(dg));
        }
        
        private void closeDigestAndVerify() {
            if (closed) {
                return;
            }
            // digest() resets the MessageDigest, so the closed flag keeps later end-of-stream
            // reads and close from comparing again (against an empty digest) after the first check.
            byte[] digested = digest.digest();
            closed = true;
            if (digested.length != expectedDigest.length) {
                throw expectedDigestNotSame(digested);
            }
            for (int i = 0; i < expectedDigest.length; i++) {
                if (digested[i] != expectedDigest[i]) {
                    throw expectedDigestNotSame(digested);
                }
            }
        }
    }
}

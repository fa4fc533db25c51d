// Stand-in for the host installer's downloader: fetches an http(s) or file URL to a temporary file,
// sending the added headers, and checks the digest when one is set.
package org.graalvm.component.installer.remote;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.SystemUtils;

public class FileDownloader {
    private final String label;
    private final URL sourceURL;
    private final Feedback feedback;
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private String digestAlgorithm = "SHA-256";
    private byte[] shaDigest;
    private File localFile;

    public FileDownloader(String label, URL sourceURL, Feedback feedback) {
        this.label = label;
        this.sourceURL = sourceURL;
        this.feedback = feedback.withBundle(FileDownloader.class);
    }

    public void addRequestHeader(String header, String value) {
        requestHeaders.put(header, value);
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public void setShaDigest(byte[] shaDigest) {
        this.shaDigest = shaDigest;
    }

    public File getLocalFile() {
        return localFile;
    }

    public void download() throws IOException {
        feedback.verboseOutput("REMOTE_Downloading", label, sourceURL);
        URLConnection conn = new ProxyConnectionFactory(feedback, sourceURL).createConnection(sourceURL,
                        c -> requestHeaders.forEach(c::addRequestProperty));
        Path tmp = Files.createTempFile("download", ".tmp");
        tmp.toFile().deleteOnExit();
        try (InputStream in = conn.getInputStream()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        }
        byte[] actual = SystemUtils.computeFileDigest(tmp, digestAlgorithm);
        if (shaDigest != null && !Arrays.equals(shaDigest, actual)) {
            Files.delete(tmp);
            throw feedback.failure("REMOTE_DigestMismatch", null, sourceURL,
                            SystemUtils.fingerPrint(shaDigest), SystemUtils.fingerPrint(actual));
        }
        localFile = tmp.toFile();
    }
}

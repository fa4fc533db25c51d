/*
 * Sends XML requests to the configured API URL and turns the replies into DOM documents.
 * makeRequest records a label for error messages and posts the UTF-8 body through a
 * URLConnectionFactory. It then parses the reply, gunzipping it when the server says so, and
 * stores it as the current response. The reply is checked for a fault before the caller's callback
 * sees it, and session and channel fault codes become specific exception types. The token given to
 * setAuthToken is substituted into request templates and reused as a download header, and the
 * findPath helpers navigate the stored response.
 */
package com.oracle.graalvm.component.installer.uln;

import com.oracle.graalvm.component.installer.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.IncompatibleException;
import org.graalvm.component.installer.URLConnectionFactory;
import org.graalvm.component.installer.remote.FileDownloader;
import org.graalvm.component.installer.remote.ProxyConnectionFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RpcAgent {
    /**
     * Read once at class load from the system property named after this class plus ".printFaults";
     * when true, every parsed response is printed to standard error, not only faults.
     */
    private static final boolean PRINT_FAULTS = Boolean.getBoolean(RpcAgent.class.getName() + ".printFaults");

    /**
     * Fault code that throwFault reports as UnauthorizedException, so callers can tell a missing
     * session from other failures.
     */
    private static final int FAULT_NO_SESSION = -2;

    /**
     * Fault code that throwFault turns into IncompatibleException naming channelName instead of a
     * generic request failure.
     */
    private static final int FAULT_NO_CHANNEL = -210;

    private static final String HEADER_CONTENT_ENCODING = "Content-Encoding";

    private static final String HEADER_ACCEPT_CONTENT = "Accept";

    private static final String HEADER_CONTENT_XML = "text/xml";

    private static final String HEADER_CONTENT_LENGTH = "Content-Length";

    private static final String HEADER_CONTENT_TYPE = "Content-type";

    private static final String HEADER_USER_AGENT = "User-agent";

    private static final String HEADER_ACCEPT_ENCODING = "Accept-encoding";

    private static final String DOWNLOAD_DIGEST = "MD5";

    private static final String HEADER_ULN_AUTHORIZATION = "X-ULN-API-User-Key";

    private static final String HEADER_CONTENT_GZIP = "gzip";

    private final Feedback feedback;

    private final URL ulnApiURL;

    /**
     * Null means not logged in (see isLoggedIn); while null, the ${auth} token in request
     * templates is replaced with an empty string.
     */
    private String authToken;

    /**
     * Last parsed reply, set through setResponseDocument and read by findPath(String) and by
     * makeRequest's callback, so each request overwrites it.
     */
    private Document response;

    /**
     * Label of the request in progress, set by makeRequest and used only in error messages.
     */
    private String requestLabel;

    /**
     * Created as a ProxyConnectionFactory on the first post unless one was injected through
     * setConnectionFactory.
     */
    private URLConnectionFactory connFactory;

    private String channelName;

    private DocumentBuilderFactory builderFactory;

    public RpcAgent(Feedback feedback, URL ulnApiURL) {
        this.feedback = feedback.withBundle(RpcAgent.class);
        this.ulnApiURL = ulnApiURL;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    /**
     * The document is stored before it is checked, so even after a fault it stays available
     * through getResponse().
     */
    void setResponseDocument(Document doc) {
        this.response = doc;
        throwFault(doc);
    }

    public URL getURL() {
        return ulnApiURL;
    }

    RpcAgent setConnectionFactory(URLConnectionFactory factory) {
        connFactory = factory;
        return this;
    }

    /**
     * The configuring lambda cannot throw the checked IOException, so it wraps it in
     * UncheckedIOException.
     */
    HttpURLConnection postRequest(char[] content) throws IOException {
        if (connFactory == null) {
            connFactory = new ProxyConnectionFactory(feedback, ulnApiURL);
        }
        return (HttpURLConnection) connFactory.createConnection(ulnApiURL, con -> {
            try {
                doConfigureAndPostConnection(content, (HttpURLConnection) con);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
    }

    /**
     * Content-Length is the byte count of the UTF-8 encoding, not the char count: a 10-char body
     * holding one 'é' is sent as 11 bytes. The encoder's buffer can be larger than its data, so
     * only bb.limit() bytes from the array offset are copied. All headers are set before
     * connect().
     */
    private static void doConfigureAndPostConnection(char[] content, HttpURLConnection huc) throws IOException {
        CharBuffer cb = CharBuffer.wrap(content);
        Charset cs = Charset.forName("UTF-8");
        ByteBuffer bb = cs.newEncoder().encode(cb);
        byte[] payload = new byte[bb.limit()];
        System.arraycopy(bb.array(), bb.arrayOffset(), payload, 0, payload.length);
        huc.setDoInput(true);
        huc.setDoOutput(true);
        huc.setRequestMethod("POST");
        huc.addRequestProperty(HEADER_ACCEPT_ENCODING, HEADER_CONTENT_GZIP);
        huc.addRequestProperty(HEADER_USER_AGENT, "Graal Updater");
        huc.addRequestProperty(HEADER_CONTENT_TYPE, HEADER_CONTENT_XML);
        huc.setRequestProperty(HEADER_ACCEPT_CONTENT, HEADER_CONTENT_XML);
        huc.addRequestProperty(HEADER_CONTENT_LENGTH, Integer.toString(payload.length));
        huc.connect();
        try (OutputStream os = huc.getOutputStream()) {
            os.write(payload);
            os.flush();
        }
    }

    /**
     * Built once per agent and reused for every response parse.
     */
    private DocumentBuilderFactory configureBuilderFactory() {
        if (builderFactory != null) {
            return builderFactory;
        }

        builderFactory = XmlUtil.configureBuilderFactory(feedback);
        return builderFactory;
    }

    Document getResponse(HttpURLConnection con) throws IOException {
        Document doc;
        int respCode = con.getResponseCode();
        // HTTP_UNAUTHORIZED is reported before reading the body, because getInputStream() would
        // throw on an error status.
        if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new UnauthorizedException(feedback.l10n("ULN_AccessDenied", requestLabel));
        }
        try {
            DocumentBuilder bldr = XmlUtil.newDocumentBuilder(configureBuilderFactory());
            try (InputStream is = con.getInputStream();) {
                String encoding = con.getHeaderField(HEADER_CONTENT_ENCODING);
                InputStream docSource;
                // The body is gunzipped only when the server's Content-Encoding is gzip, compared
                // ignoring case; otherwise it is parsed as is.
                if (encoding != null && encoding.equalsIgnoreCase(HEADER_CONTENT_GZIP)) {
                    docSource = new GZIPInputStream(is);
                } else {
                    docSource = is;
                }
                // Closing docSource also closes the GZIP wrapper; the connection URL is passed as
                // the system id for resolving relative references.
                try (InputStream f = docSource) {
                    doc = bldr.parse(docSource, con.getURL().toString());
                }
            }
        } catch (ParserConfigurationException | SAXException ex) {
            // Parser setup errors and malformed XML both reach callers as IOException.
            throw new IOException(ex);
        }
        // Every parsed reply passes the fault check, so callers get either a non-fault document or
        // an exception.
        setResponseDocument(doc);
        return doc;
    }

    /**
     * Returns normally only when the root element has no 'fault' child; otherwise every path ends
     * in an exception.
     */
    void throwFault(Document doc) {
        if (PRINT_FAULTS) {
            try {
                TransformerFactory tf = TransformerFactory.newInstance();
                // Do not allow external stylesheets, just in case.
                tf.setFeature(
                                XMLConstants.FEATURE_SECURE_PROCESSING,
                                true);
                tf.setAttribute(
                                XMLConstants.ACCESS_EXTERNAL_DTD,
                                "");
                tf.setAttribute(
                                XMLConstants.ACCESS_EXTERNAL_STYLESHEET,
                                "");
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                transformer.transform(new DOMSource(doc), new StreamResult(new OutputStreamWriter(System.err, "UTF-8")));
            } catch (TransformerException | UnsupportedEncodingException ex) {
                Logger.getLogger(RpcAgent.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        Node faultNode = RpcUtils.findPath(doc.getDocumentElement(), "fault");
        if (faultNode == null) {
            return;
        }
        // For <fault><value><struct><member><name>faultCode</name><value><int>-2</int>, the step
        // name[faultCode] matches the name element by its text, '..' climbs back to member, and
        // value/int reaches -2. A missing or non-numeric code leaves 0, which ends in the generic
        // failure.
        Node codeNode = findPath(faultNode, "value/struct/member/name[faultCode]/../value/int", false);
        int code = 0;
        try {
            if (codeNode != null) {
                code = Integer.parseInt(codeNode.getTextContent());
            }
        } catch (NumberFormatException e) {
            // no valid fault code
        }
        Node descNode = findPath(faultNode, "value/struct/member/name[faultString]/../value/string", false);
        String s = descNode == null ? feedback.l10n("ULN_UnknownReqeustReason") : descNode.getTextContent();

        if (code == FAULT_NO_SESSION) {
            throw new UnauthorizedException(s);
        }
        if (code == FAULT_NO_CHANNEL) {
            throw new IncompatibleException(feedback.l10n("ULN_ChannelNotExists", channelName));
        }
        throw feedback.failure("ULN_RequestFailed", null, s);
    }

    /**
     * Searches the last response and fails with ULN_UnexpectedResponse naming the request label
     * when nothing matches; call it only after a request has set the response.
     */
    public Node findPath(String pathSpec) {
        return findPath(response.getDocumentElement(), pathSpec, true);
    }

    public Node findPath(Node root, String path, boolean mustExist) {
        return findPath(root, 0, Arrays.asList(path.split("/")), mustExist);
    }

    /**
     * With mustExist false a miss returns null, so callers can probe optional parts of a reply.
     */
    Node findPath(Node root, int pos, List<String> path, boolean mustExist) {
        Node n = RpcUtils.findPath(root, pos, path);
        if (n != null) {
            return n;
        }
        if (mustExist) {
            throw feedback.failure("ULN_UnexpectedResponse", null, requestLabel);
        }
        return null;
    }

    private String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Document getResponse() {
        return response;
    }

    /**
     * Builds the request body from a classpath template, filling its ${...} tokens from replaces
     * and ${auth} from the current token.
     */
    public <T> T makeRequest(String label, String resource, Map<String, ?> replaces, Function<Document, T> callback) throws IOException {
        return makeRequest(label, formatMessage(resource, replaces).toCharArray(), callback);
    }

    /**
     * The callback receives the stored response, already checked for faults; the connection is
     * disconnected whether the request succeeds or throws.
     */
    public <T> T makeRequest(String label, char[] msg, Function<Document, T> callback) throws IOException {
        this.requestLabel = label;
        HttpURLConnection con = null;
        try {
            con = postRequest(msg);
            getResponse(con);
            return callback.apply(getResponse());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Template tokens are expanded first, then ${auth}; an IOException while reading the resource
     * becomes a feedback failure naming the resource.
     */
    public String formatMessage(String messageResource, Map<String, ?> replaces) {
        try {
            return RpcUtils.replaceToken(
                            RpcUtils.formatMessage(getClass(), messageResource, replaces),
                            "auth",
                            k -> authToken);
        } catch (IOException ex) {
            throw feedback.failure("ULN_CannotFormatRequest", ex, messageResource, ex.getLocalizedMessage());
        }
    }

    /**
     * Lets file downloads reuse the session: the token is sent in a request header and downloads
     * are checked with MD5 digests.
     */
    public void addAuthenticationHeader(FileDownloader downloader) {
        downloader.addRequestHeader(HEADER_ULN_AUTHORIZATION, getAuthToken());
        downloader.setDigestAlgorithm(DOWNLOAD_DIGEST);
    }

    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }
}

// Stand-in for the ULN (Unbreakable Linux Network) XML-RPC service, to try a uln: channel locally.
// It speaks HTTPS on localhost with the given keystore, takes one user and password, and serves each
// sub-folder of CHANNELS_DIR as a channel of the RPM files in it: auth.login,
// channel.software.listAllPackages, packages.getDetails, and downloads under /download/ that need a live
// token in the X-ULN-API-User-Key header (else 401, or 403 for an unknown token). Tokens live as long as the
// server. Faults: -2 unknown token, -210 unknown channel, -208 unknown package, 2950 wrong user or password.
package org.graalvm.component.installer.ulnserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.redline_rpm.header.Format;
import org.redline_rpm.header.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ULNStandInServer {
    private static final int FAULT_NO_SESSION = -2;
    private static final int FAULT_NO_CHANNEL = -210;
    private static final int FAULT_NO_PACKAGE = -208;
    private static final int FAULT_LOGIN = 2950;
    private static final int FAULT_NO_METHOD = -1;

    private record Pkg(int id, String channel, Path file, String name, String version, String release,
                    String arch, String summary, String license, String md5) {
    }

    private final String user;
    private final String password;
    private final Map<String, List<Pkg>> channels = new TreeMap<>();
    private final Map<String, Pkg> packages = new TreeMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private ULNStandInServer(String user, String password, Path channelsDir) throws IOException, GeneralSecurityException {
        this.user = user;
        this.password = password;
        List<Path> dirs;
        try (Stream<Path> s = Files.list(channelsDir)) {
            dirs = s.filter(Files::isDirectory).sorted().toList();
        }
        for (Path dir : dirs) {
            List<Pkg> list = new ArrayList<>();
            List<Path> rpms;
            try (Stream<Path> s = Files.list(dir)) {
                rpms = s.filter(p -> p.toString().endsWith(".rpm")).sorted().toList();
            }
            for (Path rpm : rpms) {
                Pkg p = readPackage(packages.size() + 1, dir.getFileName().toString(), rpm);
                list.add(p);
                packages.put(Integer.toString(p.id()), p);
            }
            channels.put(dir.getFileName().toString(), list);
            log("channel " + dir.getFileName() + ": " + list.size() + " package(s)");
        }
    }

    private static Pkg readPackage(int id, String channel, Path rpm) throws IOException, GeneralSecurityException {
        Format format = new Format();
        try (FileChannel fc = FileChannel.open(rpm)) {
            format.read(fc);
        }
        Header h = format.getHeader();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        String digest = HexFormat.of().formatHex(md5.digest(Files.readAllBytes(rpm)));
        return new Pkg(id, channel, rpm, tag(h, Header.HeaderTag.NAME), tag(h, Header.HeaderTag.VERSION),
                        tag(h, Header.HeaderTag.RELEASE), tag(h, Header.HeaderTag.ARCH), tag(h, Header.HeaderTag.SUMMARY),
                        tag(h, Header.HeaderTag.LICENSE), digest);
    }

    private static String tag(Header h, Header.HeaderTag tag) {
        var e = h.getEntry(tag);
        return e == null ? "" : ((String[]) e.getValues())[0];
    }

    public static HttpsServer start(int port, Path keystore, char[] storePassword, String user, String password, Path channelsDir)
                    throws IOException, GeneralSecurityException {
        ULNStandInServer uln = new ULNStandInServer(user, password, channelsDir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keystore.toFile(), storePassword), storePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/rpc/api", ex -> uln.handle(ex, true));
        server.createContext("/download/", ex -> uln.handle(ex, false));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            System.err.println("Usage: ULNStandInServer PORT KEYSTORE STOREPASS USER PASSWORD CHANNELS_DIR");
            System.exit(2);
        }
        HttpsServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2].toCharArray(), args[3], args[4], Paths.get(args[5]));
        log("listening on https://localhost:" + server.getAddress().getPort() + "/rpc/api");
    }

    private void handle(HttpExchange ex, boolean rpc) throws IOException {
        try {
            if (rpc) {
                rpc(ex);
            } else {
                download(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void download(HttpExchange ex) throws IOException {
        String token = ex.getRequestHeaders().getFirst("X-ULN-API-User-Key");
        String[] parts = ex.getRequestURI().getPath().split("/");
        Pkg p = parts.length == 4 ? packages.get(parts[2]) : null;
        int status = 200;
        if (token == null) {
            status = 401;
        } else if (!tokens.contains(token)) {
            status = 403;
        } else if (p == null || !p.file().getFileName().toString().equals(parts[3])) {
            status = 404;
        }
        log("GET " + ex.getRequestURI().getPath() + " -> " + status);
        if (status != 200) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/x-rpm");
        ex.sendResponseHeaders(200, Files.size(p.file()));
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(p.file(), os);
        }
    }

    private void rpc(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            return;
        }
        String method;
        List<String> params = new ArrayList<>();
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(in);
            method = child(doc.getDocumentElement(), "methodName").getTextContent().trim();
            Element ps = child(doc.getDocumentElement(), "params");
            // Each param is read as the trimmed text of its value whatever its XML-RPC type, so a
            // package id sent as an int matches the same as a string, and a nested struct or array
            // collapses into its joined text instead of being kept as a typed value.
            for (Node n = ps == null ? null : ps.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "param".equals(n.getNodeName())) {
                    params.add(child((Element) n, "value").getTextContent().trim());
                }
            }
        } catch (Exception e) {
            log("bad request: " + e);
            ex.sendResponseHeaders(400, -1);
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String body = answer(method, params, host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
        log(method + (body.contains("<fault>") ? " -> fault" : " -> ok"));
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>" + body + "</methodResponse>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Element child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private String answer(String method, List<String> params, String host) {
        if ("auth.login".equals(method)) {
            if (params.size() != 2 || !user.equals(params.get(0)) || !password.equals(params.get(1))) {
                return fault(FAULT_LOGIN, "Either the password or username is incorrect.");
            }
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            tokens.add(token);
            return result(string(token));
        }
        // Only auth.login and these two calls are served, and any other method name gets fault -1,
        // while the ULN API has further calls such as auth.logout.
        if (!"channel.software.listAllPackages".equals(method) && !"packages.getDetails".equals(method)) {
            return fault(FAULT_NO_METHOD, "Unknown method " + method);
        }
        if (params.size() != 2 || !tokens.contains(params.get(0))) {
            return fault(FAULT_NO_SESSION, "Could not find session");
        }
        if (method.startsWith("channel.")) {
            List<Pkg> list = channels.get(params.get(1));
            if (list == null) {
                return fault(FAULT_NO_CHANNEL, "No such channel: " + params.get(1));
            }
            StringBuilder sb = new StringBuilder();
            for (Pkg p : list) {
                sb.append("<value><struct>").append(summary(p)).append("</struct></value>");
            }
            return result("<value><array><data>" + sb + "</data></array></value>");
        }
        Pkg p = packages.get(params.get(1));
        if (p == null) {
            return fault(FAULT_NO_PACKAGE, "No such package: " + params.get(1));
        }
        String url = "https://" + host + "/download/" + p.id() + "/" + p.file().getFileName();
        return result("<value><struct>" + summary(p) + member("package_summary", string(p.summary())) +
                        member("package_license", string(p.license())) + member("package_md5sum", string(p.md5())) +
                        member("download_urls", "<value><array><data>" + string(url) + "</data></array></value>") + "</struct></value>");
    }

    private static String summary(Pkg p) {
        return member("package_id", "<value><int>" + p.id() + "</int></value>") + member("package_name", string(p.name())) +
                        member("package_version", string(p.version())) + member("package_release", string(p.release())) +
                        member("package_arch_label", string(p.arch()));
    }

    private static String result(String value) {
        return "<params><param>" + value + "</param></params>";
    }

    private static String fault(int code, String text) {
        return "<fault><value><struct>" + member("faultCode", "<value><int>" + code + "</int></value>") +
                        member("faultString", string(text)) + "</struct></value></fault>";
    }

    private static String member(String name, String value) {
        return "<member><name>" + name + "</name>" + value + "</member>";
    }

    private static String string(String s) {
        return "<value><string>" + s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string></value>";
    }

    private static void log(String s) {
        System.out.println("[ULN stand-in] " + s);
    }
}

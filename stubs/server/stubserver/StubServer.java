package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server (not the product's code): one process answering, on ports 80 and 443 of
 * one loopback address, the paths that the app and its SDKs call, whatever the host. The hosts
 * are pointed at that address by the JVM setting -Djdk.net.hosts.file (made by make-cert.sh
 * with the server's certificate); see README.md. Each part registers its endpoints in its own
 * class named in PARTS.
 */
public final class StubServer {

    /** One class per part, each with a public no-argument constructor; a part whose class is absent is skipped. */
    static final String[] PARTS = {
            "stubserver.AppEndpoints",
            "stubserver.BeaconEndpoints",
            "stubserver.GeofencingEndpoints",
            "stubserver.MapEndpoints",
    };

    /** A part's endpoints: register calls server.handle(pathPrefix, handler) for each path. */
    public interface Endpoints {
        void register(StubServer server);
    }

    private static StubServer instance;

    private final HttpServer http;
    private final HttpsServer https;

    private StubServer(InetAddress address, File keyStore) throws Exception {
        http = HttpServer.create(new InetSocketAddress(address, 80), 0);
        https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS makes its list of named groups once, from the first provider of EC parameters.
        // Robolectric puts Conscrypt first, which has no binary-field curves: the list fails and no
        // handshake works after. It is made here, with Conscrypt set aside.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, at);
            }
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
        }
    }

    /**
     * Starts the server once per JVM (a second call, also from another Robolectric sandbox, does
     * nothing). Needs -Djdk.net.hosts.file=DIR/hosts; the key is DIR/server.p12.
     */
    public static synchronized void start() {
        if (instance != null || System.getProperty("stubserver.address") != null) {
            return;
        }
        try {
            File hosts = new File(System.getProperty("jdk.net.hosts.file", ""));
            String ip = null;
            for (String line : Files.readAllLines(hosts.toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 2 && !f[1].equals("localhost")) {
                    ip = f[0];
                    break;
                }
            }
            StubServer s = new StubServer(InetAddress.getByName(ip), new File(hosts.getParentFile(), "server.p12"));
            for (String part : PARTS) {
                Class<?> c;
                try {
                    c = Class.forName(part);
                } catch (ClassNotFoundException absent) {
                    continue;
                }
                ((Endpoints) c.getDeclaredConstructor().newInstance()).register(s);
            }
            s.http.start();
            s.https.start();
            instance = s;
            System.setProperty("stubserver.address", ip);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start (see stubs/server/README.md)", e);
        }
    }

    /** Answers every request whose path starts with pathPrefix, over http and https. */
    public void handle(String pathPrefix, HttpHandler handler) {
        HttpHandler guarded = ex -> {
            try {
                record(ex);
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                BODIES.remove(ex);
                ex.close();
            }
        };
        http.createContext(pathPrefix, guarded);
        https.createContext(pathPrefix, guarded);
    }

    // ---- helpers for the parts' handlers -------------------------------------------------

    /** The request body (handle() reads it before the handler runs). */
    public static byte[] body(HttpExchange ex) {
        byte[] b = BODIES.get(ex);
        return b == null ? new byte[0] : b;
    }

    /** The query's parameters, decoded; a name given twice keeps the last value. */
    public static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    /** The posted form: application/x-www-form-urlencoded or multipart/form-data (text parts). */
    public static Map<String, String> form(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String text = new String(body(ex), StandardCharsets.UTF_8);
        if (type == null || !type.startsWith("multipart/")) {
            return decode(text);
        }
        Map<String, String> out = new LinkedHashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String value = part.substring(head + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            out.put(part.substring(name + 6, part.indexOf('"', name + 6)), value);
        }
        return out;
    }

    static Map<String, String> decode(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                out.put(k, v);
            }
        }
        return out;
    }

    public static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        send(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * Every request the server got, "METHOD host path?query", oldest first. Kept in the system
     * properties, so that tests of every Robolectric sandbox see the one running server's list.
     */
    @SuppressWarnings("unchecked")
    public static List<String> requests() {
        List<String> all = (List<String>) System.getProperties().get("stubserver.requests");
        synchronized (all) {
            return new ArrayList<>(all);
        }
    }

    @SuppressWarnings("unchecked")
    private static final List<String> REQUESTS = (List<String>) System.getProperties()
            .computeIfAbsent("stubserver.requests", k -> Collections.synchronizedList(new ArrayList<String>()));

    /** The bodies by exchange: an exchange's attributes are its context's, shared by concurrent requests. */
    private static final Map<HttpExchange, byte[]> BODIES = new ConcurrentHashMap<>();

    static void record(HttpExchange ex) throws IOException {
        BODIES.put(ex, readAll(ex.getRequestBody()));
        REQUESTS.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Runs the server by itself until killed; args: [DIR/hosts], else -Djdk.net.hosts.file gives it. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length > 0) {
            System.setProperty("jdk.net.hosts.file", args[0]);
        }
        start();
        System.out.println("stand-in server on " + System.getProperty("stubserver.address") + ":80 and :443");
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the airline sites and the flight-status site that the parsers call, which no machine
 * here can reach. One server on 127.0.0.1:80 (http) and :443 (https) picks the site by the Host
 * header; every answer is computed from the flight and member data in stubs/data.txt. Run a main
 * against it with stubs/run; the tests start it in-process with start().
 */
package stubs;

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
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StandIn {

    /** One stand-in site: answers the requests of one or more hosts. */
    public interface Site {
        void handle(Exchange x) throws IOException;
    }

    public static final Data DATA = Data.load(new File(stubsDir(), "data.txt"));
    static final Map<String, Site> SITES = new HashMap<>();
    private static HttpServer http;
    private static HttpsServer https;
    private static Proxy proxy;

    static {
        Site etihad = new EtihadSite();
        SITES.put("www.etihad.com", etihad);
        SITES.put("booking.etihad.com", etihad);
        SITES.put("www.britishairways.com", new BritishAirwaysSite());
        Site ana = new AnaSite();
        SITES.put("www.ana.co.jp", ana);
        SITES.put("aswbe-i.ana.co.jp", ana);
        SITES.put("www.flightstats.com", new FlightStatusSite());
        SITES.put("www.delta.com", new DeltaSite());
        SITES.put("www.miles-and-more.com", new MilesAndMoreSite());
        Site united = new UnitedSite();
        SITES.put("www.united.com", united);
        SITES.put("nexus.ensighten.com", united);
        SITES.put("www.virgin-atlantic.com", new VirginAtlanticSite());
    }

    static File stubsDir() {
        return new File(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.jks")).getAbsoluteFile().getParentFile();
    }

    /** Starts the stand-in once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (http != null)
            return;
        String store = System.getProperty("javax.net.ssl.trustStore");
        // start() needs both the trustStore and trustStorePassword system properties; if the
        // password property is missing, this line throws NullPointerException.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        if (!new File(store).exists())
            makeCertificate(store, new String(password));
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StandIn::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        Properties proxies = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("proxy.settings"))) {
            proxies.load(in);
        }
        proxy = new Proxy(proxies.getProperty("LH"));
    }

    public static synchronized void stop() {
        if (http == null)
            return;
        http.stop(0);
        https.stop(0);
        // Only http is reset, and start() and stop() test only http, so a start() after stop()
        // builds both servers afresh.
        http = null;
        try {
            proxy.stop();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The certificate names every host of the hosts file beside it. */
    private static void makeCertificate(String store, String password) throws Exception {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : new String(java.nio.file.Files.readAllBytes(new File(stubsDir(), "hosts").toPath())).split("\n"))
            if (line.startsWith("127.0.0.1"))
                san.append(",dns:").append(line.split("\\s+")[1]);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stand-in",
                "-ext", san.toString(), "-keystore", store, "-storetype", "JKS", "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).redirectOutput(new File(store + ".log")).start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        Exchange x = new Exchange(ex);
        Site site = SITES.get(x.host);
        try {
            if (site == null)
                x.send(404, "no such site: " + x.host);
            else
                site.handle(x);
        } catch (RuntimeException e) {
            e.printStackTrace();
            x.send(500, "error: " + e);
        }
    }

    /** stubs/run: starts the stand-in, runs the main class with the remaining arguments, stops it. */
    public static void main(String[] args) throws Exception {
        start();
        int status = 0;
        try {
            String[] rest = java.util.Arrays.copyOfRange(args, 1, args.length);
            Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) rest);
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.getCause().printStackTrace();
            status = 1;
        } finally {
            stop();
        }
        System.exit(status);
    }

    /** One request: its host, path, query and form parameters and cookies, and the answer. */
    public static class Exchange {
        public final HttpExchange ex;
        public final String host;
        public final String method;
        public final String path;
        public final String body;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> cookies = new HashMap<>();

        Exchange(HttpExchange ex) throws IOException {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceAll(":\\d+$", "");
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // The body is parsed after the query, so a form field with the same name replaces the
            // query's value.
            if (type != null && type.contains("x-www-form-urlencoded"))
                parse(body);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null)
                for (String c : cookie.split(";\\s*"))
                    if (c.contains("="))
                        cookies.put(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
        }

        private void parse(String query) throws IOException {
            if (query == null || query.isEmpty())
                return;
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The value of the first parameter whose name contains the given part. */
        public String paramLike(String part) {
            for (Map.Entry<String, String> e : params.entrySet())
                if (e.getKey().contains(part))
                    return e.getValue();
            return null;
        }

        public void cookie(String name, String value) {
            ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
        }

        public void redirect(String location) throws IOException {
            ex.getResponseHeaders().add("Location", location);
            send(302, "");
        }

        public void send(int status, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            if (!ex.getResponseHeaders().containsKey("Content-Type"))
                ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            // A length of -1 tells HttpServer that there is no body, which is what redirect's
            // empty text needs.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}

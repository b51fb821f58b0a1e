// Stand-in for the internet and the local network the app talks to (YouTube's web hosts, the video-info
// service and one TV); starts all the stand-ins once per JVM. Used by tests and by the README's start, not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StandIns instance;

    public final Tv tv;

    private StandIns() throws Exception {
        Path dir = Path.of(System.getProperty("stubs.dir"));
        Videos videos = new Videos(dir.resolve("catalogue.txt"));
        tv = new Tv(videos, Integer.getInteger("stubs.noop.seconds", 20));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.setExecutor(daemonPool());
        new Lounge(tv).register(https);
        new Suggestions(dir.resolve("words.txt")).register(https);
        videos.register(https);
        onDaemonThread(https::start);
        Dial dial = new Dial(tv);
        dial.start();
        new Ssdp(tv, dial).start();
    }

    public static synchronized StandIns start() {
        if (instance == null) {
            try {
                instance = new StandIns();
            } catch (Exception e) {
                throw new RuntimeException("stand-ins failed to start", e);
            }
        }
        return instance;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    static ExecutorService daemonPool() {
        return Executors.newCachedThreadPool(StandIns::daemon);
    }

    static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }

    /** HttpServer's dispatcher thread inherits daemon status from the thread that starts it. */
    static void onDaemonThread(Runnable task) throws InterruptedException {
        Thread thread = daemon(task);
        thread.start();
        thread.join();
    }

    static String random(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return s.toString();
    }

    static String hex(int length) {
        return random("0123456789abcdef", length);
    }

    /** Form-decoded parameters of a raw query string (first value wins). */
    static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A quoted string with JavaScript escapes (also valid JSON). */
    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '\\') out.append("\\\\");
            else if (c < 0x20 || c > 0x7e || "&'\"<>=".indexOf(c) >= 0) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

// Stand-in for YouTube's lounge server (/api/lounge): TV pairing, lounge tokens and the bind channel
// that relays the remote's commands to the stand-in TV; used by tests and by the README's start, not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Lounge {
    private static final long TWO_WEEKS_MS = 14L * 24 * 3600 * 1000;

    private final Tv tv;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> sids = ConcurrentHashMap.newKeySet();
    private final Set<String> gsessionids = ConcurrentHashMap.newKeySet();

    Lounge(Tv tv) {
        this.tv = tv;
    }

    void register(HttpServer server) {
        server.createContext("/api/lounge", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StandIns.params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/api/lounge/pairing/get_screen")) getScreen(exchange, query);
        else if (path.equals("/api/lounge/pairing/get_lounge_token_batch")) tokenBatch(exchange, query);
        else if (!path.equals("/api/lounge/bc/bind")) StandIns.send(exchange, 404, "text/plain", "Not found");
        else if (exchange.getRequestMethod().equals("POST")) bind(exchange, query);
        else stream(exchange, query);
    }

    private void getScreen(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!tv.code.equals(query.get("pairing_code"))) {
            StandIns.send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String screen = "{\"accessType\":\"permanent\"," + screenFields() + "}";
        StandIns.send(exchange, 200, "application/json", "{\"screen\":" + screen + "}");
    }

    private void tokenBatch(HttpExchange exchange, Map<String, String> query) throws IOException {
        String screens = tv.screenId.equals(query.get("screen_ids")) ? "{" + screenFields() + "}" : "";
        StandIns.send(exchange, 200, "application/json", "{\"screens\":[" + screens + "]}");
    }

    /** screenId, a newly issued lounge token and its expiry (JSON object members). */
    private String screenFields() {
        String token = StandIns.hex(32);
        tokens.add(token);
        long expiration = System.currentTimeMillis() + TWO_WEEKS_MS;
        return "\"screenId\":\"" + tv.screenId + "\",\"loungeToken\":\"" + token + "\",\"expiration\":" + expiration;
    }

    private void bind(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!tokens.contains(query.get("loungeIdToken"))) {
            StandIns.send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String sid = StandIns.hex(16);
        String gsessionid = StandIns.hex(24);
        sids.add(sid);
        gsessionids.add(gsessionid);
        apply(query);
        String line = "[[0,[\"c\",\"" + sid + "\",\"\",8]],[1,[\"S\",\"" + gsessionid + "\"]]]\n";
        StandIns.send(exchange, 200, "text/plain", line.length() + "\n" + line);
    }

    private void apply(Map<String, String> query) {
        if ("terminate".equals(query.get("TYPE"))) {
            tv.setState("0");
            return;
        }
        // Only the first command, in the req0_ fields, is applied, and any command not listed
        // below is dropped. A real lounge server applies each batched command (req1_, req2_ and so
        // on) as well.
        String command = query.get("req0__sc");
        if (command == null) return;
        switch (command) {
            case "setPlaylist" -> tv.play(query.get("req0_videoId"), number(query.get("req0_currentTime")));
            case "play" -> tv.setState("1");
            case "pause" -> tv.setState("2");
            case "seekTo" -> tv.seekTo(number(query.get("req0_newTime")));
            case "setVolume" -> tv.setVolume(number(query.get("req0_volume")));
            case "setAutoplayMode" -> tv.setAutoplay(query.getOrDefault("autoplayMode", query.get("req0_autoplayMode")));
            default -> { }
        }
    }

    private static double number(String value) {
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private void stream(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!sids.contains(query.get("SID")) || !gsessionids.contains(query.get("gsessionid"))) {
            StandIns.send(exchange, 400, "text/plain", "Unknown SID");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, 0);
        tv.stream(exchange.getResponseBody());
    }
}

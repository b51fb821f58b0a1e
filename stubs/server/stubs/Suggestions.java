// Stand-in for YouTube's search-suggestion service (/complete/search), answering prefix matches from
// stubs/words.txt; used by tests and by the README's start, not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

final class Suggestions {
    private final List<String> words;

    Suggestions(Path file) throws IOException {
        words = Files.readAllLines(file).stream().filter(w -> !w.isBlank()).collect(Collectors.toList());
    }

    void register(HttpServer server) {
        server.createContext("/complete/search", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only q is read, so each reply has this one shape. The real service changes its reply
        // format with other parameters, such as client.
        String q = StandIns.params(exchange.getRequestURI().getRawQuery()).getOrDefault("q", "");
        String list = matches(q).stream()
                .map(s -> "[" + StandIns.quote(s) + ",0,[512]]")
                .collect(Collectors.joining(","));
        String body = ")]}'\n[" + StandIns.quote(q) + ",[" + list + "],{\"k\":1,\"q\":" + StandIns.quote(q) + "}]";
        StandIns.send(exchange, 200, "text/plain", body);
    }

    private List<String> matches(String q) {
        if (q.isEmpty()) return List.of();
        String prefix = q.toLowerCase(Locale.ROOT);
        return words.stream().filter(w -> w.toLowerCase(Locale.ROOT).startsWith(prefix)).limit(10).collect(Collectors.toList());
    }
}

// Stand-in for the video-info service (/cleantube/api) and YouTube's thumbnail host (/vi/<id>/maxresdefault.jpg),
// both answering from stubs/catalogue.txt; used by tests and by the README's start, not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Serves, from a pipe-separated catalogue file, JSON title and channel for a watch URL and a JPEG
 * per known id, with 404 otherwise.
 */
final class Videos {
    record Video(String id, String title, String channel, double seconds) { }

    private final Map<String, Video> catalogue = new HashMap<>();

    /** Reads lines of the form id|title|channel|durationSeconds. */
    Videos(Path file) throws IOException {
        for (String line : Files.readAllLines(file)) {
            String[] f = line.split("\\|");
            if (f.length == 4) catalogue.put(f[0], new Video(f[0], f[1], f[2], Double.parseDouble(f[3])));
        }
    }

    double duration(String id) {
        Video video = catalogue.get(id);
        return video == null ? 0 : video.seconds();
    }

    void register(HttpServer server) {
        server.createContext("/cleantube/api", this::info);
        server.createContext("/vi/", this::thumbnail);
    }

    /** The query is v=https://www.youtube.com/watch?v=ID, with the inner URL not encoded. */
    private void info(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        String watchUrl = raw == null || !raw.contains("v=") ? "" : raw.substring(raw.indexOf("v=") + 2);
        String watchQuery = watchUrl.substring(watchUrl.indexOf('?') + 1);
        Video video = catalogue.get(StandIns.params(watchQuery).get("v"));
        if (video == null) {
            StandIns.send(exchange, 404, "application/json", "{\"error\":\"unknown video\"}");
            return;
        }
        String json = "{\"title\":" + StandIns.quote(video.title()) + ",\"channel\":" + StandIns.quote(video.channel()) + "}";
        StandIns.send(exchange, 200, "application/json", json);
    }

    private void thumbnail(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");  // "", "vi", id, file
        boolean known = parts.length == 4 && parts[3].equals("maxresdefault.jpg") && catalogue.containsKey(parts[2]);
        if (!known) {
            StandIns.send(exchange, 404, "text/plain", "Not found");
            return;
        }
        // Unlike YouTube, which serves a real picture, this stub returns a flat 160x90 fill whose
        // colour comes from the id's hash.
        StandIns.send(exchange, 200, "image/jpeg", jpeg(new Color(parts[2].hashCode() & 0xffffff)));
    }

    private static byte[] jpeg(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}

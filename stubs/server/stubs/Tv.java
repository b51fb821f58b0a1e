// Stand-in for the TV on the local network: its player state and the lounge state streams it feeds;
// used by tests and by the README's start, not part of the app.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Tv {
    public final String friendlyName = "Living Room TV";
    public final String screenId = StandIns.hex(26);
    public final String code = StandIns.random("0123456789", 12);
    final String udn = UUID.randomUUID().toString();
    public volatile boolean launched;

    private final Videos videos;
    private final List<BlockingQueue<String>> streams = new CopyOnWriteArrayList<>();
    // Compared by identity, so that no chunk the TV sends can end a stream.
    private static final String END = new String("end of stream");
    private String videoId = "";
    private String state = "-1";
    private String autoplay = "DISABLED";
    private double volume = 100;
    private double duration;
    private double position;   // seconds played at time `since`
    private long since = System.nanoTime();
    private long nextEventId;

    Tv(Videos videos, int noopSeconds) {
        this.videos = videos;
        Executors.newSingleThreadScheduledExecutor(StandIns::daemon)
                .scheduleAtFixedRate(this::sendNoop, noopSeconds, noopSeconds, TimeUnit.SECONDS);
    }

    public synchronized String videoId() { return videoId; }
    public synchronized String state() { return state; }
    public synchronized double duration() { return duration; }
    public synchronized double volume() { return volume; }
    public synchronized String autoplay() { return autoplay; }

    public synchronized double currentTime() {
        double time = position;
        if (state.equals("1")) time += (System.nanoTime() - since) / 1e9;
        // Time stops growing at the duration, yet the state stays playing ("1"). A real YouTube
        // player turns to ended ("0") there, which this stub reports only after a terminate bind.
        return duration > 0 ? Math.min(time, duration) : time;
    }

    public synchronized void sendNoop() {
        push("[\"noop\"]");
    }

    synchronized void play(String id, double from) {
        videoId = id;
        duration = videos.duration(id);
        // This goes straight to playing, without the buffering ("3") reports a real player sends
        // while loading.
        state = "1";
        moveTo(from);
        push(stateEvent());
    }

    synchronized void setState(String newState) {
        moveTo(currentTime());
        state = newState;
        push(stateEvent());
    }

    synchronized void seekTo(double time) {
        moveTo(time);
        push(stateEvent());
    }

    synchronized void setVolume(double newVolume) {
        volume = newVolume;
        push(volumeEvent());
    }

    synchronized void setAutoplay(String mode) {
        autoplay = mode;
        push(autoplayEvent());
    }

    /** Ends every open state stream normally, as the lounge server ends a long poll after a while. */
    public void endStreams() {
        for (BlockingQueue<String> queue : streams) queue.add(END);
    }

    /** Feeds one state stream until the client goes away or the stream is ended. */
    void stream(OutputStream out) {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        synchronized (this) {
            queue.add(chunk(stateEvent(), volumeEvent(), autoplayEvent()));
            streams.add(queue);
        }
        try (out) {
            for (String chunk = queue.take(); chunk != END; chunk = queue.take()) {
                out.write(chunk.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException gone) {
            // the client went away
        } finally {
            streams.remove(queue);
        }
    }

    private void moveTo(double time) {
        position = time;
        since = System.nanoTime();
    }

    private void push(String... events) {
        String chunk = chunk(events);
        for (BlockingQueue<String> queue : streams) queue.add(chunk);
    }

    /** Length line, then "[[id,event]", ",[id,event]"..., then "]". */
    private String chunk(String... events) {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < events.length; i++) {
            lines.append(i == 0 ? "[[" : ",[").append(nextEventId++).append(',').append(events[i]).append("]\n");
        }
        lines.append("]\n");
        return lines.length() + "\n" + lines;
    }

    private String stateEvent() {
        // loadedTime is always "0" here, whereas a real player reports how much of the video has
        // loaded.
        return "[\"onStateChange\",{\"currentTime\":\"" + seconds(currentTime()) + "\",\"duration\":\""
                + seconds(duration) + "\",\"state\":\"" + state + "\",\"loadedTime\":\"0\"}]";
    }

    private String volumeEvent() {
        // muted is always "false", since nothing in this stub mutes the TV.
        return "[\"onVolumeChanged\",{\"volume\":\"" + Math.round(volume) + "\",\"muted\":\"false\"}]";
    }

    private String autoplayEvent() {
        return "[\"onAutoplayModeChanged\",{\"autoplayMode\":" + StandIns.quote(autoplay) + "}]";
    }

    private static String seconds(double value) {
        return String.valueOf(Math.round(value * 1000) / 1000.0);
    }
}

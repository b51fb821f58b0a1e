/*
 * Holds process-wide flags and strings in static fields with plain getters and setters, so every
 * caller reads the last value written. Active starts true, enabled false, videoId empty and
 * lastError null.
 */
package app.cast;

public abstract class GlobalSettings {
    private static boolean active = true;
    private static boolean enabled;
    private static String lastError;
    private static String videoId = "";

    public static final boolean getActive() {
        return active;
    }

    public static final boolean getEnabled() {
        return enabled;
    }

    public static final String getVideoId() {
        return videoId;
    }

    public static final void setActive(boolean value) {
        active = value;
    }

    public static final void setEnabled(boolean value) {
        enabled = value;
    }

    public static final void setLastError(String value) {
        lastError = value;
    }

    public static final void setVideoId(String value) {
        videoId = value;
    }
}

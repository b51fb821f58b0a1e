/*
 * Keeps five session strings in static fields, each starting empty and replaced whole by its
 * setter, so every caller in the process reads the last value written. No setter checks its input,
 * so a null can be stored and later returned by the matching getter.
 */
package app.cast;

public abstract class SessionState {
    private static String loungeToken = "";
    private static String deviceId = "";
    private static String sid = "";
    private static String gsessionId = "";
    private static String appUrl = "";

    public static final String getLoungeToken() {
        return loungeToken;
    }

    public static final String getDeviceId() {
        return deviceId;
    }

    public static final String getSid() {
        return sid;
    }

    public static final String getGsessionId() {
        return gsessionId;
    }

    public static final String getAppUrl() {
        return appUrl;
    }

    public static final void setLoungeToken(String value) {
        loungeToken = value;
    }

    public static final void setDeviceId(String value) {
        deviceId = value;
    }

    public static final void setSid(String value) {
        sid = value;
    }

    public static final void setGsessionId(String value) {
        gsessionId = value;
    }

    public static final void setAppUrl(String value) {
        appUrl = value;
    }
}

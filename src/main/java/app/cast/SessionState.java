package app.cast;

/**
 * Process-wide static strings with no synchronization; setters store any value as given, null
 * included, so a getter can return null afterwards.
 */
public abstract class SessionState {
    private static String appVersion = "";
    private static String deviceId = "";
    private static String locale = "";
    private static String refreshToken = "";
    private static String token = "";

    public static final String getAppVersion() {
        return appVersion;
    }

    public static final String getDeviceId() {
        return deviceId;
    }

    public static final String getLocale() {
        return locale;
    }

    public static final String getRefreshToken() {
        return refreshToken;
    }

    public static final String getToken() {
        return token;
    }

    public static final void setAppVersion(String value) {
        appVersion = value;
    }

    public static final void setDeviceId(String value) {
        deviceId = value;
    }

    public static final void setLocale(String value) {
        locale = value;
    }

    public static final void setRefreshToken(String value) {
        refreshToken = value;
    }

    public static final void setToken(String value) {
        token = value;
    }
}

/*
 * Exposes two static lists of device names and device URLs, both initially empty, which callers
 * fill and read directly.
 */
package app.cast;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemQueues {
    private static final List deviceNames = new ArrayList();
    private static final List deviceUrls = new ArrayList();

    public static final List getDeviceNames() {
        return deviceNames;
    }

    public static final List getDeviceUrls() {
        return deviceUrls;
    }
}

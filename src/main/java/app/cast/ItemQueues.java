package app.cast;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemQueues {
    /**
     * The getters return these shared lists themselves, so callers change the same ArrayList,
     * which is not thread-safe.
     */
    private static final List pendingItems = new ArrayList();
    private static final List recentItems = new ArrayList();

    public static final List getPendingItems() {
        return pendingItems;
    }

    public static final List getRecentItems() {
        return recentItems;
    }
}

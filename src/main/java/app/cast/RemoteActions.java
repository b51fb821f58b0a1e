/*
 * Builds a RemoteAction from an icon, a title, a content description and the PendingIntent that is
 * sent when the action is chosen.
 */
package app.cast;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

public abstract class RemoteActions {
    public static final RemoteAction createRemoteAction(Icon icon, CharSequence title, CharSequence contentDescription, PendingIntent pendingIntent) {
        return new RemoteAction(icon, title, contentDescription, pendingIntent);
    }
}

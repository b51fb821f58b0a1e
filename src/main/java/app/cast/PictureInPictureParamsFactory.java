/*
 * Returns a new, empty PictureInPictureParams.Builder for the caller to configure.
 */
package app.cast;

import android.app.PictureInPictureParams;

public abstract class PictureInPictureParamsFactory {
    public static final PictureInPictureParams.Builder createBuilder() {
        return new PictureInPictureParams.Builder();
    }
}

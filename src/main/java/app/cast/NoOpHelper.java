/*
 * Offers a static method that does nothing when called.
 */
package app.cast;

public abstract class NoOpHelper {
    public static final void doNothing() {
    }
}

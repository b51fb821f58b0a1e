/*
 * Resolves a host name to a list of addresses. SYSTEM is a ready instance that asks the platform
 * resolver through InetAddress.getAllByName.
 */
package app.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import kotlin.collections.ArraysKt;

public interface Dns {
    Companion COMPANION = Companion.INSTANCE;
    Dns SYSTEM = new Companion.SystemDns();

    List lookup(String hostname);

    public static final class Companion {
        public static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        private static final class SystemDns implements Dns {
            @Override
            public List lookup(String hostname) {
                try {
                    try {
                        InetAddress[] allByName = InetAddress.getAllByName(hostname);
                        return ArraysKt.toList(allByName);
                    } catch (NullPointerException e) {
                        UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of " + hostname);
                        unknownHostException.initCause(e);
                        throw unknownHostException;
                    }
                } catch (Throwable thrown) {
                    // lookup declares no checked exceptions, so they are rethrown unchecked
                    throw sneakyThrow(thrown);
                }
            }

            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at runtime, so the original exception, checked or not,
                // leaves unwrapped, and the declared return value is never produced.
                throw (T) thrown;
            }
        }
    }
}

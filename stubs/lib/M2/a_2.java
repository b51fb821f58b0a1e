/*
 * Stand-in for the discovery library's listener (see c_2): made from two Kotlin functions, one
 * for each device that answers a search and one for a search that ends with no answer.
 */
package M2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class a_2 {
    private final Function1<? super d_2, Unit> onDevice;
    private final Function1<? super d_2, Unit> onNone;

    private a_2(Function1<? super d_2, Unit> onDevice, Function1<? super d_2, Unit> onNone) {
        this.onDevice = onDevice;
        this.onNone = onNone;
    }

    public static a_2 a(Function1<? super d_2, Unit> onDevice, Function1<? super d_2, Unit> onNone) {
        return new a_2(onDevice, onNone);
    }

    void found(d_2 device) {
        onDevice.invoke(device);
    }

    void none() {
        onNone.invoke(new d_2("", ""));
    }
}

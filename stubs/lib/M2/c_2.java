/*
 * Stand-in for an obfuscated device-discovery library that can't be had: the members that
 * CastDevicesSheet calls, doing real SSDP discovery. c_2.b() gives the discovery manager.
 */
package M2;

public final class c_2 {
    private c_2() {
    }

    public static b_2 b() {
        return new b_2();
    }
}

/*
 * Stand-in for the discovery library's device (see c_2): the friendly name from its description,
 * and the URL of that description (the LOCATION of its SSDP answer).
 */
package M2;

public final class d_2 {
    private final String friendlyName;
    private final String location;

    d_2(String friendlyName, String location) {
        this.friendlyName = friendlyName;
        this.location = location;
    }

    public String i() {
        return friendlyName;
    }

    public String a() {
        return location;
    }
}

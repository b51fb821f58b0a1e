// Stand-in for the TV's SSDP responder: answers DIAL M-SEARCH requests with the stand-in DIAL server's
// location; used by tests and by the README's start, not part of the app.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;

final class Ssdp {
    private static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";

    private final Tv tv;
    private final Dial dial;

    Ssdp(Tv tv, Dial dial) {
        this.tv = tv;
        this.dial = dial;
    }

    void start() throws IOException {
        InetAddress address = InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250"));
        int port = Integer.getInteger("ssdp.port", 1900);
        DatagramSocket socket;
        if (address.isMulticastAddress()) {
            MulticastSocket multicast = new MulticastSocket(port);
            multicast.joinGroup(new InetSocketAddress(address, port), null);
            socket = multicast;
        } else {
            socket = new DatagramSocket(new InetSocketAddress(address, port));
        }
        StandIns.daemon(() -> serve(socket)).start();
    }

    /**
     * Only searches get answers. This stub never multicasts the NOTIFY ssdp:alive announcements
     * that a UPnP device sends on its own.
     */
    private void serve(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8);
                // This is answered at once, whatever MX or MAN say. A UPnP device first waits a
                // random time of up to MX seconds, and it ignores a search without MAN:
                // "ssdp:discover".
                if (wanted(text)) reply(socket, request);
            } catch (IOException e) {
                return;
            }
        }
    }

    private static boolean wanted(String text) {
        if (!text.startsWith("M-SEARCH")) return false;
        for (String line : text.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")) {
                String st = line.substring(colon + 1).trim();
                return st.equals(DIAL) || st.equals("ssdp:all");
            }
        }
        return false;
    }

    private void reply(DatagramSocket socket, DatagramPacket request) throws IOException {
        String text = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                + "LOCATION: " + dial.location() + "/dd.xml\r\n"
                + "SERVER: Linux/4.9 UPnP/1.0 StandInTv/1.0\r\n"
                + "ST: " + DIAL + "\r\n"
                + "USN: uuid:" + tv.udn + "::" + DIAL + "\r\n\r\n";
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(bytes, bytes.length, request.getSocketAddress()));
    }
}

/*
 * Stand-in for the discovery library's manager (see c_2): SSDP M-SEARCH to the address and port
 * in the system properties ssdp.address and ssdp.port (the SSDP multicast group by default).
 */
package M2;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class b_2 {
    private static final int WAIT_SECONDS = 3;
    private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)");
    private static final Pattern FRIENDLY_NAME = Pattern.compile("<friendlyName>([^<]*)</friendlyName>");

    private a_2 listener;
    private DatagramSocket socket;
    private volatile boolean answered;

    b_2() {
    }

    public void b(a_2 listener) {
        this.listener = listener;
    }

    /** Opens the socket that searches go out from and answers come back to. */
    public void a() {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reports each answer until the search closes the socket. */
    public void start() {
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[2048];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    Matcher location = LOCATION.matcher(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                    if (location.find()) {
                        answered = true;
                        report(location.group(1));
                    }
                }
            } catch (IOException closed) {
                // the search is over
            }
        });
        receiver.setDaemon(true);
        receiver.start();
    }

    /** Sends an M-SEARCH for searchTarget; a search with no answer ends in the listener's onNone. */
    public void c(String searchTarget) {
        Thread search = new Thread(() -> {
            try {
                InetAddress address = InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250"));
                int port = Integer.getInteger("ssdp.port", 1900);
                byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address.getHostAddress() + ":" + port
                        + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + WAIT_SECONDS + "\r\nST: " + searchTarget + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                // Sent twice, as SSDP asks, since a datagram may be lost.
                for (int i = 0; i < 2; i++) {
                    socket.send(new DatagramPacket(request, request.length, address, port));
                }
                Thread.sleep(WAIT_SECONDS * 1000L);
            } catch (IOException | InterruptedException e) {
                // no search went out: the same as no answer
            }
            socket.close();
            if (!answered) {
                listener.none();
            }
        });
        search.setDaemon(true);
        search.start();
    }

    private void report(String location) {
        try (InputStream in = new URL(location).openStream()) {
            Matcher name = FRIENDLY_NAME.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            listener.found(new d_2(name.find() ? name.group(1) : location, location));
        } catch (IOException e) {
            // a device whose description can't be read isn't listed
        }
    }
}

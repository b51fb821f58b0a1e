// Stand-in for the TV's DIAL server (device description and the YouTube app resource) on the loopback
// address; used by tests and by the README's start, not part of the app. Plain sockets rather than
// HttpServer, which would rewrite the header name Application-URL as Application-url.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class Dial {
    private final Tv tv;
    private ServerSocket server;

    Dial(Tv tv) {
        this.tv = tv;
    }

    void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        StandIns.daemon(this::serve).start();
    }

    /** http://<loopback>:<port> */
    String location() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    private void serve() {
        while (true) {
            try {
                Socket socket = server.accept();
                StandIns.daemon(() -> answer(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] request = in.readLine().split(" ");
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers and the (empty) launch body are not needed
            }
            String reply;
            if (request[1].equals("/dd.xml")) {
                reply = reply("200 OK", "Application-URL: " + location() + "/apps/\r\n", description());
            } else if (request[1].equals("/apps/YouTube") && request[0].equals("POST")) {
                // The launch takes effect without the request body being read. A DIAL server
                // passes that body to the app as its launch parameters, which this stub drops.
                tv.launched = true;
                reply = reply("201 Created", "Location: " + location() + "/apps/YouTube/run\r\n", "");
            } else if (request[1].equals("/apps/YouTube")) {
                reply = reply("200 OK", "", app());
            } else {
                reply = reply("404 Not Found", "", "");
            }
            socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no request line
        }
    }

    private static String reply(String status, String headers, String xml) {
        return "HTTP/1.1 " + status + "\r\n" + headers + "Content-Type: text/xml\r\nConnection: close\r\nContent-Length: "
                + xml.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + xml;
    }

    private String description() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"
                + "<friendlyName>" + tv.friendlyName + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>StandInTv</modelName>"
                + "<UDN>uuid:" + tv.udn + "</UDN></device></root>";
    }

    private String app() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"1.7\">"
                + "<name>YouTube</name><options allowStop=\"false\"/>"
                + "<state>" + (tv.launched ? "running" : "stopped") + "</state>"
                + "<additionalData><screenId>" + tv.screenId + "</screenId></additionalData></service>";
    }
}

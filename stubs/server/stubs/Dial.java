// Stand-in for the TV's DIAL server (device description and the YouTube app resource) on the loopback
// address; used by tests and by the README's start, not part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

final class Dial {
    private final Tv tv;
    private HttpServer server;

    Dial(Tv tv) {
        this.tv = tv;
    }

    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(StandIns.daemonPool());
        server.createContext("/dd.xml", this::description);
        server.createContext("/apps/YouTube", this::youTube);
        StandIns.onDaemonThread(server::start);
    }

    /** http://<loopback>:<port> */
    String location() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void description(HttpExchange exchange) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"
                + "<friendlyName>" + tv.friendlyName + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>StandInTv</modelName>"
                + "<UDN>uuid:" + tv.udn + "</UDN></device></root>";
        exchange.getResponseHeaders().set("Application-URL", location() + "/apps/");
        StandIns.send(exchange, 200, "text/xml", xml);
    }

    private void youTube(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            tv.launched = true;
            exchange.getResponseHeaders().set("Location", location() + "/apps/YouTube/run");
            StandIns.send(exchange, 201, "text/plain", "");
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"1.7\">"
                + "<name>YouTube</name><options allowStop=\"false\"/>"
                + "<state>" + (tv.launched ? "running" : "stopped") + "</state>"
                + "<additionalData><screenId>" + tv.screenId + "</screenId></additionalData></service>";
        StandIns.send(exchange, 200, "text/xml", xml);
    }
}

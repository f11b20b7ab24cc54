package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in route, not the app's code: the setting that points the app's https URLs at StubServer.
 * Every https://host/path is opened as http://127.0.0.1:port/host/path, so the stand-in can tell
 * the services apart by host. Called by the tests and the README's start, never by src/main.
 */
public final class HttpsRoute {

    private static final String PORT_PROPERTY = "stubs.https.port";

    private HttpsRoute() {
    }

    /** Sends https to the stand-in at this port. The JVM takes one factory, so later calls only move the port. */
    public static synchronized void to(int port) {
        if (System.getProperty(PORT_PROPERTY) == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    int stubPort = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                    return new URL("http", "127.0.0.1", stubPort, "/" + url.getHost() + url.getFile()).openConnection();
                }
            } : null);
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
    }
}

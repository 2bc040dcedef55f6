/*
 * Runs a JDK HttpServer on a free loopback port that records each request and answers every path
 * with the current status and reply, which tests change between calls. Once per JVM it also
 * installs a stream handler that sends every https URL to whichever instance started last. The
 * handler finds that instance by reading its port from a system property.
 */
package sy.madrasa.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A web server on this machine that plays the school directory and the trip endpoint: every https
 * address the app opens during the tests reaches it, so no test leaves the machine.
 */
final class LocalServer implements AutoCloseable {
  /** Each request as "METHOD path", then its Authorization header, then its body. */
  final List<String[]> requests = new CopyOnWriteArrayList<>();
  /**
   * These fields are volatile because the server's handler thread reads them while the test thread
   * sets them.
   */
  volatile int status = 200;
  volatile String reply = "";
  private final HttpServer server;

  LocalServer() throws IOException {
    // Port 0 lets the system pick a free port, which is read back below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      requests.add(new String[] {exchange.getRequestMethod() + " " + exchange.getRequestURI(),
          exchange.getRequestHeaders().getFirst("Authorization"), body});
      byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
      // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of
      // unknown length.
      exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
    });
    server.start();
    // The JVM takes one stream handler factory for good, so it reads the current port each time.
    System.setProperty("local.server.port", String.valueOf(server.getAddress().getPort()));
    if (System.getProperty("local.server.installed") == null) {
      System.setProperty("local.server.installed", "yes");
      // Returning null for other protocols leaves them to the JVM's default handlers.
      // url.getFile() carries the path and query over to the local address.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) throws IOException {
          return new URL("http", "127.0.0.1", Integer.getInteger("local.server.port"), url.getFile())
              .openConnection();
        }
      });
    }
  }

  @Override public void close() {
    server.stop(0);
  }
}

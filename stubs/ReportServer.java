// Stand-in for the report server that ResourceProxy forwards to; not the real one.
// Run with the JDK alone: java stubs/ReportServer.java [port]   (default port 8081)
// Every request, whatever its method, gets 200 and a body that tells what arrived:
// the method, the path and the query, e.g. "POST /report/a.html?x=1".

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Report server stand-in listening on http://localhost:" + port + "/");
    }
}

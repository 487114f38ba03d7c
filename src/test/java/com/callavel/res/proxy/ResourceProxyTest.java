/*
 * Exercises the proxy servlet end to end. A loopback HttpServer on a free port records each
 * request as "METHOD URI" and echoes that back. An embedded Jetty runs the project's web.xml from
 * a temporary base whose WEB-INF/proxy.xml maps report-server to that upstream. The upstream must
 * start first, because its port is only known then. Each test calls /proxy and checks the status,
 * the body and the shared received list.
 */
package com.callavel.res.proxy;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the servlet as web.xml declares it, in an embedded Jetty, against an upstream on loopback.
 */
public class ResourceProxyTest {

    private static final String NL = System.lineSeparator();
    /**
     * The upstream handler adds from the server's own thread while tests read from theirs, hence
     * the copy-on-write list.
     */
    private static final List<String> received = new CopyOnWriteArrayList<String>();
    private static HttpServer upstream;
    private static Server jetty;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the config is built.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            String got = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            received.add(got);
            byte[] body = got.getBytes(StandardCharsets.UTF_8);
            // Paths ending in /missing get 404 so a test can provoke an upstream failure.
            exchange.sendResponseHeaders(got.endsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();

        File base = Files.createTempDirectory("res-proxy").toFile();
        File webInf = new File(base, "WEB-INF");
        webInf.mkdir();
        // The element name is the key that proxyServer=report-server selects in the requests.
        String config = "<root><report-server>http://127.0.0.1:" + upstream.getAddress().getPort()
                + "/</report-server></root>";
        Files.write(new File(webInf, "proxy.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));

        // Port 0 again, so call reads the real port from the first connector after start.
        jetty = new Server(0);
        WebAppContext webapp = new WebAppContext(base.getPath(), "/");
        // A relative path, resolved against the working directory, so the tests must run from the
        // project root.
        webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        jetty.setHandler(webapp);
        jetty.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        jetty.stop();
        upstream.stop(0);
    }

    @Before
    public void clear() {
        // Cleared before each test so assertions on received see only that test's requests.
        received.clear();
    }

    /**
     * Returns the status, a space and, for 200, the body; a null query leaves out the "?", and a
     * form body, if given, makes it a POST.
     */
    private static String call(String query, String form) throws IOException {
        int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/proxy" + (query == null ? "" : "?" + query))
                .openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // For an error status, getInputStream throws, so the body is read only on 200 and a 400
        // yields "400 " with nothing after the space.
        if (status == 200) {
            try (InputStream in = connection.getInputStream()) {
                for (int b; (b = in.read()) >= 0;) {
                    body.write(b);
                }
            }
        }
        return status + " " + body.toString("UTF-8");
    }

    @Test
    public void getIsForwardedAsPostAndItsBodyReturned() throws IOException {
        // The upstream is expected to see a POST of /report/a.html?x=1, with proxyServer and
        // realURL dropped, x=1 kept and a line separator appended.
        assertEquals("200 POST /report/a.html?x=1" + NL, call("proxyServer=report-server&realURL=/report/a.html&x=1", null));
    }

    @Test
    public void postTakesProxyServerFromTheFormBody() throws IOException {
        assertEquals("200 POST /report/c" + NL, call("realURL=/report/c", "proxyServer=report-server"));
    }

    @Test
    public void missingQueryUnknownServerAndForeignAuthorityAreRefused() throws IOException {
        assertEquals("400 ", call(null, "proxyServer=report-server"));
        assertEquals("400 ", call("", null));
        assertEquals("400 ", call("proxyServer=other&realURL=/report/a", null));
        // A realURL starting with "@" could move the authority to another host, so it must be
        // refused before anything is forwarded.
        assertEquals("400 ", call("proxyServer=report-server&realURL=@localhost:1/x", null));
        assertEquals(0, received.size());
    }

    @Test
    public void upstreamFailureGivesAnEmptyLine() throws IOException {
        // Even though the upstream answered 404, the proxy is expected to reply 200 with only a
        // line separator, after forwarding once as a POST.
        assertEquals("200 " + NL, call("proxyServer=report-server&realURL=/missing", null));
        assertEquals("[POST /missing]", received.toString());
    }
}

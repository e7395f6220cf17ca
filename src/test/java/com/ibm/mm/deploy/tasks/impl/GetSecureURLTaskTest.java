/*
 * Runs the Ant build in example/build.xml against a local HTTP server that answers POST as a login
 * and any other method as a page fetch. The tests check that the build sends the session cookie
 * back, prints the page, and fails with a BuildException on an error status, on an error code in
 * the body, or when the server is unreachable. The fields set what the handler replies with and
 * record the Cookie header it last received.
 */
package com.ibm.mm.deploy.tasks.impl;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import org.apache.tools.ant.*;
import org.junit.*;

public class GetSecureURLTaskTest {

    private HttpServer server;
    /**
     * The handler overwrites cookie on every request, so after a build it holds the header from
     * the last one; body is sent for logins and page fetches alike.
     */
    private String url, cookie, body = "page";
    private int loginStatus = 302, getStatus = 200;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean login = exchange.getRequestMethod().equals("POST");
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // Using body.length() as the byte count only holds because every body used here is
            // ASCII.
            exchange.sendResponseHeaders(login ? loginStatus : getStatus, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void runBuild() {
        Project project = new Project();
        project.init();
        project.setUserProperty("url", url);
        project.setUserProperty("wasuser", "admin");
        project.setUserProperty("waspassword", "secret");
        // This relative path resolves against the working directory, so the tests must run from
        // the project root.
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        project.executeTarget(project.getDefaultTarget());
    }

    @Test
    public void logsInThenPrintsThePageWithTheSessionCookie() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        runBuild();
        System.setOut(out);
        assertTrue(cookie, cookie.contains("JSESSIONID=s1"));
        assertEquals("page", printed.toString().trim());
    }

    @Test
    public void failsOnErrorStatusOrErrorCodeInBody() {
        // Each case resets the field it changed before the next one, so the body marker and the
        // final GET status of 500 each cause a failure on their own.
        loginStatus = 500;
        assertThrows(BuildException.class, this::runBuild);
        loginStatus = 401;
        assertThrows(BuildException.class, this::runBuild);
        loginStatus = 302;
        body = "BMWFA0023E";
        assertThrows(BuildException.class, this::runBuild);
        body = "page";
        getStatus = 500;
        assertThrows(BuildException.class, this::runBuild);
    }

    @Test
    public void failsWhenTheServerCannotBeReached() {
        // The server is stopped before the build runs, so the connection is refused.
        server.stop(0);
        BuildException e = assertThrows(BuildException.class, this::runBuild);
        assertTrue(e.getMessage(), e.getMessage().contains("Connection to " + url + " failed"));
    }
}

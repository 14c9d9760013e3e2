/*
 * Runs lib/p3-login.pl with perl against a local HTTP service that answers as the authentication
 * endpoint. A correct password must save the service's reply as the token file under HOME. A
 * rejected password must exit with 1 and leave no file. Each test gets a fresh server on a free
 * port and a fresh temporary HOME.
 */
package ufpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class P3LoginTest {
    private HttpServer server;

    @TempDir
    Path home;

    @BeforeEach
    void startAuthService() throws Exception {
        // Port 0 lets the system pick a free port, which login reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/authenticate", exchange -> {
            // The whole body is URL-decoded before the substring checks, so field order and extra
            // fields do not matter.
            String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            boolean known = form.contains("username=alice") && form.contains("password=s3cret");
            byte[] body = (known ? "un=alice|tokenid=42|sig=abc" : "bad credentials").getBytes(StandardCharsets.UTF_8);
            // Anything but the expected user and password gets a 401 with a plain body.
            exchange.sendResponseHeaders(known ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterEach
    void stopAuthService() {
        server.stop(0);
    }

    private int login(String password) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("perl", "lib/p3-login.pl", "alice").redirectErrorStream(true);
        // HOME points at the temporary directory so the token file can be looked for there, and
        // P3_AUTH_URL carries this server's port.
        builder.environment().put("HOME", home.toString());
        builder.environment().put("P3_AUTH_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/authenticate");
        Process process = builder.start();
        // The password is written as one line and stdin is then closed, so any further read by the
        // script sees end of input.
        try (OutputStream in = process.getOutputStream()) {
            in.write((password + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Output is drained before waiting so the script cannot block on a full pipe; exitValue
        // throws if the process is still running after 30 seconds.
        process.getInputStream().readAllBytes();
        process.waitFor(30, TimeUnit.SECONDS);
        return process.exitValue();
    }

    @Test
    void savesTheTokenTheServiceAnswers() throws Exception {
        assertEquals(0, login("s3cret"));
        assertEquals("un=alice|tokenid=42|sig=abc", Files.readString(home.resolve(".patric_token")));
    }

    @Test
    void wrongPasswordExitsWithoutToken() throws Exception {
        assertEquals(1, login("wrong"));
        assertFalse(Files.exists(home.resolve(".patric_token")));
    }
}

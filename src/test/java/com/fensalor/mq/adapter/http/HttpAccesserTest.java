/*
 * Drives the broker's HTTP interface with raw HttpURLConnection requests: put by form POST, and
 * get, ack and recover by query string, each with user and password parameters. Tests cover put, a
 * get without auto-ack acknowledged by message id, recovering an unacknowledged message, a get
 * that waits on an empty queue, a refused password and a realm file change taking effect. The HTTP
 * port is chosen and set as a system property before the broker starts, and cleared after it
 * stops. drain empties testQueue before each test by getting until the body is empty.
 */
package com.fensalor.mq.adapter.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensalor.server.J2EEServer;
import com.fensalor.test.TestBroker;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HttpAccesser in the launcher's servlet container (fensalor.http.port, mapped at /mq), used over
 * HTTP on loopback against a broker started in-process on a copy of home/.
 */
public class HttpAccesserTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Destination, user and password shared by most requests; ack and recover send only user and
     * password.
     */
    private static final String AUTH = "dest=testQueue&user=test&pwd=secret";
    private static int port;
    private static Path home;

    @BeforeClass
    public static void startBroker() throws Exception {
        port = TestBroker.freePort();
        // Set before TestBroker.start so the servlet container listens on the chosen free port.
        System.setProperty(J2EEServer.HTTP_PORT_PROPERTY, String.valueOf(port));
        home = TestBroker.copyHome(tmp, "home", "user.test=secret");
        TestBroker.start(home);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        System.clearProperty(J2EEServer.HTTP_PORT_PROPERTY);
        J2EEServer.stop();
    }

    @Before
    public void drain() throws Exception {
        // An empty body means no message, so the loop ends once the queue is empty.
        while (!body(get("opt=get&" + AUTH)).isEmpty())
            ;
    }

    private static HttpURLConnection get(String query) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/mq?" + query).openConnection();
    }

    /**
     * setDoOutput must come before getOutputStream; the response is read later through
     * getResponseCode or body.
     */
    private static HttpURLConnection post(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/mq").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        // For codes of 400 and above getInputStream throws, so the error stream is read instead;
        // that is how the refused put's message is checked.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test(timeout = 30000)
    public void putGetAck() throws Exception {
        HttpURLConnection put = post("opt=put&msg=hello&" + AUTH);
        assertEquals(200, put.getResponseCode());
        // autoAck=false leaves the message awaiting an ack, and its msgId header must equal the
        // one returned by the put.
        HttpURLConnection got = get("opt=get&autoAck=false&" + AUTH);
        assertEquals("hello", body(got));
        assertEquals(put.getHeaderField("msgId"), got.getHeaderField("msgId"));
        assertEquals(200, get("opt=ack&user=test&pwd=secret&msgId=" + got.getHeaderField("msgId")).getResponseCode());
        assertEquals("", body(get("opt=get&" + AUTH)));
    }

    @Test(timeout = 30000)
    public void getThenRecover() throws Exception {
        assertEquals(200, post("opt=put&msg=again&" + AUTH).getResponseCode());
        HttpURLConnection got = get("opt=get&autoAck=false&" + AUTH);
        assertEquals("again", body(got));
        // The unacknowledged message is not handed to a second get.
        assertEquals("", body(get("opt=get&" + AUTH)));
        assertEquals(200, get("opt=recover&user=test&pwd=secret&msgId=" + got.getHeaderField("msgId")).getResponseCode());
        // After recover the same message can be got again.
        assertEquals("again", body(get("opt=get&" + AUTH)));
    }

    @Test(timeout = 30000)
    public void getOnEmptyQueueWaits() throws Exception {
        long start = System.currentTimeMillis();
        HttpURLConnection got = get("opt=get&wait=500&" + AUTH);
        assertEquals(200, got.getResponseCode());
        assertEquals("", body(got));
        // At least 500 ms elapsed shows the server waited the full wait time before answering with
        // an empty body.
        assertTrue(System.currentTimeMillis() - start >= 500);
    }

    @Test(timeout = 30000)
    public void wrongPasswordIsRefused() throws Exception {
        HttpURLConnection put = post("opt=put&msg=no&dest=testQueue&user=test&pwd=wrong");
        assertEquals(400, put.getResponseCode());
        assertEquals("-605:Auth Failed:test", body(put));
    }

    @Test(timeout = 30000)
    public void changedPasswordTakesEffect() throws Exception {
        assertEquals(200, post("opt=put&msg=old&" + AUTH).getResponseCode());
        Path realm = home.resolve("config/realm.properties");
        Files.write(realm, "user.test=changed\n".getBytes());
        // The modification time is moved ahead of now so it differs from the file's previous
        // timestamp even if both writes fall in the same clock tick.
        realm.toFile().setLastModified(System.currentTimeMillis() + 2000);
        try {
            assertEquals(400, post("opt=put&msg=no&dest=testQueue&user=test&pwd=secret").getResponseCode());
            assertEquals(200, post("opt=put&msg=new&dest=testQueue&user=test&pwd=changed").getResponseCode());
        } finally {
            // Restored in finally so later tests can still authenticate with secret; the time set
            // here is further ahead than the one set above, so the two differ.
            Files.write(realm, "user.test=secret\n".getBytes());
            realm.toFile().setLastModified(System.currentTimeMillis() + 4000);
        }
    }
}

package id.lanviza.pro.a7meter.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import id.lanviza.pro.a7meter.MainActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Connection's calls reach a server on this machine through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                requests.add(body.put("url", exchange.getRequestURI().toString()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] answer = "{\"level\":\"3\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static String decoded(JSONObject body, String key) throws Exception {
        return new String(Base64.getMimeDecoder().decode(body.getString(key)), StandardCharsets.UTF_8);
    }

    private JSONObject next() throws InterruptedException {
        JSONObject body = requests.poll(10, TimeUnit.SECONDS);
        if (body == null) throw new AssertionError("no request reached the server");
        return body;
    }

    @Test
    public void getConfigurationPostsPackedFieldsAndReturnsTheAnswer() throws Exception {
        String answer = activity.getConfiguration(new String[]{"", "", "alice", "3", "1.0.2", "dev-1"});

        assertEquals("{\"level\":\"3\"}", answer);
        JSONObject body = next();
        assertEquals(Constant.URL_LOGIN, body.getString("url"));
        assertEquals("alice", decoded(body, "package"));
        assertEquals("3", decoded(body, "usid"));
        assertEquals("1.0.2", decoded(body, "paid"));
        assertEquals("dev-1", decoded(body, "devid"));
        assertEquals(Constant.GAME_CODE, body.getString("code"));
    }

    @Test
    public void getConfigurationGivesZeroWhenNoServerAnswers() throws Exception {
        server.stop(0);
        assertEquals("0", activity.getConfiguration(new String[]{"", "", "alice", "3", "1.0.2", "dev-1"}));
    }

    @Test
    public void registerCallsPostTheirActionAndFields() throws Exception {
        activity.RegisterDevice("tok-1");
        activity.RegisterDeviceType("android&tok-1");
        activity.RegisterDeviceLocation("ID&tok-1");
        activity.RegisterAPILocation("-6.2,106.8&tok-1");

        String[][] expected = {{"register", null, null}, {"devicetype", "devicetype", "android"},
                {"location", "location", "ID"}, {"gapi", "location", "-6.2,106.8"}};
        for (String[] call : expected) {
            JSONObject body = next();
            assertEquals(Constant.URL_REG_TOKEN, body.getString("url"));
            assertEquals(call[0], body.getString("action"));
            assertEquals("tok-1", body.getString("deviceid"));
            assertEquals(Constant.GAME_CODE, body.getString("code"));
            if (call[1] != null) assertEquals(call[2], body.getString(call[1]));
        }
    }
}

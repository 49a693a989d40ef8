/*
 * Builds a key pair once, with the JDK's keytool, for a server whose name is Constant.URL_HOST.
 * Before each test it starts that HTTPS server on a free loopback port, along with a proxy thread,
 * and then sets the JVM-wide proxy and trust-store properties. Only after that is MainActivity
 * built, and the tests call Connection's methods on it. The server records each request body,
 * together with the URL that was asked for, in a blocking queue; next() takes them in arrival
 * order. tearDown stops the server and the proxy and clears the properties so that they do not
 * leak into other tests.
 */
package id.lanviza.pro.a7meter.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import id.lanviza.pro.a7meter.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Connection's calls reach an HTTPS server on this machine through the JVM's proxy settings: the
 * proxy joins each CONNECT to the server, whose certificate for Constant.URL_HOST the JVM trusts.
 * The server's TLS is the JDK's, which fails beside Robolectric's Conscrypt provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConnectionTest {
    /**
     * One password opens the key store and its key. The same file serves as the client's trust
     * store.
     */
    private static final String PASSWORD = "changeit";
    private static Path keyStore;
    private static SSLContext tls;
    /**
     * The server's handler threads add bodies, and the test thread takes them. The blocking queue
     * hands them across and lets next() wait with a timeout.
     */
    private final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
    private HttpsServer server;
    private ServerSocket proxy;
    private MainActivity activity;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        keyStore = Files.createTempDirectory("backend").resolve("backend.p12");
        // The keytool of the running JDK is used. Both the CN and the SAN carry Constant.URL_HOST,
        // so hostname checks for that host pass. Its output is shown, so a failure can be seen.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "backend", "-dname", "CN=" + Constant.URL_HOST,
                "-ext", "SAN=dns:" + Constant.URL_HOST, "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD).inheritIO().start();
        // A non-zero exit code means no key store was written, and the class fails here.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        // The null trust managers and null random source take the defaults. The context only needs
        // to present the server's key.
        tls.init(keys.getKeyManagers(), null, null);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 takes the default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                // The client tunnels to Constant.URL_HOST, so the Host header still names it. The
                // header and the URI together rebuild the full URL that was asked for.
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String host = exchange.getRequestHeaders().getFirst("Host");
                requests.add(body.put("url", "https://" + host + exchange.getRequestURI()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The length sent in the headers must equal the number of bytes written afterwards.
            byte[] answer = "{\"level\":\"3\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // accept() blocks, so the tunnel loop runs on its own thread.
        new Thread(this::tunnel).start();
        // These are JVM-wide settings. They must be in place before the activity makes its first
        // HTTPS call.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        // The trust store is the same file that holds the server's key, so the server's
        // certificate is trusted.
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws IOException {
        // stop(0) does not wait for exchanges that are still running.
        server.stop(0);
        // Closing the proxy makes the blocked accept() throw, which ends the tunnel thread.
        proxy.close();
        // These properties are global to the JVM, so they are cleared for whatever runs next.
        for (String key : new String[]{"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"}) {
            System.clearProperty(key);
        }
    }

    /** Answers each CONNECT and then carries the bytes both ways between the caller and the server. */
    private void tunnel() {
        try {
            while (true) {
                // Each client connection gets its own socket to the server.
                Socket caller = proxy.accept();
                // The raw socket stream is read one byte at a time. That consumes nothing past the
                // end of the CONNECT header, so the TLS bytes that follow reach the server intact.
                InputStream in = caller.getInputStream();
                // The CONNECT request ends with an empty line: the last four bytes read are CR LF CR LF.
                for (int last = 0, c; (c = in.read()) != -1 && (last = last << 8 | c) != 0x0d0a0d0a; ) {
                }
                // After this reply, all traffic on the socket is the client's own TLS, passed
                // through unchanged.
                caller.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket backend = new Socket("127.0.0.1", server.getAddress().getPort());
                // Each direction is copied on its own thread, so both run at once and neither
                // blocks the accept loop.
                carry(in, backend.getOutputStream());
                carry(backend.getInputStream(), caller.getOutputStream());
            }
        } catch (IOException closed) {
            // the proxy was closed at tearDown
        }
    }

    private static void carry(InputStream in, OutputStream out) {
        new Thread(() -> {
            try {
                in.transferTo(out);
                // Closing the output passes end-of-stream on to the other side. Errors are ignored
                // because the sockets close when a test ends.
                out.close();
            } catch (IOException ignored) {
            }
        }).start();
    }

    private static String decoded(JSONObject body, String key) throws Exception {
        // Fields are sent as Base64 of their UTF-8 bytes. The MIME decoder also accepts line
        // breaks in the text.
        return new String(Base64.getMimeDecoder().decode(body.getString(key)), StandardCharsets.UTF_8);
    }

    private JSONObject next() throws InterruptedException {
        // A null after 10 seconds means no request arrived.
        JSONObject body = requests.poll(10, TimeUnit.SECONDS);
        if (body == null) throw new AssertionError("no request reached the server");
        return body;
    }

    @Test
    public void getConfigurationPostsPackedFieldsAndReturnsTheAnswer() throws Exception {
        // Array positions 2 to 5 become the package, usid, paid and devid fields. The first two
        // entries are not among the fields checked. The answer is returned as the server sent it.
        String answer = activity.getConfiguration(new String[]{"", "", "alice", "3", "1.0.2", "dev-1"});

        assertEquals("{\"level\":\"3\"}", answer);
        JSONObject body = next();
        assertEquals(Constant.URL_LOGIN, body.getString("url"));
        assertEquals("alice", decoded(body, "package"));
        assertEquals("3", decoded(body, "usid"));
        assertEquals("1.0.2", decoded(body, "paid"));
        assertEquals("dev-1", decoded(body, "devid"));
        // The code is sent as plain text, not Base64.
        assertEquals(Constant.GAME_CODE, body.getString("code"));
    }

    @Test
    public void getConfigurationGivesZeroWhenNoServerAnswers() throws Exception {
        // With both the server and the proxy closed, the call fails to connect and gives "0".
        server.stop(0);
        proxy.close();
        assertEquals("0", activity.getConfiguration(new String[]{"", "", "alice", "3", "1.0.2", "dev-1"}));
    }

    @Test
    public void registerCallsPostTheirActionAndFields() throws Exception {
        // Each argument is a value and a token joined by "&". For example, "android&tok-1" sends
        // devicetype=android and deviceid=tok-1, while RegisterDevice sends only the token.
        activity.RegisterDevice("tok-1");
        activity.RegisterDeviceType("android&tok-1");
        activity.RegisterDeviceLocation("ID&tok-1");
        activity.RegisterAPILocation("-6.2,106.8&tok-1");

        // The rows follow the order of the calls, giving the action, the extra field and its
        // value. Register has no extra field, so nothing more is checked for it.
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

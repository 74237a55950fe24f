// Stand-in for the business.mivarel.online API, not the real server: an HTTPS server on
// 127.0.0.1:443 that takes what the app posts, keeps it for the tests and the start command, and
// serves the files of a folder (caller photos). Built with the test sources.
package online.mivarel.business;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStub {
    /** Session token → the FCM registration it posted (token, platform, device). */
    final Map<String, JSONObject> fcmTokens = new ConcurrentHashMap<>();
    /** callId of each reject, in order. */
    final List<String> rejectedCalls = new CopyOnWriteArrayList<>();
    /** "kind:id" of each mark-read, in order. */
    final List<String> markedRead = new CopyOnWriteArrayList<>();

    private final List<String> sessions;
    private final File files;
    private final HttpsServer server;

    /** Starts the server: it accepts these session tokens and serves the files under files. */
    ApiStub(final File files, final String... sessions) throws Exception {
        this.files = files;
        this.sessions = Arrays.asList(sessions);
        final char[] password = "mivarel".toCharArray();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/mivarel.p12")) { keys.load(in, password); }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() { server.stop(0); }

    private void handle(final HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod())) {
            final File f = new File(files, path);
            reply(ex, f.isFile() ? 200 : 404, f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
            return;
        }
        final String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        final String session = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (!sessions.contains(session)) { reply(ex, 401, "{\"error\":\"unauthorized\"}"); return; }
        try {
            final JSONObject body = new JSONObject(
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (path) {
                case "/api/push/fcm-token":
                    if (body.optString("token").isEmpty()) break;
                    fcmTokens.put(session, body);
                    reply(ex, 200, "{\"ok\":true}");
                    return;
                case "/api/call/reject":
                    if (body.optString("callId").isEmpty()) break;
                    rejectedCalls.add(body.getString("callId"));
                    reply(ex, 200, "{\"rejected\":true}");
                    return;
                case "/api/mark-read":
                    final String kind = body.optString("kind");
                    if (!("conv".equals(kind) || "dm".equals(kind)) || !(body.opt("id") instanceof Number)) break;
                    markedRead.add(kind + ":" + body.get("id"));
                    reply(ex, 200, "{\"ok\":true}");
                    return;
                default:
                    reply(ex, 404, "{\"error\":\"not found\"}");
                    return;
            }
        } catch (JSONException ignored) { }
        reply(ex, 400, "{\"error\":\"bad request\"}");
    }

    private static void reply(final HttpExchange ex, final int code, final String json) throws IOException {
        reply(ex, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(final HttpExchange ex, final int code, final byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}

/*
 * Answers the room auth check over HTTPS on a loopback port the system picks, deciding only from
 * RoomServer's room directory and the tokens passed to accept. While it is open it replaces this
 * JVM's default HTTPS socket factory with one that trusts its own certificate and sets
 * rtc.auth.host to its address. close stops the server, restores the earlier factory and clears
 * the property.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the conference's REST auth host (rtc.qiniuapi.com): an HTTPS server on loopback
 * answering GET /v1/rooms/&lt;roomId&gt;/auth?user=&lt;userId&gt;&amp;token=&lt;token&gt; from its
 * input: 400 when the user or token is missing, 404 for a room the stand-in RoomServer does not
 * know, 401 for a token it was not told to accept for that room and user, else 200 with JSON
 * room_id and access_token. While it runs, RoomManager is pointed at it (system property
 * rtc.auth.host) and this JVM trusts its certificate (stubs/src/test/resources/standin/auth.p12).
 */
public final class AuthServer implements AutoCloseable {
    private static final char[] PASSWORD = "standin".toCharArray();
    private final HttpsServer server;
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final Set<String> accepted = ConcurrentHashMap.newKeySet();

    public AuthServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = AuthServer.class.getResourceAsStream("auth.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/rooms/", this::answer);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("rtc.auth.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    /** From now on the token lets that user into that room. */
    public void accept(String roomId, String userId, String token) {
        accepted.add(roomId + "\n" + userId + "\n" + token);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : null == raw ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String roomId = path.length == 5 && "auth".equals(path[4]) ? path[3] : null;
        String user = query.get("user");
        String token = query.get("token");
        int status;
        String body = "";
        if (null == roomId) {
            status = 404;
        } else if (null == user || user.isEmpty() || null == token || token.isEmpty()) {
            status = 400;
        } else if (!RoomServer.directory.containsKey(roomId)) {
            status = 404;
        } else if (!accepted.contains(roomId + "\n" + user + "\n" + token)) {
            status = 401;
        } else {
            status = 200;
            String access = Base64.getEncoder().encodeToString((roomId + ":" + user).getBytes(StandardCharsets.UTF_8));
            body = "{\"room_id\":\"" + roomId + "\",\"access_token\":\"" + access + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        System.clearProperty("rtc.auth.host");
    }
}

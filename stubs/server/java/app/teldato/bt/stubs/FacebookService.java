// Stand-in of Facebook's login and Graph API (they can't be reached from here): hands the LoginButton's
// request an access token for an account, and answers the SDK's Graph calls for that token on a loopback
// server. Graph's shadow below points the SDK's connections there (the SDK's own ones are in chunked
// streaming mode, in which the JVM's HttpURLConnection refuses a GET): @Config(shadows = FacebookService.Graph.class).
package app.teldato.bt.stubs;

import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class FacebookService {

    private static volatile int port;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    private FacebookService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::graph);
        server.start();
        port = server.getAddress().getPort();
    }

    public static FacebookService start() throws IOException {
        return new FacebookService();
    }

    public void stop() {
        server.stop(0);
    }

    /** The SDK's Graph connections, made to the loopback server. */
    @Implements(GraphRequest.class)
    public static class Graph {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            return (HttpURLConnection) new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
        }
    }

    /** What Facebook's login activity gives back to the LoginButton's request: a token for the e-mail's account. */
    @SuppressWarnings("unchecked")
    public Intent login(Intent request, String email) throws Exception {
        Parcelable loginRequest = request.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method permissions = loginRequest.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(),
                Integer.toHexString(email.hashCode()), (Collection<String>) permissions.invoke(loginRequest), null,
                AccessTokenSource.WEB_VIEW, null, null, null);
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", loginRequest.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) tokenResult.invoke(null, loginRequest, accessToken));
    }

    /** Graph API: /me for a token handed out here; anything else is refused as Graph refuses it. */
    private void graph(HttpExchange exchange) throws IOException {
        String token = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("access_token=")) token = URLDecoder.decode(pair.substring(13), "UTF-8");
        }
        String email = tokens.get(token);
        int status = 200;
        String body;
        try {
            if (email != null && exchange.getRequestURI().getPath().endsWith("/me")) {
                body = new JSONObject().put("id", Integer.toHexString(email.hashCode()))
                        .put("name", email.substring(0, email.indexOf('@'))).put("email", email).toString();
            } else {
                status = 400;
                body = new JSONObject().put("error", new JSONObject()
                        .put("message", email == null ? "Invalid OAuth access token." : "Unsupported get request.")
                        .put("type", email == null ? "OAuthException" : "GraphMethodException")
                        .put("code", email == null ? 190 : 100)).toString();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

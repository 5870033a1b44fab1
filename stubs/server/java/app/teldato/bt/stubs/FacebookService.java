// Stand-in of Facebook's login and Graph API (they can't be reached from here): hands the LoginButton's
// request an access token for an account, and answers the SDK's Graph /me calls for that token on a
// loopback HTTPS server (self-signed for 127.0.0.1; the SDK's domain points there while it runs).
package app.teldato.bt.stubs;

import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public final class FacebookService {

    /** E-mail of the account that each handed-out token belongs to. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    private FacebookService() throws Exception {
        char[] pass = "changeit".toCharArray();
        File store = File.createTempFile("graph", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "graph", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().skip(Long.MAX_VALUE);
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::graph);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // The SDK calls https://graph.<domain>/...: "graph.facebook" becomes the URL's user part
        FacebookSdk.setFacebookDomain("facebook@127.0.0.1:" + server.getAddress().getPort());
    }

    public static FacebookService start() throws Exception {
        return new FacebookService();
    }

    public void stop() {
        FacebookSdk.setFacebookDomain("facebook.com");
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        server.stop(0);
    }

    /** The result Facebook's login activity gives back to the LoginButton's request: a token for the e-mail's account. */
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
    private void graph(HttpExchange exchange) throws java.io.IOException {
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
        } catch (org.json.JSONException e) {
            throw new java.io.IOException(e);
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}

package app.teldato.bt;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;

/** Makes the app's GET calls to the back end and hands back the answer as text. */
public class HttpManager {

    /** Returns the body of the answer, or "" when the call fails. */
    public String makeHttpRequest(String url) {
        HttpURLConnection connection = null;
        try {
            // A test or a local back end takes the place of the URL's scheme, host and port.
            String server = System.getProperty("teldato.server");
            if (server != null && !server.equals(""))
                url = url.replaceFirst("^[A-Za-z]+://[^/?#]*", Matcher.quoteReplacement(server.replaceAll("/+$", "")));

            connection = (HttpURLConnection) new URL(encode(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("HttpManager", "" + e);
            return "";
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    // Characters a URL may not hold as they are (a space, |, non-ASCII...) go out %-encoded.
    private static String encode(String url) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes("UTF-8")) {
            int c = b & 0xff;
            if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0)
                out.append((char) c);
            else
                out.append(String.format("%%%02X", c));
        }
        return out.toString();
    }
}

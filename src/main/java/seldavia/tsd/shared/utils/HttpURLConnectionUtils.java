/*
 * Reads an HTTP response body as text whatever its status, so callers can also show error bodies.
 */
package seldavia.tsd.shared.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class HttpURLConnectionUtils {

    /**
     * The response body as UTF-8 text; for an error status it is read from the error stream.
     */
    public static String getContentString(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if it has not been sent yet; for codes of 400 and
        // above the body comes from getErrorStream, so a 404 page is read as well.
        InputStream stream = connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getErrorStream()
                : connection.getInputStream();
        // getErrorStream can return null when there is no error body, and an empty string is
        // returned then.
        if (stream == null)
            return "";
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}

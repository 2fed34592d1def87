/*
 * Two plain helpers: a blocking HTTP GET that returns the body as text, and a readable device name
 * built from the build constants.
 */
package com.quadavia.weplugin;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class Utils {
    /**
     * Fetches the URL and returns its body as UTF-8 text; throws on any failure, a non-2xx status
     * included.
     */
    static String fetchAsString(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request and reads the status. For example, a 404 reply
            // throws an IOException with the message "HTTP 404" and the reason phrase.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // The body is read in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return body.toString("UTF-8");
        } finally {
            // The connection is disconnected in finally, on both success and failure.
            connection.disconnect();
        }
    }

    /** The device's maker and model, e.g. "Google Pixel 8"; the maker once if the model names it. */
    static String getDeviceName() {
        // The test is case-sensitive: MANUFACTURER "Google" with MODEL "Google Pixel" gives
        // "Google Pixel", while MODEL "Pixel 8" gives "Google Pixel 8".
        return Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : Build.MANUFACTURER + " " + Build.MODEL;
    }
}

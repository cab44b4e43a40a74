/*
 * Sends one request through HttpURLConnection and reports the outcome to an IBXListener. The
 * connection is disconnected before success is called.
 */
package com.valtebex.ibxmodule;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the server, made on the calling thread (the callers run it on IBXSdk's
 * executor). HTTP 200 answers success with the body text; any other status answers failed with
 * that status, and an exception answers failed with the exception.
 */
public class BepHttpClient {
    /**
     * Ten seconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10000;
    private final String url;

    public BepHttpClient(String url) {
        this.url = url;
    }

    /**
     * POST sends the params form-encoded; GET sends none, the address carries them.
     */
    public void request(HashMap<String, String> params, String method, IBXListener listener) {
        String body;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            // Only POST writes a body. A POST with null params still sends an empty form.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    // Try-with-resources closes the stream before getResponseCode reads the reply.
                    out.write(formEncode(params).getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            // Any status other than 200, including 201 or 204, goes to failed with the code, and
            // no body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                listener.failed(code);
                return;
            }
            body = read(connection.getInputStream());
        } catch (Exception e) {
            listener.failed(e);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Called outside the try, so an exception thrown by success does not become a failed call.
        listener.success(body);
    }

    /**
     * Joins key=value pairs with &, each part URL-encoded as UTF-8, so a space becomes +. A null
     * value is sent empty. For example, {a: "x y", b: null} gives a=x+y&b=. The order follows
     * HashMap iteration and is not fixed.
     */
    private static String formEncode(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Reads to the end of the stream in 4 KB chunks and decodes the whole as UTF-8. The stream is
     * closed on both success and error.
     */
    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }
}

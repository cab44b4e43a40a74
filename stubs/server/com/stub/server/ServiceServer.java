/*
 * Replacement for the SDK's server behind api.service.example and test.service.example, which
 * can't be had. JDK only. It serves HTTPS (the JVM's key store, javax.net.ssl.keyStore) on
 * 127.0.0.1:443 and HTTP on 127.0.0.1:80; JVM settings point both names at this machine
 * (jdk.net.hosts.file=stubs/hosts) and trust its self-signed certificate.
 *
 * POST /igame/h5/v1.0/access and /igame/h5/v1.0/accessHight take app_key, device, device_info and
 * target_id: a missing field answers 400, an app key that stubs/server/apps.properties doesn't know
 * answers 403, else the page address on this host with app_key and target_id in its query (the
 * high-cost endpoint answers another page). GET /igame/h5/v1.0/imoney/getStateColor?appKey=K
 * answers the colour kept for K, else 404. A "Range: bytes=" request for a 200 answer gets that
 * part (206), so that the downloads of tests can resume.
 */
package com.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

public class ServiceServer {
    private static final String ACCESS = "/igame/h5/v1.0/access";
    private static final String ACCESS_HIGH = "/igame/h5/v1.0/accessHight";
    private static final String STATE_COLOR = "/igame/h5/v1.0/imoney/getStateColor";
    private static final String[] ACCESS_FIELDS = {"app_key", "device", "device_info", "target_id"};
    private static boolean started = false;

    private final Properties apps = new Properties();

    /**
     * An answer's status and body.
     */
    public static class Answer {
        final int status;
        final byte[] body;

        public Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        Answer(int status, String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts the HTTPS and HTTP listeners, once a JVM.
     */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        ServiceServer server = new ServiceServer();
        try (InputStream in = new FileInputStream(new File("stubs/server/apps.properties"))) {
            server.apps.load(in);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.listen(SSLServerSocketFactory.getDefault().createServerSocket(443, 50, loopback), "https");
        server.listen(new ServerSocket(80, 50, loopback), "http");
        started = true;
    }

    /**
     * Answers each connection on the socket on a thread of its own, one request a connection.
     */
    public void listen(final ServerSocket serverSocket, final String scheme) {
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    final Socket socket = serverSocket.accept();
                    new Thread(() -> handle(socket, scheme)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-server-" + scheme);
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(Socket socket, String scheme) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0; read < body.length; ) {
                int count = in.read(body, read, body.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            String target = requestLine[1];
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            Map<String, String> params = new HashMap<>();
            if (question >= 0) {
                parseForm(target.substring(question + 1), params);
            }
            parseForm(new String(body, StandardCharsets.UTF_8), params);
            Answer answer = answer(requestLine[0], path, params, scheme + "://" + headers.get("host"));
            int status = answer.status;
            byte[] content = answer.body;
            String contentRange = "";
            String range = headers.get("range");
            if (status == 200 && range != null && range.startsWith("bytes=")) {
                // A part of the body, as downloaders ask for it: "bytes=start-" or "bytes=start-end".
                String[] bounds = range.substring("bytes=".length()).split("-", 2);
                int start = Integer.parseInt(bounds[0].trim());
                int end = bounds[1].trim().isEmpty() ? content.length - 1
                        : Math.min(Integer.parseInt(bounds[1].trim()), content.length - 1);
                contentRange = "Content-Range: bytes " + start + "-" + end + "/" + content.length + "\r\n";
                content = Arrays.copyOfRange(content, start, end + 1);
                status = 206;
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\n"
                    + "Content-Type: application/octet-stream\r\n"
                    + "Content-Length: " + content.length + "\r\n" + contentRange
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(content);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The answer to one request; base is the scheme and host that the request was sent to.
     */
    protected Answer answer(String method, String path, Map<String, String> params, String base) throws IOException {
        if ("POST".equals(method) && (ACCESS.equals(path) || ACCESS_HIGH.equals(path))) {
            for (String field : ACCESS_FIELDS) {
                if (params.getOrDefault(field, "").isEmpty()) {
                    return new Answer(400, "missing " + field);
                }
            }
            String appKey = params.get("app_key");
            if (!apps.containsKey(appKey)) {
                return new Answer(403, "unknown app key");
            }
            String page = ACCESS.equals(path) ? "/h5/index.html" : "/h5/high.html";
            return new Answer(200, base + page + "?app_key=" + URLEncoder.encode(appKey, "UTF-8")
                    + "&target_id=" + URLEncoder.encode(params.get("target_id"), "UTF-8"));
        }
        if ("GET".equals(method) && STATE_COLOR.equals(path)) {
            String color = apps.getProperty(params.getOrDefault("appKey", ""), "");
            return color.isEmpty() ? new Answer(404, "no colour") : new Answer(200, color);
        }
        return new Answer(404, "not found");
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}

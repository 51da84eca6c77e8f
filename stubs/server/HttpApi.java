// Replacement for the app's backend (not available): its HTTP endpoints (socket lookup, login, signup, image upload and download, crash reports, map tiles).
package server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The HTTP routes, on the JDK's server. Unknown paths answer 404. */
final class HttpApi {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String baseUrl;
    private final String socketUrl;
    private final TileApi tiles;

    HttpApi(String baseUrl, String socketUrl) throws IOException {
        this.baseUrl = baseUrl;
        this.socketUrl = socketUrl;
        this.tiles = new TileApi(baseUrl);
    }

    void register(HttpServer http) {
        http.createContext("/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(method) && "/server".equals(path)) {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("status", "success");
                answer.put("data", Collections.singletonMap("server", socketUrl));
                json(exchange, 200, answer);
            } else if ("POST".equals(method) && ("/api/login".equals(path) || "/api/signup".equals(path))) {
                login(exchange, form(body), path.endsWith("signup"));
            } else if ("POST".equals(method) && "/upload".equals(path)) {
                upload(exchange, body);
            } else if ("GET".equals(method) && (path.startsWith("/images/") || path.startsWith("/cdn/"))) {
                byte[] image = Store.image(path.substring(path.lastIndexOf('/') + 1));
                if (image == null) {
                    send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/jpeg", image);
                }
            } else if ("GET".equals(method) && path.startsWith("/tiles/")) {
                tiles.answer(exchange, path, exchange.getRequestURI().getRawQuery());
            } else if ("POST".equals(method) && path.startsWith("/rollbar/")) {
                Store.addCrashReport(new String(body, StandardCharsets.UTF_8));
                json(exchange, 200, Collections.singletonMap("err", 0));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** Login knows only id tokens that signed up (401 otherwise, so the app shows sign-up). */
    private void login(HttpExchange exchange, Map<String, String> form, boolean signUp) throws IOException {
        String idToken = form.get("id_token");
        if (idToken == null || idToken.isEmpty()) {
            json(exchange, 400, Collections.singletonMap("error", "id_token missing"));
            return;
        }
        String userId;
        synchronized (Store.class) {
            userId = Store.userForIdToken(idToken);
            if (signUp) {
                userId = (String) Store.signUp(idToken, form.get("name"), form.get("email"),
                        form.get("googleImageUrl")).get("id");
            }
        }
        if (userId == null) {
            json(exchange, 401, Collections.singletonMap("error", "unknown id token"));
            return;
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", userId);
        user.put("access", Store.access(userId));
        json(exchange, 200, Collections.singletonMap("user", user));
    }

    /** Stores the multipart part "image" and answers its URL as the whole body. */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        byte[] image = null;
        if (at >= 0) {
            // The image part is found by searching the raw bytes for its name, not by splitting
            // the body on the boundary as multipart readers do, and the boundary is everything
            // after boundary=, so any parameter that follows it in Content-Type becomes part of
            // it.
            String boundary = contentType.substring(at + "boundary=".length()).replace("\"", "").trim();
            int part = indexOf(body, "name=\"image\"".getBytes(StandardCharsets.ISO_8859_1), 0);
            int start = part < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), part);
            int end = start < 0 ? -1 : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + 4);
            if (end >= 0) {
                image = new byte[end - start - 4];
                System.arraycopy(body, start + 4, image, 0, image.length);
            }
        }
        if (image == null) {
            send(exchange, 400, "text/plain", "no image part".getBytes(StandardCharsets.UTF_8));
        } else {
            String url = baseUrl + "/images/" + Store.putImage(image);
            send(exchange, 200, "text/plain", url.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            // A pair with no '=' or with an empty name is dropped, whereas the URL-encoded form
            // standard keeps it with an empty value or an empty name.
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void json(HttpExchange exchange, int code, Object answer) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", JSON.writeValueAsBytes(answer));
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

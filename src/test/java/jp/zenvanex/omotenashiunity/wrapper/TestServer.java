/*
 * Runs a JDK HttpServer on a free localhost port, with one context for all paths, so the SDK's
 * requests stay on this machine. Tests change answers while handler threads read them, which is
 * why answers is a concurrent map. The request list is guarded by the object's lock. A test calls
 * reset before it starts and received afterwards to see what was sent.
 */
package jp.zenvanex.omotenashiunity.wrapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The tests' own ad server on this machine: answers each path with the JSON set for it (500 when it
 * is set to null, "%d" filled with the request's number), serves /img/WxH.png as a PNG of that size,
 * and records every request.
 */
final class TestServer {

    /**
     * One recorded request: its path, its URL-query values and its form-body values, all
     * URL-decoded.
     */
    static final class Request {
        final String path;
        final Map<String, String> query;
        final Map<String, String> params;

        Request(String path, Map<String, String> query, Map<String, String> params) {
            this.path = path;
            this.query = query;
            this.params = params;
        }
    }

    final String url;
    final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * An ArrayList, so every access goes through the synchronized methods or the synchronized
     * block in handle.
     */
    private final List<Request> requests = new ArrayList<>();

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which getAddress then reads back to build
        // url.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://localhost:" + server.getAddress().getPort();
        // AbstractApiRequest reads it once, when the SDK first sends
        System.setProperty("omotenashi.server.url", url);
    }

    synchronized void reset() {
        requests.clear();
        answers.clear();
        for (String path : new String[] {"/Session", "/Conversion", "/Ltv", "/Event"}) {
            answers.put(path, "{\"STATUS\":\"OK\"}");
        }
        // %d becomes the number of /InstallId requests so far, this one included: the first gets
        // "install-1" and the second "install-2".
        answers.put("/InstallId", "{\"INSTALL_ID\":\"install-%d\"}");
        // /Ad gets no default answer and replies 500 until answerAds sets one; /img/ paths are
        // answered from the path itself.
        answers.put("/MeasurementAd", "{\"URL\":\"https://example.com/landing\"}");
    }

    /** What the server got on that path so far. */
    synchronized List<Request> received(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Request request = new Request(path, parse(exchange.getRequestURI().getRawQuery()),
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int number;
        // The number is counted under the same lock as the add, so two requests on one path at
        // once get different numbers.
        synchronized (this) {
            requests.add(request);
            number = received(path).size();
        }
        byte[] body;
        int status = 200;
        if (path.startsWith("/img/")) {
            // "/img/100x20.png" loses "/img/" and ".png", leaving "100x20", which splits into 100
            // and 20.
            String[] size = path.substring(5, path.length() - 4).split("x");
            // A new TYPE_INT_RGB image starts with every pixel 0, so the PNG is all black.
            BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
        } else if (answers.get(path) != null) {
            // An answer without %d comes back unchanged, since String.format ignores extra
            // arguments.
            body = String.format(answers.get(path), number).getBytes(StandardCharsets.UTF_8);
        } else {
            status = 500;
            body = new byte[0];
        }
        // -1 tells HttpExchange there is no body at all; 0 would mean a body of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A pair with no "=" maps its key to null, and a repeated key keeps its last value.
     */
    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : null);
            }
        }
        return params;
    }
}

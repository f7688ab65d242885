/*
 * Stand-in for the ad server (an ad service is not rebuilt here). JDK only:
 *
 *   java stubs/adserver/AdServer.java [port] [ads file]
 *
 * Answers the SDK's requests (/Ad, /InstallId, /MeasurementAd, /Session, /Conversion, /Ltv, /Event)
 * from the ads file and serves each ad's image as a solid-colour PNG of its size under /image/<id>.png.
 * Each line of the ads file: TYPE ID WIDTHxHEIGHT COLOUR LANDING_PAGE [IMAGE_URL]; an image URL on
 * another host makes the ad an external one. Every request is printed with its params.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class AdServer {

    /** One line of the ads file. */
    static class Ad {
        String type, id, color, landing, imageUrl;
        int width, height;
    }

    static final List<Ad> ADS = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String adsFile = args.length > 1 ? args[1] : "stubs/adserver/ads.txt";
        for (String line : Files.readAllLines(Paths.get(adsFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 5 || f[0].startsWith("#")) {
                continue;
            }
            Ad ad = new Ad();
            ad.type = f[0];
            ad.id = f[1];
            String[] size = f[2].split("x");
            ad.width = Integer.parseInt(size[0]);
            ad.height = Integer.parseInt(size[1]);
            ad.color = f[3];
            ad.landing = f[4];
            ad.imageUrl = f.length > 5 ? f[5] : null;
            ADS.add(ad);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", AdServer::handle);
        server.start();
        System.out.println("AdServer: " + ADS.size() + " ads from " + adsFile + ", listening on port " + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        System.out.println(exchange.getRequestMethod() + " " + path + " " + params);

        if (path.startsWith("/image/")) {
            Ad ad = find(path.substring("/image/".length()).replace(".png", ""));
            if (ad == null) {
                send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "image/png", png(ad));
            }
            return;
        }
        String json;
        switch (path) {
        case "/Ad":
            String type = params.get("AD_TYPE");
            StringBuilder ads = new StringBuilder();
            for (Ad ad : ADS) {
                if (ad.type.equals(type)) {
                    String url = ad.imageUrl != null ? ad.imageUrl
                            : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/image/" + ad.id + ".png";
                    ads.append(ads.length() > 0 ? "," : "").append("{\"ID\":\"" + ad.id + "\",\"URL\":\"" + url + "\"}");
                }
            }
            json = "{\"AD_TYPE\":\"" + type + "\",\"ADS\":[" + ads + "]}";
            break;
        case "/InstallId":
            json = "{\"INSTALL_ID\":\"" + UUID.randomUUID() + "\"}";
            break;
        case "/MeasurementAd":
            Ad ad = find(params.get("AD_ID"));
            if (ad == null) {
                send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            json = "{\"URL\":\"" + ad.landing + "\"}";
            break;
        case "/Session":
        case "/Conversion":
        case "/Ltv":
        case "/Event":
            json = "{\"STATUS\":\"OK\"}";
            break;
        default:
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        System.out.println("  -> " + json);
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    static Ad find(String id) {
        for (Ad ad : ADS) {
            if (ad.id.equals(id)) {
                return ad;
            }
        }
        return null;
    }

    static byte[] png(Ad ad) throws IOException {
        BufferedImage image = new BufferedImage(ad.width, ad.height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(ad.color).getRGB();
        for (int y = 0; y < ad.height; y++) {
            for (int x = 0; x < ad.width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

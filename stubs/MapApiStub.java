/*
 * Stand-in for the Stadia Maps servers (routing, raster tiles) and GSI's address search, which
 * these machines cannot reach; it serves only what the app and its page call, on 127.0.0.1:443
 * with TLS. A route over a real road network is out of reach here: the route is the straight line
 * through the locations (great-circle length, time at a fixed speed), and a tile is one solid
 * colour per style with z/x/y on it.
 * By hand: java stubs/MapApiStub.java [keystore [password]] (default target/stub.p12 changeit).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** 地図サーバー（住所検索・ルート・タイル）の代役。 */
public class MapApiStub {

    /** 地名, 経度, 緯度 */
    private static final Object[][] PLACES = {
            {"東京駅", 139.767125, 35.681236}, {"東京タワー", 139.745433, 35.658581},
            {"東京スカイツリー", 139.810700, 35.710063}, {"渋谷駅", 139.701636, 35.658034},
            {"新宿駅", 139.700464, 35.689729}, {"浅草寺", 139.796655, 35.714765},
            {"横浜駅", 139.622619, 35.465798}, {"名古屋駅", 136.881537, 35.170915},
            {"京都駅", 135.758767, 34.985849}, {"大阪駅", 135.495951, 34.702485},
            {"大阪城", 135.525843, 34.687315}, {"札幌駅", 141.350755, 43.068661},
    };
    private static final List<String> STYLES = Arrays.asList("alidade_smooth", "alidade_smooth_dark", "outdoors", "osm_bright");
    private static final int[] COLORS = {0xE8EAED, 0x2B2D42, 0xB7D7A8, 0xFCE7B2};
    private static final double SPEED = 40;   // km/h

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "target/stub.p12", args.length > 1 ? args[1] : "changeit");
    }

    /** 鍵ストアの証明書で 127.0.0.1:443 を開きます。 */
    public static HttpsServer start(String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keystore), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                // Routing looks at the path alone and never reads api_key, unlike Stadia Maps,
                // which refuses requests that lack a valid key or an allowed domain.
                String path = ex.getRequestURI().getPath();
                if (path.equals("/address-search/AddressSearch")) search(ex);
                else if (path.equals("/route/v1")) route(ex);
                else tile(ex, path.split("/"));
            }
        });
        server.start();
        return server;
    }

    /** 地名に q を含む場所の GeoJSON Feature の配列。 */
    private static void search(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery(), q = "";
        for (String p : query == null ? new String[0] : query.split("&")) {
            if (p.startsWith("q=")) q = URLDecoder.decode(p.substring(2), StandardCharsets.UTF_8);
        }
        List<String> found = new ArrayList<>();
        for (Object[] p : PLACES) {
            if (q.isEmpty() || !((String) p[0]).contains(q)) continue;
            found.add(String.format(Locale.ROOT, "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\","
                    + "\"coordinates\":[%.6f,%.6f]},\"properties\":{\"title\":\"%s\"}}", p[1], p[2], p[0]));
        }
        send(ex, 200, "application/json", ("[" + String.join(",", found) + "]").getBytes(StandardCharsets.UTF_8));
    }

    /** 各地点を直線で結んだルート（Valhalla 形式）。 */
    private static void route(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only "lat" followed by "lon" pairs are read; costing and every other field are ignored,
        // whereas Valhalla's route service uses costing to choose how to travel.
        Matcher m = Pattern.compile("\"lat\"\\s*:\\s*(-?[0-9.]+)\\s*,\\s*\"lon\"\\s*:\\s*(-?[0-9.]+)").matcher(body);
        double km = 0, lat = 0, lon = 0;
        long[] last = {0, 0};
        StringBuilder shape = new StringBuilder();
        int n = 0;
        for (; m.find(); n++) {
            double la = Double.parseDouble(m.group(1)), lo = Double.parseDouble(m.group(2));
            if (n > 0) km += distance(lat, lon, la, lo);
            lat = la;
            lon = lo;
            long[] v = {Math.round(la * 1e6), Math.round(lo * 1e6)};
            for (int k = 0; k < 2; k++) { encode(v[k] - last[k], shape); last[k] = v[k]; }
        }
        String json = n < 2 ? "{\"error\":\"locations: at least 2 are needed\"}" : String.format(Locale.ROOT,
                "{\"trip\":{\"legs\":[{\"shape\":\"%s\"}],\"summary\":{\"length\":%.3f,\"time\":%.0f}}}",
                shape.toString().replace("\\", "\\\\"), km, km / SPEED * 3600);
        send(ex, n < 2 ? 400 : 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** p: "", "tiles", style, z, x, "y.png" */
    private static void tile(HttpExchange ex, String[] p) throws IOException {
        int s = p.length == 6 && p[1].equals("tiles") && p[5].endsWith(".png") ? STYLES.indexOf(p[2]) : -1;
        if (s < 0) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(COLORS[s]));
        g.fillRect(0, 0, 256, 256);
        g.setColor(s == 1 ? Color.WHITE : Color.DARK_GRAY);
        g.drawRect(0, 0, 255, 255);
        g.drawString(p[3] + "/" + p[4] + "/" + p[5].replace(".png", ""), 8, 20);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    /** 大円距離 (km)。 */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.toRadians(lat1), b = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((b - a) / 2), 2)
                + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** エンコード済みポリラインに1値を足します。 */
    private static void encode(long v, StringBuilder sb) {
        for (v = v < 0 ? ~(v << 1) : v << 1; v >= 0x20; v >>= 5) sb.append((char) ((0x20 | (v & 0x1f)) + 63));
        sb.append((char) (v + 63));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}

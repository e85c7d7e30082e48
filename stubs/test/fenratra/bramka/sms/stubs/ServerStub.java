// Stand-in for the app's web server (sms-gateway.example) and the map web services it asks:
// a local HTTP server on 127.0.0.1, reached through a ProxySelector that routes only those host names to it.
package fenratra.bramka.sms.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

public final class ServerStub {

    private static final Path DATA = Paths.get("stubs", "data");
    private static final Set<String> HOSTS =
            Set.of("sms-gateway.example", "ads-host.example", "maps.googleapis.com");

    private static HttpServer server;
    private static int credits;
    private static final Map<String, Integer> reportAsks = new HashMap<>();

    private ServerStub() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", ServerStub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "ServerStub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        reset();

        final Proxy proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress("127.0.0.1", server.getAddress().getPort()));
        final ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if (host != null && HOSTS.contains(host.toLowerCase())) {
                    return List.of(proxy);
                }
                return previous != null ? previous.select(uri) : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public static synchronized void reset() {
        reportAsks.clear();
        credits = Integer.parseInt(props().getProperty("credits", "0").trim());
    }

    private static Properties props() {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(DATA.resolve("server.properties"), StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return p;
    }

    private static List<String> dataLines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                out.add(line);
            }
        }
        return out;
    }

    private static String param(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) {
            return null;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            switch (path == null ? "" : path) {
                case "/ilesms.txt":
                    text(ex, props().getProperty("ilesms", "0").trim());
                    break;
                case "/android_ads.php":
                    text(ex, ads());
                    break;
                case "/android_adsclick.php": {
                    int c;
                    synchronized (ServerStub.class) {
                        c = ++credits;
                    }
                    String t = props().getProperty("adsclick_text", "%d").replace("%d", String.valueOf(c));
                    text(ex, c + "__split__" + t);
                    break;
                }
                case "/android_adssms.php": {
                    int c;
                    synchronized (ServerStub.class) {
                        c = credits;
                    }
                    text(ex, String.valueOf(c));
                    break;
                }
                case "/android_useradsblocker.php":
                    text(ex, "hint" + props().getProperty("adsblocker_hint", ""));
                    break;
                case "/android_raporty.php":
                    text(ex, reports(param(ex, "md")));
                    break;
                case "/maps/api/geocode/json":
                    send(ex, 200, "application/json; charset=utf-8",
                            geocode(param(ex, "latlng")).getBytes(StandardCharsets.UTF_8));
                    break;
                case "/maps/api/staticmap":
                    send(ex, 200, "image/png", staticMap(param(ex, "size")));
                    break;
                default:
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static String ads() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : dataLines("ads.txt")) {
            String[] f = line.split(";", 3);
            if (f.length < 3) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("_split_");
            }
            sb.append(f[0]).append("_split2_").append(f[1]).append("_split2_").append(f[2]);
        }
        return sb.toString();
    }

    private static String reports(String mds) {
        StringBuilder sb = new StringBuilder();
        if (mds == null) {
            return "";
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (String md : mds.split(",")) {
            md = md.trim();
            if (md.isEmpty()) {
                continue;
            }
            int n;
            synchronized (ServerStub.class) {
                n = reportAsks.merge(md, 1, Integer::sum);
            }
            sb.append(md).append(';').append(n == 1 ? "wysłano" : "dostarczono").append(';').append(time).append('\n');
        }
        return sb.toString();
    }

    /**
     * Answers with a single formatted_address, the listed place nearest in squared degrees, unlike
     * the Geocoding service, which returns full results with address components and geometry.
     */
    private static String geocode(String latlng) throws IOException {
        double lat;
        double lon;
        try {
            String[] f = latlng.split(",");
            lat = Double.parseDouble(f[0].trim());
            lon = Double.parseDouble(f[1].trim());
        } catch (RuntimeException e) {
            return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
        }
        String best = null;
        double bestDist = Double.MAX_VALUE;
        for (String line : dataLines("places.txt")) {
            String[] f = line.split(";", 3);
            double dLat = Double.parseDouble(f[0].trim()) - lat;
            double dLon = Double.parseDouble(f[1].trim()) - lon;
            double d = dLat * dLat + dLon * dLon;
            if (d < bestDist) {
                bestDist = d;
                best = f[2].trim();
            }
        }
        String esc = best.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"results\":[{\"formatted_address\":\"" + esc + "\"}],\"status\":\"OK\"}";
    }

    /** A plain map picture of the asked size (400x300 when none is asked). */
    private static byte[] staticMap(String size) throws IOException {
        // Draws only a flat field with a centred dot, unlike the Static Maps service, which
        // renders the map around the asked center.
        String[] f = (size == null ? "400x300" : size).split("x");
        int w = Math.max(1, Math.min(1024, Integer.parseInt(f[0].trim())));
        int h = Math.max(1, Math.min(1024, Integer.parseInt(f[1].trim())));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE8, 0xEE, 0xE0));
        g.fillRect(0, 0, w, h);
        int r = Math.max(1, Math.min(w, h) / 20);
        g.setColor(new Color(0xD0, 0x30, 0x30));
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}

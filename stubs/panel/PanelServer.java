// Stand-in for the IPTV panel (an Xtream-style player_api.php server) and the update feed, which
// this machine lacks. Every answer is computed from the data file (read again on each request) and
// the request itself. Run: java -cp <classes>:<android-all.jar> panel.PanelServer DATA.json
// HTTP_PORT [KEYSTORE.p12 PASSWORD HTTPS_PORT]; it prints "http N" and "https N" once listening.
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelServer {
    final String data;

    PanelServer(String data) { this.data = data; }

    public static void main(String[] args) throws Exception {
        PanelServer panel = new PanelServer(args[0]);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 50);
        http.createContext("/", exchange -> panel.handle(exchange, "http"));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("http " + http.getAddress().getPort());
        if (args.length >= 5) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(args[2])) { keys.load(in, args[3].toCharArray()); }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, args[3].toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[4])), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            https.createContext("/", exchange -> panel.handle(exchange, "https"));
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            System.out.println("https " + https.getAddress().getPort());
        }
        System.out.flush();
    }

    void handle(HttpExchange exchange, String scheme) {
        try {
            JSONObject library = new JSONObject(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String base = scheme + "://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/player_api.php")) api(exchange, library, query(exchange.getRequestURI().getRawQuery()), base);
            else if (path.startsWith("/art/") && path.endsWith(".png")) send(exchange, 200, "image/png", art(path.substring(5, path.length() - 4)));
            else if (path.equals("/app-download/update.json")) send(exchange, 200, "application/json", library.getJSONObject("update").toString().getBytes(StandardCharsets.UTF_8));
            else stream(exchange, library, path.split("/"));
        } catch (Exception e) {
            try { send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return values;
    }

    static JSONObject account(JSONObject library, String user, String password) throws Exception {
        JSONArray accounts = library.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(user) && account.getString("password").equals(password)) return account;
        }
        return null;
    }

    void api(HttpExchange exchange, JSONObject library, Map<String, String> query, String base) throws Exception {
        JSONObject account = account(library, query.getOrDefault("username", ""), query.getOrDefault("password", ""));
        String action = query.get("action");
        if (action == null) {
            JSONObject info = new JSONObject().put("auth", 0);
            if (account != null) {
                // Expiry and creation times are computed from the request time rather than stored
                // as fixed dates. For example, expires_in_days 30 gives an exp_date of now plus
                // 2,592,000 seconds.
                long now = System.currentTimeMillis() / 1000;
                info = new JSONObject().put("username", account.getString("username")).put("auth", 1).put("status", account.getString("status"))
                        .put("exp_date", String.valueOf(now + account.getLong("expires_in_days") * 86400))
                        .put("created_at", String.valueOf(now - account.getLong("created_days_ago") * 86400))
                        .put("is_trial", account.getString("is_trial")).put("active_cons", account.getString("active_cons"))
                        .put("max_connections", account.getString("max_connections"));
            }
            json(exchange, new JSONObject().put("user_info", info).toString());
            return;
        }
        if (account == null) { send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8)); return; }
        String category = query.get("category_id");
        switch (action) {
            case "get_live_categories": json(exchange, library.getJSONArray("live_categories").toString()); return;
            case "get_vod_categories": json(exchange, library.getJSONArray("vod_categories").toString()); return;
            case "get_series_categories": json(exchange, library.getJSONArray("series_categories").toString()); return;
            case "get_live_streams": json(exchange, rows(library.getJSONArray("live"), category, base, "stream_id", "stream_icon").toString()); return;
            case "get_vod_streams": json(exchange, rows(library.getJSONArray("movies"), category, base, "stream_id", "stream_icon").toString()); return;
            case "get_series": json(exchange, rows(library.getJSONArray("series"), category, base, "series_id", "cover").toString()); return;
            case "get_vod_info": json(exchange, vodInfo(find(library.getJSONArray("movies"), "stream_id", query.get("vod_id")), base).toString()); return;
            case "get_series_info": json(exchange, seriesInfo(find(library.getJSONArray("series"), "series_id", query.get("series_id")), base).toString()); return;
            case "get_short_epg": json(exchange, guide(find(library.getJSONArray("live"), "stream_id", query.get("stream_id")), query.get("limit")).toString()); return;
            default: json(exchange, "[]");
        }
    }

    static JSONObject find(JSONArray items, String field, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString(field).equals(id)) return items.getJSONObject(i);
        return null;
    }

    /** List rows: the data's plain fields, a running number and the artwork address on this server. */
    static JSONArray rows(JSONArray items, String category, String base, String idField, String artField) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (category != null && !category.equals(item.optString("category_id"))) continue;
            JSONObject row = new JSONObject().put("num", rows.length() + 1);
            for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = item.get(key);
                if (!(value instanceof JSONObject || value instanceof JSONArray) && !key.equals("duration")) row.put(key, value);
            }
            row.put(artField, base + "/art/" + idField.charAt(0) + item.get(idField) + ".png");
            if (idField.equals("stream_id") && !item.has("container_extension")) row.put("epg_channel_id", "ch" + item.get(idField));
            rows.put(row);
        }
        return rows;
    }

    static String clock(int seconds) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    static JSONObject vodInfo(JSONObject movie, String base) throws Exception {
        if (movie == null) return new JSONObject();
        JSONObject info = new JSONObject().put("plot", movie.optString("plot")).put("genre", movie.optString("genre"))
                .put("duration", clock(movie.optInt("duration"))).put("duration_secs", movie.optInt("duration"))
                .put("releasedate", movie.optString("releaseDate")).put("cast", movie.optString("cast"))
                .put("director", movie.optString("director")).put("country", movie.optString("country"))
                .put("rating", movie.optString("rating")).put("movie_image", base + "/art/i" + movie.get("stream_id") + ".png");
        JSONObject data = new JSONObject().put("stream_id", movie.get("stream_id")).put("name", movie.optString("name"))
                .put("container_extension", movie.optString("container_extension")).put("category_id", movie.optString("category_id"));
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    static JSONObject seriesInfo(JSONObject series, String base) throws Exception {
        if (series == null) return new JSONObject();
        JSONObject info = new JSONObject().put("name", series.optString("name")).put("plot", series.optString("plot"))
                .put("cast", series.optString("cast")).put("cover", base + "/art/s" + series.get("series_id") + ".png");
        JSONObject episodes = new JSONObject(), seasons = series.getJSONObject("seasons");
        for (Iterator<String> keys = seasons.keys(); keys.hasNext(); ) {
            String season = keys.next();
            JSONArray list = seasons.getJSONArray(season), out = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject episode = list.getJSONObject(i);
                out.put(new JSONObject().put("id", String.valueOf(episode.get("id"))).put("episode_num", i + 1).put("season", season)
                        .put("title", episode.optString("title")).put("container_extension", episode.optString("container_extension"))
                        .put("info", new JSONObject().put("plot", episode.optString("plot")).put("duration", clock(episode.optInt("duration")))
                                .put("movie_image", base + "/art/e" + episode.get("id") + ".png")));
            }
            episodes.put(season, out);
        }
        return new JSONObject().put("info", info).put("episodes", episodes);
    }

    /** The channel's programmes laid out one after another from the current half hour, base64 as panels send them. */
    static JSONObject guide(JSONObject channel, String limit) throws Exception {
        JSONArray listings = new JSONArray();
        if (channel != null) {
            JSONArray programmes = channel.getJSONArray("programmes");
            int most = limit == null ? programmes.length() : Math.min(programmes.length(), Integer.parseInt(limit));
            Calendar slot = Calendar.getInstance();
            slot.set(Calendar.MINUTE, slot.get(Calendar.MINUTE) < 30 ? 0 : 30);
            slot.set(Calendar.SECOND, 0);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            Base64.Encoder base64 = Base64.getEncoder();
            // Every programme gets exactly 30 minutes, whatever a real guide would say. For
            // example, a request at 14:47 gives 14:30:00–15:00:00 for the first and
            // 15:00:00–15:30:00 for the second.
            for (int i = 0; i < most; i++) {
                JSONArray programme = programmes.getJSONArray(i);
                String start = format.format(slot.getTime());
                slot.add(Calendar.MINUTE, 30);
                listings.put(new JSONObject().put("title", base64.encodeToString(programme.getString(0).getBytes(StandardCharsets.UTF_8)))
                        .put("description", base64.encodeToString(programme.getString(1).getBytes(StandardCharsets.UTF_8)))
                        .put("start", start).put("end", format.format(slot.getTime())));
            }
        }
        return new JSONObject().put("epg_listings", listings);
    }

    /** /live/U/P/ID.ts, /movie/U/P/ID.EXT, /series/U/P/ID.EXT: a few bytes when the account and the stream exist. */
    void stream(HttpExchange exchange, JSONObject library, String[] parts) throws Exception {
        JSONObject item = null;
        if (parts.length == 5 && account(library, URLDecoder.decode(parts[2], "UTF-8"), URLDecoder.decode(parts[3], "UTF-8")) != null) {
            String id = parts[4].contains(".") ? parts[4].substring(0, parts[4].lastIndexOf('.')) : parts[4];
            if (parts[1].equals("live")) item = find(library.getJSONArray("live"), "stream_id", id);
            else if (parts[1].equals("movie")) item = find(library.getJSONArray("movies"), "stream_id", id);
            else if (parts[1].equals("series")) {
                JSONArray series = library.getJSONArray("series");
                for (int s = 0; s < series.length() && item == null; s++) {
                    JSONObject seasons = series.getJSONObject(s).getJSONObject("seasons");
                    for (Iterator<String> keys = seasons.keys(); keys.hasNext() && item == null; ) item = find(seasons.getJSONArray(keys.next()), "id", id);
                }
            }
        }
        if (item == null || item.optBoolean("offline")) { send(exchange, 404, "text/plain", "No such stream".getBytes(StandardCharsets.UTF_8)); return; }
        if (item.has("duration")) exchange.getResponseHeaders().set("X-Content-Duration", String.valueOf(item.getInt("duration")));
        // A real panel answers with the media itself. Here the body is 376 bytes in two 188-byte
        // blocks that each begin with the same byte, so the request succeeds with no real media
        // behind it.
        byte[] packets = new byte[376];
        for (int i = 0; i < packets.length; i += 188) packets[i] = 0x47;
        send(exchange, 200, "video/mp2t", packets);
    }

    /** A plain placeholder poster: one solid colour chosen from the name. */
    static byte[] art(String name) throws Exception {
        BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.7f);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void json(HttpExchange exchange, String body) throws Exception {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}

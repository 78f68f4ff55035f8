// Stand-in for the API servers (api.service.example/v1, api-parenting.service.example/v1/api,
// account.service.example): one HTTPS server on 127.0.0.1, routed by Host, answering from catalog.json.
// Run: java -cp gson.jar stubs/catalog-server/stubserver/CatalogServer.java (from the project root).
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public final class CatalogServer {
  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  private static CatalogServer running;
  private final JsonObject db;
  private final int defaultLimit;
  private final Map<String, JsonObject> accounts = new HashMap<>(), albums = new HashMap<>(), playlists = new HashMap<>(),
      tracks = new HashMap<>(), trackAlbum = new HashMap<>();
  private final Map<String, List<JsonElement>> albumTracks = new HashMap<>();

  /** Starts the server once per JVM (port: -Dstubserver.port, key: -Dstubserver.keystore) and returns it. */
  public static synchronized CatalogServer start() {
    if (running != null) return running;
    try {
      CatalogServer s = new CatalogServer();
      s.listen(Integer.getInteger("stubserver.port", 443), System.getProperty("stubserver.keystore", "target/tls/server.p12"));
      return running = s;
    } catch (BindException e) {
      // The port is taken, e.g. by this server loaded through another class loader (Robolectric's).
      System.err.println("CatalogServer: port in use, assuming a stand-in already serves it");
      return running = new CatalogServer();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static void main(String[] args) throws Exception {
    start();
    Thread.currentThread().join();
  }

  private CatalogServer() {
    InputStream in = CatalogServer.class.getResourceAsStream("/stubserver/catalog.json");
    try (Reader r = new InputStreamReader(in != null ? in : Files.newInputStream(Path.of("stubs/catalog-server/stubserver/catalog.json")), StandardCharsets.UTF_8)) {
      db = JsonParser.parseReader(r).getAsJsonObject();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    defaultLimit = db.get("default_limit").getAsInt();
    for (JsonElement a : db.getAsJsonArray("accounts")) accounts.put(str(a, "token"), a.getAsJsonObject());
    for (JsonElement e : db.getAsJsonArray("albums")) {
      JsonObject info = e.getAsJsonObject().deepCopy();
      JsonArray list = (JsonArray) info.remove("tracks"), territories = new JsonArray();
      info.add("artist", person(str(info, "artist")));
      info.add("available_territories", territories);
      albumTracks.put(str(info, "id"), list.asList());
      for (int i = 0; i < list.size(); i++) {
        JsonObject t = list.get(i).getAsJsonObject();
        t.addProperty("url", "https://www.service.example/tracks/" + str(t, "id"));
        t.addProperty("track_number", i + 1);
        for (JsonElement c : t.getAsJsonArray("available_territories")) if (!territories.contains(c)) territories.add(c);
        tracks.put(str(t, "id"), t);
        trackAlbum.put(str(t, "id"), info);
      }
      albums.put(str(info, "id"), info);
    }
    for (JsonElement p : db.getAsJsonArray("playlists")) playlists.put(str(p, "id"), p.getAsJsonObject());
  }

  private void listen(int port, String keyStore) throws Exception {
    char[] pass = "stubpass".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(keyStore))) { ks.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  /** An error answer: HTTP status and the code in the JSON error object. */
  private static final class Fail extends RuntimeException {
    final int status, code;
    Fail(int status, int code, String message) { super(message); this.status = status; this.code = code; }
  }

  private void handle(HttpExchange x) throws IOException {
    try {
      if (!x.getRequestMethod().equals("GET")) throw new Fail(405, 405, "method not allowed");
      String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      String path = x.getRequestURI().getPath();
      Map<String, String> q = new HashMap<>();
      String raw = x.getRequestURI().getRawQuery();
      if (raw != null) for (String kv : raw.split("&")) {
        int i = kv.indexOf('=');
        if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
      }
      String base = "https://" + host + path;
      JsonElement body;
      if (host.equals("api.service.example") && path.startsWith("/v1/")) body = api(x, path.substring(3).split("/"), q, base);
      else if (host.equals("api-parenting.service.example") && path.startsWith("/v1/api/")) body = parenting(path.substring(7).split("/"), q, base);
      else if (host.equals("account.service.example") && path.equals("/oauth2/tokeninfo")) {
        JsonObject a = account(q.get("access_token"));
        body = GSON.toJsonTree(Map.of("account_status", a.get("account_status"), "is_prime", a.get("is_prime")));
      } else throw new Fail(404, 404, "not found: " + path);
      if (body != null) send(x, 200, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    } catch (Fail f) {
      Map<String, Object> error = Map.of("error", Map.of("code", f.code, "message", f.getMessage()));
      send(x, f.status, "application/json", GSON.toJson(error).getBytes(StandardCharsets.UTF_8));
    } finally {
      x.close();
    }
  }

  /** api.service.example/v1; s is the path after /v1 split at '/', so s[0] is "". Returns null when it answered itself. */
  private JsonElement api(HttpExchange x, String[] s, Map<String, String> q, String base) throws IOException {
    if (s.length == 3 && s[1].equals("ticket")) { ticket(x, s[2], q); return null; }
    if (s.length == 3 && s[1].equals("images") && s[2].endsWith(".png")) { png(x, s[2]); return null; }
    String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
    if (!auth.startsWith("Bearer ") || !accounts.containsKey(auth.substring(7))) throw new Fail(401, 401, "invalid token");
    if (s.length >= 3 && s[1].equals("albums")) {
      JsonObject album = find(albums, s[2]);
      if (s.length == 3) return album;
      if (s.length == 4 && s[3].equals("tracks")) return page("data", albumTracks.get(s[2]), q, base);
    }
    if (s.length >= 3 && s[1].equals("shared-playlists")) {
      JsonObject p = find(playlists, s[2]);
      List<JsonElement> list = withAlbums(p.getAsJsonArray("tracks"));
      if (s.length == 4 && s[3].equals("tracks")) return page("data", list, q, base);
      if (s.length == 3) {
        JsonObject r = playlist(p);
        r.add("tracks", page("data", list, q, base + "/tracks"));
        return r;
      }
    }
    throw new Fail(404, 404, "not found");
  }

  /** api-parenting.service.example/v1/api; s as in api. */
  private JsonElement parenting(String[] s, Map<String, String> q, String base) {
    if (s.length == 3 && s[1].equals("main_category") && db.getAsJsonObject("main_categories").has(s[2])) {
      JsonArray data = new JsonArray();
      for (JsonElement c : db.getAsJsonObject("main_categories").getAsJsonArray(s[2])) {
        JsonObject o = c.getAsJsonObject().deepCopy();
        o.remove("playlists");
        data.add(o);
      }
      JsonObject r = new JsonObject();
      r.add("data", data);
      return r;
    }
    if (s.length == 3 && s[1].equals("category")) {
      for (Map.Entry<String, JsonElement> type : db.getAsJsonObject("main_categories").entrySet())
        for (JsonElement c : type.getValue().getAsJsonArray()) if (str(c, "id").equals(s[2])) {
          List<JsonElement> list = new ArrayList<>();
          for (JsonElement id : c.getAsJsonObject().getAsJsonArray("playlists")) list.add(playlist(find(playlists, id.getAsString())));
          return page("data", list, q, base);
        }
    }
    if (s.length == 3 && s[1].equals("user-collection") && s[2].equals("song"))
      return page("songs", withAlbums(account(q.get("access_token")).getAsJsonArray("collection")), q, base);
    throw new Fail(404, 404, "not found");
  }

  /** Checks in order: known track, device_id, auth decrypting to a known token, a premium account; then silent MP3. */
  private void ticket(HttpExchange x, String id, Map<String, String> q) throws IOException {
    JsonObject track = find(tracks, id);
    if (q.getOrDefault("device_id", "").isEmpty()) throw new Fail(403, 4, "device_id is required");
    JsonObject a = null;
    try {
      Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(id.getBytes(StandardCharsets.UTF_8), 16), "AES"));
      a = accounts.get(new String(c.doFinal(Base64.getDecoder().decode(q.get("auth"))), StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      // Missing, not Base64 or not decrypting: no account.
    }
    if (a == null) throw new Fail(403, 0, "invalid auth");
    if (!a.get("is_prime").getAsBoolean() && !str(a, "account_status").equals("PREMIUM")) throw new Fail(403, 1, "premium account required");
    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: 417-byte frames of 1152 samples, all-zero (silent) data.
    int frames = (int) Math.ceil(track.get("duration").getAsLong() * 44.1 / 1152);
    byte[] mp3 = new byte[frames * 417];
    for (int i = 0; i < mp3.length; i += 417) {
      mp3[i] = (byte) 0xFF; mp3[i + 1] = (byte) 0xFB; mp3[i + 2] = (byte) 0x90; mp3[i + 3] = (byte) 0xC0;
    }
    x.getResponseHeaders().set("Accept-Ranges", "bytes");
    String range = x.getRequestHeaders().getFirst("Range");
    if (range == null || !range.matches("bytes=\\d+-\\d*")) { send(x, 200, "audio/mpeg", mp3); return; }
    String[] r = range.substring(6).split("-", -1);
    int from = Integer.parseInt(r[0]), to = r[1].isEmpty() ? mp3.length - 1 : Math.min(Integer.parseInt(r[1]), mp3.length - 1);
    if (from >= mp3.length || from > to) {
      x.getResponseHeaders().set("Content-Range", "bytes */" + mp3.length);
      send(x, 416, "audio/mpeg", new byte[0]);
      return;
    }
    x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + mp3.length);
    send(x, 206, "audio/mpeg", Arrays.copyOfRange(mp3, from, to + 1));
  }

  /** A 16x16 PNG in one colour taken from the name, so image loaders get a real picture. */
  private static void png(HttpExchange x, String name) throws IOException {
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, name.hashCode() & 0xFFFFFF);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    send(x, 200, "image/png", out.toByteArray());
  }

  /** items[offset, offset+limit) under key, with paging and summary; a missing limit is default_limit. */
  private JsonObject page(String key, List<JsonElement> items, Map<String, String> q, String base) {
    int total = items.size(), offset = number(q.get("offset"), 0), limit = number(q.get("limit"), defaultLimit);
    JsonArray data = new JsonArray();
    for (int i = offset; i < Math.min(total, offset + limit); i++) data.add(items.get(i));
    JsonObject paging = new JsonObject(), summary = new JsonObject(), r = new JsonObject();
    paging.addProperty("offset", offset);
    paging.addProperty("limit", limit);
    paging.addProperty("next", offset + limit < total ? base + "?offset=" + (offset + limit) + "&limit=" + limit : null);
    paging.addProperty("previous", offset > 0 ? base + "?offset=" + Math.max(0, offset - limit) + "&limit=" + limit : null);
    summary.addProperty("total", total);
    r.add(key, data);
    r.add("paging", paging);
    r.add("summary", summary);
    return r;
  }

  private static int number(String s, int fallback) {
    return s == null ? fallback : Integer.parseInt(s);
  }

  private List<JsonElement> withAlbums(JsonArray ids) {
    List<JsonElement> list = new ArrayList<>();
    for (JsonElement id : ids) {
      JsonObject t = find(tracks, id.getAsString()).deepCopy();
      t.add("album", trackAlbum.get(id.getAsString()));
      list.add(t);
    }
    return list;
  }

  /** Playlist fields without tracks, the owner joined from people. */
  private JsonObject playlist(JsonObject p) {
    JsonObject r = p.deepCopy();
    r.remove("tracks");
    r.add("owner", person(str(p, "owner")));
    return r;
  }

  private JsonObject person(String id) {
    JsonObject r = db.getAsJsonObject("people").getAsJsonObject(id).deepCopy();
    r.addProperty("id", id);
    return r;
  }

  private JsonObject account(String token) {
    JsonObject a = token == null ? null : accounts.get(token);
    if (a == null) throw new Fail(401, 401, "invalid access_token");
    return a;
  }

  private static JsonObject find(Map<String, JsonObject> map, String id) {
    JsonObject o = map.get(id);
    if (o == null) throw new Fail(404, 404, "unknown id: " + id);
    return o;
  }

  private static String str(JsonElement o, String key) {
    return o.getAsJsonObject().get(key).getAsString();
  }

  private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    x.getResponseBody().write(body);
  }
}

package com.teldalia.stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's HTTP API, which can't be had here: a small working replacement that serves
 * what CarApi, CarBrowser, MediaPlaybackService and NativeExoPlayer call, computed from the data in
 * stubs/api-data.json and the request. Stream links redirect to signed, expiring links of audio
 * (WAV tones) and artwork (PNG) that it serves itself. Listens on 127.0.0.1 only.
 *
 * <p>Run: {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.teldalia.stubapi.ApiStub -Dexec.args=8787}
 */
public final class ApiStub {

  static final int PAGE = 20;
  static final long LINK_TTL_S = 600;
  private static final int RATE = 8000;

  private final JSONObject data;
  private final String authorization;
  private final Map<String, JSONObject> songs = new HashMap<>();
  private final Map<String, JSONObject> playlists = new HashMap<>();
  private final Map<String, JSONObject> albums = new HashMap<>();
  private final Set<String> liked = new LinkedHashSet<>();
  private HttpServer server;
  private String origin;

  public ApiStub(Path dataFile) throws Exception {
    data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
    authorization = data.getString("authorization");
    index(data.getJSONArray("songs"), songs);
    index(data.getJSONArray("playlists"), playlists);
    index(data.getJSONArray("albums"), albums);
    JSONArray likedIds = data.getJSONArray("liked");
    for (int i = 0; i < likedIds.length(); i++) liked.add(likedIds.getString(i));
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
    ApiStub stub = new ApiStub(Paths.get(args.length > 1 ? args[1] : "stubs/api-data.json"));
    stub.start(port);
    System.out.println("API stub at " + stub.origin() + "  Authorization: " + stub.authorization());
  }

  /** Starts serving on 127.0.0.1; port 0 takes a free one. */
  public ApiStub start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception e) {
        send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      } finally {
        exchange.close();
      }
    });
    server.start();
    origin = "http://127.0.0.1:" + server.getAddress().getPort();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  public String origin() {
    return origin;
  }

  /** The Authorization header value that the API accepts. */
  public String authorization() {
    return authorization;
  }

  public synchronized boolean isLiked(String songId) {
    return liked.contains(songId);
  }

  private void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    if (path.startsWith("audio/") || path.startsWith("art/")) {
      serveMedia(exchange, path, query);
      return;
    }
    if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      send(exchange, 401, "application/json", "{\"message\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String[] parts = path.split("/");
    int page = Integer.parseInt(query.getOrDefault("page", "0"));
    Object body;
    if (path.startsWith("song/stream/")) {
      String hash = path.substring("song/stream/".length());
      if (songByHash(hash) == null) {
        send(exchange, 404, "text/plain", new byte[0]);
        return;
      }
      long expires = System.currentTimeMillis() / 1000 + LINK_TTL_S;
      exchange.getResponseHeaders().set("Location",
          origin + "/audio/" + hash + ".wav?e=" + expires + "&s=" + sign(hash + expires));
      send(exchange, 302, "text/plain", new byte[0]);
      return;
    } else if ("POST".equals(exchange.getRequestMethod()) && (path.equals("song/like") || path.equals("song/unlike"))) {
      String songId = new JSONObject(readBody(exchange.getRequestBody())).getString("songId");
      synchronized (this) {
        if (path.equals("song/like")) liked.add(songId); else liked.remove(songId);
      }
      body = new JSONObject().put("ok", true);
    } else if (path.equals("home/page")) {
      body = home();
    } else if (path.equals("song/liked")) {
      synchronized (this) {
        body = new JSONObject().put("data", page(songList(new JSONArray(liked)), page));
      }
    } else if (parts.length == 3 && parts[0].equals("playlist") && parts[2].equals("songs")) {
      body = new JSONObject().put("data", page(songList(playlists.get(parts[1]).getJSONArray("songs")), page));
    } else if (parts.length == 3 && parts[0].equals("album") && parts[2].equals("songs")) {
      body = new JSONObject().put("data", songList(albums.get(parts[1]).getJSONArray("songs")));
    } else if (path.equals("playlist/my")) {
      body = new JSONObject().put("data", page(filter(playlists, "owner", "me"), page));
    } else if (path.equals("playlist/following")) {
      body = new JSONObject().put("data", page(filter(playlists, "followed", true), page));
    } else if (path.equals("album/following")) {
      body = new JSONObject().put("data", page(filter(albums, "followed", true), page));
    } else if (path.equals("history")) {
      body = history();
    } else if (path.equals("search")) {
      body = new JSONObject().put("data", search(query.getOrDefault("q", ""), page));
    } else if (path.equals("song/like/check")) {
      JSONArray out = new JSONArray();
      synchronized (this) {
        for (String id : query.getOrDefault("songsIds", "").split(",")) if (liked.contains(id)) out.put(id);
      }
      body = out;
    } else {
      send(exchange, 404, "application/json", "{\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JSONObject home() throws Exception {
    JSONObject home = data.getJSONObject("home");
    JSONObject out = new JSONObject();
    for (java.util.Iterator<String> keys = home.keys(); keys.hasNext(); ) {
      String shelf = keys.next();
      Object value = home.get(shelf);
      if (shelf.equals("todayPlaylist")) {
        out.put(shelf, playlist(playlists.get((String) value)));
      } else if (shelf.equals("madeForYou")) {
        JSONArray blocks = new JSONArray();
        for (int i = 0; i < ((JSONArray) value).length(); i++) {
          JSONObject block = ((JSONArray) value).getJSONObject(i);
          JSONArray blockSongs = songList(block.getJSONArray("songs"));
          blocks.put(new JSONObject().put("title", block.getString("title")).put("songs", blockSongs)
              .put("image", blockSongs.length() > 0 ? blockSongs.getJSONObject(0).get("image") : new JSONObject()));
        }
        out.put(shelf, blocks);
      } else if (shelf.equals("newPlaylists")) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ((JSONArray) value).length(); i++) list.put(playlist(playlists.get(((JSONArray) value).getString(i))));
        out.put(shelf, list);
      } else if (shelf.equals("newPersianAlbums")) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ((JSONArray) value).length(); i++) list.put(album(albums.get(((JSONArray) value).getString(i))));
        out.put(shelf, list);
      } else {
        out.put(shelf, songList((JSONArray) value));
      }
    }
    return out;
  }

  private JSONArray history() throws Exception {
    JSONArray entries = data.getJSONArray("history");
    JSONArray out = new JSONArray();
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      String type = entry.getString("type");
      String id = entry.getString("id");
      Object item = type.equals("song") ? song(songs.get(id))
          : type.equals("album") ? album(albums.get(id)) : playlist(playlists.get(id));
      out.put(new JSONObject().put("type", type).put(type, item));
    }
    return out;
  }

  private JSONArray search(String q, int page) throws Exception {
    String needle = q.toLowerCase(Locale.ROOT).trim();
    JSONArray hits = new JSONArray();
    for (int i = 0; i < data.getJSONArray("songs").length(); i++) {
      JSONObject s = data.getJSONArray("songs").getJSONObject(i);
      String text = (s.getString("title") + " " + s.getJSONArray("artists").getJSONObject(0).getString("fullName"))
          .toLowerCase(Locale.ROOT);
      if (!needle.isEmpty() && text.contains(needle)) hits.put(new JSONObject().put("type", "song").put("song", song(s)));
    }
    return page(hits, page);
  }

  /** A song as the API gives it: artwork URLs made absolute on this server. */
  private JSONObject song(JSONObject s) throws Exception {
    JSONObject out = new JSONObject(s.toString());
    JSONObject cover = out.getJSONObject("image").getJSONObject("cover");
    cover.put("url", origin + cover.getString("url"));
    return out;
  }

  private JSONObject playlist(JSONObject p) throws Exception {
    JSONArray ids = p.getJSONArray("songs");
    JSONObject first = songs.get(ids.getString(0));
    return new JSONObject().put("id", p.getString("id")).put("title", p.getString("title"))
        .put("tracksCount", ids.length()).put("image", song(first).getJSONObject("image"));
  }

  private JSONObject album(JSONObject a) throws Exception {
    JSONObject first = songs.get(a.getJSONArray("songs").getString(0));
    return new JSONObject().put("id", a.getString("id")).put("name", a.getString("name"))
        .put("artists", a.getJSONArray("artists")).put("image", song(first).getJSONObject("image"));
  }

  private JSONArray songList(JSONArray ids) throws Exception {
    JSONArray out = new JSONArray();
    for (int i = 0; i < ids.length(); i++) out.put(song(songs.get(ids.getString(i))));
    return out;
  }

  private JSONArray filter(Map<String, JSONObject> items, String key, Object value) throws Exception {
    JSONArray out = new JSONArray();
    for (JSONObject item : items.values()) {
      if (!value.equals(item.get(key))) continue;
      out.put(item.has("title") ? playlist(item) : album(item));
    }
    return out;
  }

  private static JSONArray page(JSONArray all, int page) throws Exception {
    JSONArray out = new JSONArray();
    for (int i = page * PAGE; i < Math.min(all.length(), (page + 1) * PAGE); i++) out.put(all.get(i));
    return out;
  }

  private JSONObject songByHash(String hash) throws Exception {
    for (JSONObject s : songs.values()) {
      JSONObject audio = s.getJSONObject("audio");
      for (java.util.Iterator<String> keys = audio.keys(); keys.hasNext(); ) {
        if (hash.equals(audio.getString(keys.next()))) return s;
      }
    }
    return null;
  }

  private void serveMedia(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
    String name = path.substring(path.indexOf('/') + 1, path.lastIndexOf('.'));
    if (path.startsWith("art/")) {
      send(exchange, songs.containsKey(name) ? 200 : 404, "image/png", songs.containsKey(name) ? png(name) : new byte[0]);
      return;
    }
    long expires = Long.parseLong(query.getOrDefault("e", "0"));
    JSONObject song = songByHash(name);
    if (song == null || !sign(name + expires).equals(query.get("s"))
        || expires < System.currentTimeMillis() / 1000) {
      send(exchange, 403, "text/plain", new byte[0]);
      return;
    }
    send(exchange, 200, "audio/wav", wav(name, song.getInt("duration")));
  }

  private String sign(String text) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest((authorization + "|" + text).getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < 8; i++) out.append(String.format("%02x", digest[i]));
    return out.toString();
  }

  /** A mono 16-bit PCM tone whose pitch follows the hash, as long as the song. */
  public static byte[] wav(String hash, int seconds) {
    int samples = RATE * seconds;
    double hz = 220 + Math.floorMod(hash.hashCode(), 440);
    ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
    for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE)));
    return b.array();
  }

  /** A 64x64 PNG of one colour taken from the id. */
  public static byte[] png(String id) throws IOException {
    int rgb = id.hashCode() & 0xFFFFFF;
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < 64; y++) {
      raw.write(0);
      for (int x = 0; x < 64; x++) {
        raw.write(rgb >> 16);
        raw.write((rgb >> 8) & 0xFF);
        raw.write(rgb & 0xFF);
      }
    }
    Deflater deflater = new Deflater();
    deflater.setInput(raw.toByteArray());
    deflater.finish();
    byte[] buf = new byte[65536];
    byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put((byte) 8).put((byte) 2).array());
    chunk(out, "IDAT", idat);
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
    byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
    out.write(ByteBuffer.allocate(4).putInt(body.length).array());
    out.write(typeBytes);
    out.write(body);
    CRC32 crc = new CRC32();
    crc.update(typeBytes);
    crc.update(body);
    out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }

  private static void index(JSONArray items, Map<String, JSONObject> into) throws Exception {
    for (int i = 0; i < items.length(); i++) into.put(items.getJSONObject(i).getString("id"), items.getJSONObject(i));
  }

  private static Map<String, String> query(String raw) throws Exception {
    Map<String, String> out = new HashMap<>();
    if (raw == null) return out;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return out;
  }

  private static String readBody(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }
}

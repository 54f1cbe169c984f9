// Stand-in for the app's server: one HTTPS server on 127.0.0.1 that answers for server.example,
// owner-api.example and updates.example (told apart by path only). All state lives in memory,
// seeded from stubs/server-data.json; every answer is computed from that state. It runs in its own
// JVM (Robolectric's Conscrypt breaks the JDK TLS server), started from the project folder:
//   java -cp <test class path> stubs.StubServer <stub-server.p12> [<port, default 443> [<address, default 127.0.0.1>]]
// Times are epoch milliseconds.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
  static final Path DIR = Path.of("stubs");
  static final String PACKAGE = "com.minotor.tuvision.owner";
  // MobileUpdater's pinned SIGNER: releases name it, but no key for it exists here.
  static final String SIGNER = "2423da09bfe8327e7dc9d945dd2c8b52c448c0d0f3ef3ade73d5642c6e762cb1";
  static final Pattern CURSOR = Pattern.compile("r1\\.([a-f0-9]{64})\\.([1-9][0-9]{0,2})");

  static final class Account {
    String name, password, role;
    boolean enabled = true;
    List<String> channels = new ArrayList<>(), favorites = new ArrayList<>();
    Map<String, String> recovery = new LinkedHashMap<>();
    String photoId;
    byte[] photo;
    boolean staff() { return !role.equals("viewer"); }
  }

  static final class Channel {
    String id, name, url;
    boolean enabled;
    JSONArray programmes = new JSONArray();
    List<Integer> ratings = new ArrayList<>();
  }

  static final class Ticket {
    String id, user, subject;
    long updated;
    List<JSONObject> messages = new ArrayList<>();
    Map<String, Long> read = new HashMap<>();
  }

  record Bytes(String type, byte[] data) {}

  static final class Fail extends RuntimeException {
    final int status;
    Fail(int status, String message) { super(message, null, false, false); this.status = status; }
  }

  final SecureRandom random = new SecureRandom();
  final Map<String, Account> accounts = new LinkedHashMap<>();
  final Map<String, Channel> channels = new LinkedHashMap<>();
  final Map<String, Ticket> tickets = new LinkedHashMap<>();
  final List<JSONObject> releases = new ArrayList<>();
  final Map<String, String> viewers = new HashMap<>(), owners = new HashMap<>();
  final Map<String, Path> apks = new HashMap<>();
  JSONArray questions;
  long clock;

  public static void main(String[] args) throws Exception {
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
    char[] password = "changeit".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(args[0]))) { store.load(in, password); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    StubServer stub = new StubServer();
    stub.load();
    HttpsServer server = HttpsServer.create(new InetSocketAddress(args.length > 2 ? args[2] : "127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", stub::handle);
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("stub server ready on " + port);
    System.out.flush();
  }

  synchronized void load() throws Exception {
    JSONObject seed = new JSONObject(Files.readString(DIR.resolve("server-data.json")));
    accounts.clear(); channels.clear(); tickets.clear(); releases.clear(); viewers.clear(); owners.clear(); apks.clear();
    questions = seed.getJSONArray("questions");
    JSONArray list = seed.getJSONArray("channels");
    for (int i = 0; i < list.length(); i++) {
      JSONObject s = list.getJSONObject(i);
      Channel c = new Channel();
      c.id = s.getString("id"); c.name = s.getString("name"); c.url = s.getString("streamUrl");
      c.enabled = s.optBoolean("enabled", true);
      c.programmes = s.optJSONArray("programmes") == null ? new JSONArray() : s.getJSONArray("programmes");
      JSONArray scores = s.optJSONArray("ratings");
      for (int j = 0; scores != null && j < scores.length(); j++) c.ratings.add(scores.getInt(j));
      channels.put(c.id, c);
    }
    list = seed.getJSONArray("accounts");
    for (int i = 0; i < list.length(); i++) {
      JSONObject s = list.getJSONObject(i);
      Account a = new Account();
      a.name = name(s.getString("username")); a.password = s.getString("password"); a.role = s.getString("role");
      a.enabled = s.optBoolean("enabled", true);
      a.channels = s.has("channels") ? strings(s.getJSONArray("channels")) : new ArrayList<>(channels.keySet());
      if (s.has("favorites")) a.favorites = strings(s.getJSONArray("favorites"));
      JSONObject answers = s.optJSONObject("recovery");
      for (String id : answers == null ? List.<String>of() : strings(answers.names())) a.recovery.put(id, sha(norm(answers.getString(id))));
      accounts.put(a.name, a);
    }
    long now = System.currentTimeMillis();
    list = seed.getJSONArray("tickets");
    for (int i = 0; i < list.length(); i++) {
      JSONObject s = list.getJSONObject(i);
      Ticket t = new Ticket();
      t.id = s.getString("id"); t.user = name(s.getString("username")); t.subject = s.getString("subject");
      JSONArray messages = s.getJSONArray("messages");
      for (int j = 0; j < messages.length(); j++) {
        JSONObject m = messages.getJSONObject(j);
        long at = now - m.getLong("minutesAgo") * 60_000L;
        t.messages.add(o("from", m.getString("from"), "text", m.getString("text"), "at", at));
        t.read.put(m.getString("from"), at);
        t.updated = at;
      }
      tickets.put(t.id, t);
    }
    list = seed.getJSONArray("releases");
    for (int i = 0; i < list.length(); i++) releases.add(list.getJSONObject(i));
    try (var files = Files.list(DIR.resolve("apks"))) {
      for (Path file : (Iterable<Path>) files::iterator) apks.put(sha(Files.readAllBytes(file)), file);
    }
  }

  void handle(HttpExchange x) {
    int status = 200;
    Object out;
    try {
      byte[] raw = x.getRequestBody().readAllBytes();
      String text = new String(raw, StandardCharsets.UTF_8).trim();
      JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      // The app sends PATCH as POST with X-HTTP-Method-Override: PATCH.
      String method = x.getRequestMethod().equals("POST")
          && "PATCH".equals(x.getRequestHeaders().getFirst("X-HTTP-Method-Override")) ? "PATCH" : x.getRequestMethod();
      String auth = x.getRequestHeaders().getFirst("Authorization");
      String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
      Map<String, String> query = new HashMap<>();
      String q = x.getRequestURI().getRawQuery();
      if (q != null) for (String part : q.split("&")) {
        int eq = part.indexOf('=');
        query.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
      }
      synchronized (this) { out = route(method, x.getRequestURI().getRawPath(), query, body, token); }
    } catch (Fail f) {
      status = f.status; out = o("error", f.getMessage());
    } catch (JSONException | IllegalArgumentException e) {
      status = 400; out = o("error", "Solicitud no válida.");
    } catch (Exception e) {
      status = 500; out = o("error", "Error interno del servidor.");
    }
    try {
      Bytes bytes = out instanceof Bytes b ? b
          : new Bytes("application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
      x.getResponseHeaders().set("Content-Type", bytes.type());
      x.sendResponseHeaders(status, bytes.data().length);
      try (OutputStream o = x.getResponseBody()) { o.write(bytes.data()); }
    } catch (Exception ignored) {
      x.close();
    }
  }

  Object route(String m, String p, Map<String, String> q, JSONObject b, String t) throws Exception {
    switch (m + " " + p) {
      case "POST /__reset": load(); return ok(); // the stand-in's own test hook: back to the seed state
      case "POST /api/login": return login(b, false);
      case "POST /api/mobile-owner/login": return login(b, true);
      case "POST /api/logout": viewers.remove(t); return ok();
      case "POST /api/mobile-owner/logout": owners.remove(t); return ok();
      case "GET /api/recovery/status": {
        Account a = viewer(t);
        return o("role", a.role, "configured", a.recovery.size() >= 2);
      }
      case "GET /api/catalog": {
        Account a = viewer(t);
        JSONArray list = new JSONArray();
        for (Channel c : channels.values()) if (watchable(a, c)) list.put(o("id", c.id, "name", c.name));
        return o("channels", list);
      }
      case "GET /api/guide": {
        Account a = viewer(t);
        JSONObject guide = new JSONObject();
        for (String id : q.getOrDefault("ids", "").split(",")) {
          Channel c = channels.get(id);
          if (c != null && watchable(a, c)) guide.put(id, guide(c));
        }
        return o("guide", guide);
      }
      case "GET /api/favorites": return o("favorites", new JSONArray(viewer(t).favorites));
      case "POST /api/favorites": return favorites(viewer(t), b);
      case "GET /api/ratings-summary": return ratings(q);
      case "POST /api/play", "POST /api/playback-check": {
        Account a = viewer(t);
        Channel c = channels.get(b.optString("id"));
        if (c == null) throw fail(404, "Canal no encontrado.");
        if (!watchable(a, c)) throw fail(403, "Este canal no está disponible para tu cuenta.");
        return p.equals("/api/play") ? o("url", c.url) : ok();
      }
      case "GET /api/recovery/questions": return o("questions", questions);
      case "POST /api/recovery/setup": return setup(viewer(t), b);
      case "POST /api/recovery/challenge": {
        Account a = accounts.get(name(b.optString("username")));
        if (a == null || a.recovery.size() < 2) throw fail(404, "Esa cuenta no tiene preguntas de recuperación.");
        JSONArray list = new JSONArray();
        for (int i = 0; i < questions.length(); i++) {
          if (a.recovery.containsKey(questions.getJSONObject(i).getString("id"))) list.put(questions.get(i));
        }
        return o("questions", list);
      }
      case "POST /api/recovery/reset": return reset(b);
      case "POST /api/account/password": {
        Account a = viewer(t);
        if (!a.password.equals(b.optString("current"))) throw fail(403, "La contraseña actual no es correcta.");
        a.password = newPassword(b.optString("password"));
        revoke(a);
        return ok();
      }
      case "GET /api/support/tickets": {
        Account a = viewer(t);
        JSONArray list = new JSONArray();
        for (Ticket k : visible(a)) list.put(ticket(k, a));
        return o("tickets", list);
      }
      case "POST /api/support/tickets": {
        Account a = viewer(t);
        String subject = b.optString("subject").trim(), text = b.optString("message").trim();
        if (subject.isEmpty() || subject.length() > 120 || text.isEmpty() || text.length() > 4000) {
          throw fail(400, "Escribe un asunto (hasta 120 caracteres) y un mensaje.");
        }
        Ticket k = new Ticket();
        k.id = hex(16); k.user = a.name; k.subject = subject;
        write(k, a, text);
        tickets.put(k.id, k);
        return o("ticket", ticket(k, a));
      }
      case "GET /api/support/notifications": {
        Account a = viewer(t);
        return o("unread", unread(a), "items", notifications(a));
      }
      case "POST /api/support/notifications/clear": {
        Account a = viewer(t);
        long now = now();
        for (Ticket k : visible(a)) k.read.put(a.name, now);
        return o("ok", true, "unread", 0);
      }
      case "GET /api/profile/photo": return photo(viewer(t));
      case "POST /api/profile/photo": {
        Account a = viewer(t);
        byte[] image = Base64.getMimeDecoder().decode(b.getString("imageBase64"));
        if (image.length < 4 || image.length > 200 * 1024 || (image[0] & 255) != 0xFF || (image[1] & 255) != 0xD8) {
          throw fail(400, "La foto debe ser una imagen JPEG de hasta 200 KB.");
        }
        a.photo = image; a.photoId = hex(16);
        return photo(a);
      }
      case "DELETE /api/profile/photo": {
        Account a = viewer(t);
        a.photo = null; a.photoId = null;
        return photo(a);
      }
      case "GET /api/mobile-owner/accounts": {
        manager(t);
        JSONArray list = new JSONArray();
        for (Account a : accounts.values()) list.put(account(a));
        return o("accounts", list);
      }
      case "POST /api/mobile-owner/accounts": manager(t); return create(b);
      case "GET /api/mobile-owner/channels": {
        manager(t);
        JSONArray list = new JSONArray();
        for (Channel c : channels.values()) list.put(channel(c));
        return o("channels", list);
      }
      case "GET /api/mobile-owner/releases": {
        manager(t);
        JSONArray list = new JSONArray();
        for (int i = releases.size() - 1; i >= 0; i--) list.put(releases.get(i));
        return o("releases", list);
      }
      case "POST /api/mobile-owner/releases": manager(t); return publish(b);
      case "DELETE /api/mobile-owner/releases": {
        manager(t);
        if (releases.isEmpty()) throw fail(404, "No hay versiones publicadas.");
        releases.remove(releases.size() - 1);
        return ok();
      }
      case "GET /api/mobile-releases/latest":
        return o("release", releases.isEmpty() ? null : releases.get(releases.size() - 1));
      default:
    }
    if (p.startsWith("/api/support/tickets/")) return ticketRoute(m, p.substring(21), b, viewer(t));
    if (p.startsWith("/api/mobile-owner/accounts/")) return accountRoute(m, p.substring(27), b, manager(t));
    if (p.startsWith("/api/mobile-owner/channels/") && (m.equals("POST") || m.equals("PATCH"))) {
      manager(t);
      if (m.equals("PATCH") && !channels.containsKey(p.substring(27))) throw fail(404, "Canal no encontrado.");
      return upsert(p.substring(27), b);
    }
    if (p.startsWith("/api/profile/photos/") && m.equals("GET")) {
      viewer(t);
      for (Account a : accounts.values()) {
        if (a.photo != null && p.substring(20).equals(a.photoId)) return new Bytes("image/jpeg", a.photo);
      }
      throw fail(404, "Foto no encontrada.");
    }
    if (p.startsWith("/api/mobile-releases/") && p.endsWith(".apk") && m.equals("GET")) {
      Path file = apks.get(p.substring(21, p.length() - 4));
      if (file != null) return new Bytes("application/vnd.android.package-archive", Files.readAllBytes(file));
    }
    throw fail(404, "No encontrado.");
  }

  // Sign-in and accounts

  JSONObject login(JSONObject b, boolean management) {
    Account a = accounts.get(name(b.optString("username")));
    if (a == null || !a.password.equals(b.optString("password"))) throw fail(401, "Usuario o contraseña incorrectos.");
    if (!a.enabled) throw fail(401, "Esta cuenta está desactivada.");
    if (management && !a.staff()) throw fail(403, "Esta función requiere una cuenta de propietario o administrador.");
    boolean persistent = b.optBoolean("persistent");
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
    (management ? owners : viewers).put(token, a.name);
    return o("token", token, "role", a.role, "username", a.name, "persistent", persistent,
        "expiresInSeconds", management ? 3600 : persistent ? 2_592_000 : 43_200);
  }

  Account viewer(String token) {
    Account a = accounts.get(viewers.get(token));
    if (a == null) throw fail(401, "Tu sesión terminó. Inicia sesión de nuevo.");
    return a;
  }

  Account manager(String token) {
    Account a = accounts.get(owners.get(token));
    if (a == null) throw fail(401, "Tu sesión de propietario terminó. Inicia sesión de nuevo.");
    if (!a.staff()) throw fail(403, "Esta función requiere una cuenta de propietario o administrador.");
    return a;
  }

  void revoke(Account a) {
    viewers.values().removeIf(a.name::equals);
    owners.values().removeIf(a.name::equals);
  }

  JSONObject create(JSONObject b) throws JSONException {
    String name = name(b.optString("username"));
    String role = b.optString("role", "viewer");
    if (!name.matches("[a-z0-9._@ -]{3,64}")) {
      throw fail(400, "El usuario debe tener de 3 a 64 caracteres: letras, números, espacios, punto, guion, guion bajo o @.");
    }
    if (!role.matches("viewer|owner|admin")) throw fail(400, "Rol no válido.");
    if (accounts.containsKey(name)) throw fail(409, "Ya existe una cuenta con ese usuario.");
    String password = b.optString("password");
    Account a = new Account();
    a.name = name; a.role = role; a.password = password.isEmpty() ? generated() : newPassword(password);
    a.channels = new ArrayList<>(channels.keySet());
    accounts.put(name, a);
    return o("account", account(a), "password", a.password);
  }

  Object accountRoute(String m, String rest, JSONObject b, Account manager) throws JSONException {
    boolean favorites = rest.endsWith("/favorites");
    if (favorites) rest = rest.substring(0, rest.length() - 10);
    Account a = accounts.get(name(rest.replace("%20", " ").replace("%40", "@")));
    if (a == null) throw fail(404, "Cuenta no encontrada.");
    if (favorites) return m.equals("GET") ? o("favorites", new JSONArray(a.favorites)) : favorites(a, b);
    if (m.equals("DELETE")) {
      revoke(a);
      accounts.remove(a.name);
      return ok();
    }
    if (m.equals("PATCH")) {
      if (b.has("channels")) a.channels = known(b.getJSONArray("channels"));
      if (b.has("enabled")) a.enabled = b.getBoolean("enabled");
      if (!a.enabled) revoke(a);
      return o("account", account(a));
    }
    if (!m.equals("POST")) throw fail(404, "No encontrado.");
    a.password = generated();
    revoke(a);
    return o("username", a.name, "password", a.password);
  }

  JSONObject account(Account a) {
    return o("username", a.name, "role", a.role, "enabled", a.enabled, "channels", new JSONArray(a.channels), "photoId", a.photoId);
  }

  JSONObject favorites(Account a, JSONObject b) throws JSONException {
    List<String> ids = known(b.getJSONArray("favorites"));
    a.favorites = ids.size() > 100 ? ids.subList(0, 100) : ids;
    return o("favorites", new JSONArray(a.favorites));
  }

  List<String> known(JSONArray ids) throws JSONException {
    List<String> out = new ArrayList<>();
    for (String id : strings(ids)) {
      if (!channels.containsKey(id)) throw fail(400, "Canal desconocido: " + id);
      if (!out.contains(id)) out.add(id);
    }
    return out;
  }

  String newPassword(String password) {
    if (password.length() < 8) throw fail(400, "La contraseña debe tener al menos 8 caracteres.");
    return password;
  }

  String generated() {
    String letters = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < 12; i++) out.append(letters.charAt(random.nextInt(letters.length())));
    return out.toString();
  }

  // Recovery

  JSONObject setup(Account a, JSONObject b) throws JSONException {
    Map<String, String> answers = answers(b);
    for (String id : answers.keySet()) if (question(id) == null) throw fail(400, "Pregunta desconocida.");
    if (answers.size() < 2) throw fail(400, "Responde al menos dos preguntas distintas.");
    a.recovery = answers;
    return ok();
  }

  JSONObject reset(JSONObject b) throws JSONException {
    String password = newPassword(b.optString("password"));
    Account a = accounts.get(name(b.optString("username")));
    Map<String, String> given = answers(b);
    if (a == null || a.recovery.size() < 2
        || !a.recovery.entrySet().stream().allMatch(e -> e.getValue().equals(given.get(e.getKey())))) {
      throw fail(403, "Las respuestas no coinciden.");
    }
    a.password = password;
    revoke(a);
    return ok();
  }

  Map<String, String> answers(JSONObject b) throws JSONException {
    Map<String, String> out = new LinkedHashMap<>();
    JSONArray list = b.getJSONArray("answers");
    for (int i = 0; i < list.length(); i++) {
      JSONObject e = list.getJSONObject(i);
      String answer = norm(e.optString("answer"));
      if (!answer.isEmpty()) out.put(e.getString("id"), sha(answer));
    }
    return out;
  }

  JSONObject question(String id) throws JSONException {
    for (int i = 0; i < questions.length(); i++) {
      if (questions.getJSONObject(i).getString("id").equals(id)) return questions.getJSONObject(i);
    }
    return null;
  }

  // Channels, guide, ratings

  boolean watchable(Account a, Channel c) {
    return c.enabled && (a.staff() || a.channels.contains(c.id));
  }

  JSONObject channel(Channel c) {
    return o("id", c.id, "name", c.name, "streamUrl", c.url, "enabled", c.enabled);
  }

  // Programmes follow one another from midnight UTC, repeating; the six from the current one on.
  JSONArray guide(Channel c) throws JSONException {
    JSONArray out = new JSONArray();
    long now = System.currentTimeMillis(), start = now - now % 86_400_000L;
    for (int i = 0; c.programmes.length() > 0 && out.length() < 6; i++) {
      JSONObject p = c.programmes.getJSONObject(i % c.programmes.length());
      long end = start + Math.max(1, p.getInt("minutes")) * 60_000L;
      if (end > now) out.put(o("title", p.getString("title"), "start", start, "end", end));
      start = end;
    }
    return out;
  }

  JSONObject upsert(String id, JSONObject b) throws JSONException {
    if (!id.matches("[A-Za-z0-9_.-]{1,128}")) throw fail(400, "Identificador de canal no válido.");
    Channel c = channels.get(id);
    String name = b.optString("name", c == null ? "" : c.name).trim();
    String url = b.optString("streamUrl", c == null ? "" : c.url).trim();
    if (name.isEmpty()) throw fail(400, "El canal necesita un nombre.");
    if (!url.matches("https?://\\S+")) throw fail(400, "La señal debe ser una dirección http:// o https://.");
    if (c == null) {
      c = new Channel();
      c.id = id; c.enabled = true;
      channels.put(id, c);
    }
    c.name = name; c.url = url; c.enabled = b.optBoolean("enabled", c.enabled);
    return o("channel", channel(c));
  }

  JSONObject ratings(Map<String, String> q) throws Exception {
    int limit = Integer.parseInt(q.getOrDefault("limit", "20")), offset = 0;
    if (limit < 1 || limit > 20) throw fail(400, "El límite debe estar entre 1 y 20.");
    if (q.containsKey("cursor")) {
      Matcher cursor = CURSOR.matcher(q.get("cursor"));
      if (!cursor.matches() || !cursor.group(1).equals(mac(cursor.group(2)))) throw fail(400, "Cursor no válido.");
      offset = Integer.parseInt(cursor.group(2));
    }
    List<Channel> list = new ArrayList<>();
    for (Channel c : channels.values()) if (c.enabled) list.add(c);
    JSONArray items = new JSONArray();
    for (Channel c : list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()))) {
      double average = c.ratings.stream().mapToInt(Integer::intValue).average().orElse(0);
      items.put(o("channelId", c.id, "name", c.name, "average", Math.round(average * 10) / 10.0, "count", c.ratings.size()));
    }
    int next = offset + limit;
    return o("items", items, "nextCursor", next < list.size() && next <= 999 ? "r1." + mac("" + next) + "." + next : null);
  }

  String mac(String offset) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("stub-ratings-cursor".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    return HexFormat.of().formatHex(mac.doFinal(("r1." + offset).getBytes(StandardCharsets.UTF_8)));
  }

  // Support

  List<Ticket> visible(Account a) {
    List<Ticket> out = new ArrayList<>();
    for (Ticket k : tickets.values()) if (a.staff() || k.user.equals(a.name)) out.add(k);
    out.sort(Comparator.comparingLong((Ticket k) -> k.updated).reversed());
    return out;
  }

  Object ticketRoute(String m, String rest, JSONObject b, Account a) throws JSONException {
    String[] parts = rest.split("/");
    Ticket k = tickets.get(parts[0]);
    if (k == null || !visible(a).contains(k)) throw fail(404, "Consulta no encontrada.");
    if (parts.length == 1 && m.equals("GET")) {
      k.read.put(a.name, now());
      JSONArray messages = new JSONArray();
      for (JSONObject message : k.messages) messages.put(message);
      return o("ticket", ticket(k, a), "messages", messages);
    }
    if (parts.length == 1 && m.equals("DELETE")) {
      tickets.remove(k.id);
      return o("ok", true, "unread", unread(a));
    }
    if (parts.length == 2 && parts[1].equals("messages") && m.equals("POST")) {
      String text = b.optString("text").trim();
      if (text.isEmpty() || text.length() > 4000) throw fail(400, "Escribe un mensaje de hasta 4000 caracteres.");
      write(k, a, text);
      return o("ok", true, "ticket", ticket(k, a));
    }
    throw fail(404, "No encontrado.");
  }

  void write(Ticket k, Account a, String text) throws JSONException {
    long at = now();
    k.messages.add(o("from", a.name, "text", text, "at", at));
    k.updated = at;
    k.read.put(a.name, at);
  }

  JSONObject ticket(Ticket k, Account a) throws JSONException {
    boolean waiting = k.messages.get(k.messages.size() - 1).getString("from").equals(k.user);
    return o("id", k.id, "subject", k.subject, "username", k.user, "status", waiting ? "open" : "answered",
        "updatedAt", k.updated, "unread", unread(k, a));
  }

  // Messages from the other side (staff for the ticket's author, the author for staff) not yet read.
  int unread(Ticket k, Account a) throws JSONException {
    long seen = k.read.getOrDefault(a.name, 0L);
    int count = 0;
    for (JSONObject message : k.messages) {
      String from = message.getString("from");
      if (message.getLong("at") > seen && k.user.equals(from) != k.user.equals(a.name)) count++;
    }
    return count;
  }

  int unread(Account a) throws JSONException {
    int count = 0;
    for (Ticket k : visible(a)) count += unread(k, a);
    return count;
  }

  JSONArray notifications(Account a) throws JSONException {
    JSONArray items = new JSONArray();
    for (Ticket k : visible(a)) {
      if (unread(k, a) > 0) items.put(o("ticketId", k.id, "subject", k.subject, "at", k.updated, "count", unread(k, a)));
    }
    return items;
  }

  // Photos and releases

  JSONObject photo(Account a) {
    return o("photo", a.photoId == null ? null : o("id", a.photoId));
  }

  JSONObject publish(JSONObject b) throws JSONException {
    int code = b.getInt("versionCode");
    long size = b.getLong("size");
    String sha = b.optString("sha256").trim().toLowerCase(Locale.ROOT), name = b.optString("versionName").trim();
    if (code < 1 || name.isEmpty()) throw fail(400, "Indica el nombre y el código de la versión.");
    if (!sha.matches("[a-f0-9]{64}")) throw fail(400, "El SHA-256 debe tener 64 caracteres hexadecimales.");
    if (size < 1024 || size > 80L * 1024 * 1024) throw fail(400, "El tamaño debe estar entre 1 KB y 80 MB.");
    JSONObject release = o("packageName", PACKAGE, "versionCode", code, "versionName", name, "sha256", sha,
        "size", size, "signerSha256", SIGNER, "minSdk", b.optInt("minSdk", 23),
        "downloadPath", "/api/mobile-releases/" + sha + ".apk", "notes", b.optString("notes"), "publishedAt", now());
    releases.add(release);
    return o("release", release);
  }

  // Small helpers

  static JSONObject o(Object... pairs) {
    JSONObject out = new JSONObject();
    try {
      for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return out;
  }

  static JSONObject ok() { return o("ok", true); }

  static Fail fail(int status, String message) { return new Fail(status, message); }

  static List<String> strings(JSONArray array) throws JSONException {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
    return out;
  }

  // Usernames are kept lower-case with single inner spaces, as SessionStore stores them.
  static String name(String value) { return value.trim().replaceAll(" +", " ").toLowerCase(Locale.ROOT); }

  static String norm(String answer) { return answer.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT); }

  static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

  static String sha(String text) { return sha(text.getBytes(StandardCharsets.UTF_8)); }

  static String sha(byte[] data) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  byte[] bytes(int count) {
    byte[] out = new byte[count];
    random.nextBytes(out);
    return out;
  }

  String hex(int count) { return HexFormat.of().formatHex(bytes(count)); }

  long now() { return clock = Math.max(clock + 1, System.currentTimeMillis()); }
}

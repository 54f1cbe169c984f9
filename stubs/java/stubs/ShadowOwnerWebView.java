// Stand-in for the Android System WebView showing MainActivity's page (registered in
// robolectric.properties): serves the bundled assets on http://127.0.0.1:8080/ (stub.address) to a
// browser, gives that page the addJavascriptInterface objects (stubs/bridge.js) and runs there, in
// order, the scripts passed to evaluateJavascript. Other WebViews keep Robolectric's behaviour, except
// that, showing no page, they answer each script with null as a real WebView does for a blank page.
package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowOwnerWebView extends ShadowWebView {
  private static final String PAGE = "file:///android_asset/owner.html";
  private static final List<String> scripts = new CopyOnWriteArrayList<>();
  private static final Map<String, ValueCallback<String>> callbacks = new ConcurrentHashMap<>();
  private static final AtomicInteger ids = new AtomicInteger();
  private static final AtomicInteger clients = new AtomicInteger();
  private static HttpServer server;
  private static volatile ShadowOwnerWebView page;
  private static volatile boolean attached;
  private static volatile String lastUrl;

  @RealObject private WebView real;
  private final Map<String, Object> interfaces = new ConcurrentHashMap<>();
  // Scripts not yet handed out, and the browser page that gets them (0: none yet); guarded by this.
  private final Deque<String[]> queue = new ArrayDeque<>();
  private int client;

  /** A route of the stand-in's server; a failure answers 500. */
  public interface Route {
    void handle(HttpExchange exchange) throws Exception;
  }

  /** The WebView showing MainActivity's page, or null. */
  public static ShadowOwnerWebView page() { return page; }

  /** The object the page's WebView registered under name, or null. */
  public static Object javascriptInterface(String name) {
    ShadowOwnerWebView p = page;
    return p == null ? null : p.interfaces.get(name);
  }

  /** The scripts passed to the page's evaluateJavascript since it was loaded. */
  public static List<String> scripts() { return scripts; }

  /** The last URL any WebView loaded. */
  public static String lastUrl() { return lastUrl; }

  /** Whether a browser asked for the scripts of the page loaded last. */
  public static boolean attached() { return attached; }

  /** The address served on: stub.address (pom.xml stubArgs), as the stub server's. */
  public static String address() { return System.getProperty("stub.address", "127.0.0.1"); }

  /** Adds a route (the launcher's). */
  public static void handle(String path, Route route) {
    start();
    server.createContext(path, x -> {
      try {
        route.handle(x);
      } catch (Exception e) {
        e.printStackTrace();
        empty(x, 500);
      }
    });
  }

  public static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.getResponseHeaders().set("Cache-Control", "no-store");
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    x.getResponseBody().write(body);
    x.close();
  }

  private static void empty(HttpExchange x, int status) throws IOException {
    reply(x, status, "text/plain", new byte[0]);
  }

  @Implementation @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    lastUrl = url;
    if (!url.equals(PAGE)) return;
    scripts.clear();
    ShadowOwnerWebView old = page;
    page = this;
    attached = false;
    if (old != null) synchronized (old) { old.notifyAll(); }
    start();
  }

  @Implementation @Override
  protected void addJavascriptInterface(Object object, String name) {
    super.addJavascriptInterface(object, name);
    interfaces.put(name, object);
  }

  @Implementation @Override
  protected void removeJavascriptInterface(String name) {
    super.removeJavascriptInterface(name);
    interfaces.remove(name);
  }

  @Implementation @Override
  protected void destroy() {
    super.destroy();
    if (page != this) return;
    page = null;
    synchronized (this) { notifyAll(); }
  }

  @Implementation @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    if (page != this) {
      if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
      return;
    }
    scripts.add(script);
    String id = String.valueOf(ids.incrementAndGet());
    if (callback != null) callbacks.put(id, callback);
    synchronized (this) {
      queue.add(new String[] {id, script});
      notifyAll();
    }
  }

  private static synchronized void start() {
    if (server != null) return;
    try {
      server = HttpServer.create(new InetSocketAddress(address(), 8080), 0);
    } catch (IOException e) {
      System.err.println("WebView stand-in: cannot serve on " + address() + ":8080: " + e);
      return;
    }
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    handle("/", ShadowOwnerWebView::asset);
    handle("/__bridge.js", x -> reply(x, 200, "text/javascript", Files.readAllBytes(Path.of("stubs/bridge.js"))));
    handle("/__methods", ShadowOwnerWebView::methods);
    handle("/__call", ShadowOwnerWebView::call);
    handle("/__next", ShadowOwnerWebView::next);
    handle("/__done", x -> {
      ValueCallback<String> callback = callbacks.remove(x.getRequestURI().getQuery().substring(3));
      String value = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
      empty(x, 204);
    });
  }

  // Serves the asset only when the page's WebViewClient lets file:///android_asset/<name> load.
  private static void asset(HttpExchange x) throws IOException {
    ShadowOwnerWebView p = page;
    String name = x.getRequestURI().getPath().substring(1);
    if (p == null) { empty(x, 404); return; }
    WebResourceResponse intercepted = p.intercept("file:///android_asset/" + name);
    if (intercepted != null) {
      reply(x, 200, intercepted.getMimeType(), intercepted.getData().readAllBytes());
      return;
    }
    byte[] body;
    try (InputStream in = p.real.getContext().getAssets().open(name)) {
      body = in.readAllBytes();
    } catch (IOException e) {
      empty(x, 404);
      return;
    }
    if (name.equals("owner.html")) {
      String html = new String(body, StandardCharsets.UTF_8);
      int i = html.indexOf("<script");
      if (i < 0) i = html.length();
      body = (html.substring(0, i) + "<script src=\"/__bridge.js\"></script>" + html.substring(i))
          .getBytes(StandardCharsets.UTF_8);
    }
    reply(x, 200, URLConnection.guessContentTypeFromName(name) + "; charset=utf-8", body);
  }

  private WebResourceResponse intercept(String url) {
    WebViewClient client = getWebViewClient();
    if (client == null) return null;
    Uri uri = Uri.parse(url);
    return client.shouldInterceptRequest(real, new WebResourceRequest() {
      public Uri getUrl() { return uri; }
      public boolean isForMainFrame() { return url.equals(PAGE); }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
  }

  // {client, objects: {name: [method, ...]}}: the newest browser page gets the scripts from now on.
  private static void methods(HttpExchange x) throws Exception {
    ShadowOwnerWebView p = page;
    JSONObject objects = new JSONObject();
    int client = 0;
    if (p != null) {
      synchronized (p) {
        client = p.client = clients.incrementAndGet();
        p.notifyAll();
      }
      for (Map.Entry<String, Object> e : p.interfaces.entrySet()) {
        JSONArray names = new JSONArray();
        for (Method m : e.getValue().getClass().getMethods())
          if (m.isAnnotationPresent(JavascriptInterface.class)) names.put(m.getName());
        objects.put(e.getKey(), names);
      }
    }
    JSONObject o = new JSONObject().put("client", client).put("objects", objects);
    reply(x, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
  }

  // {name, method, args} -> the JSON return value; called off the main thread, as a WebView does.
  private static void call(HttpExchange x) throws Exception {
    JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    Object target = javascriptInterface(in.getString("name"));
    JSONArray args = in.getJSONArray("args");
    for (Method m : target == null ? new Method[0] : target.getClass().getMethods()) {
      if (!m.getName().equals(in.getString("method")) || m.getParameterCount() != args.length()
          || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
      Object[] values = new Object[args.length()];
      for (int i = 0; i < values.length; i++) {
        Object a = args.isNull(i) ? null : args.get(i);
        values[i] = m.getParameterTypes()[i] == boolean.class ? Boolean.TRUE.equals(a)
            : a == null ? null : a.toString();
      }
      m.setAccessible(true);
      Object result;
      try {
        result = m.invoke(target, values);
      } catch (InvocationTargetException e) {
        e.getCause().printStackTrace();
        empty(x, 500);
        return;
      }
      String out = m.getReturnType() == void.class ? "" : result instanceof String
          ? JSONObject.quote((String) result) : String.valueOf(result);
      reply(x, 200, "application/json", out.getBytes(StandardCharsets.UTF_8));
      return;
    }
    empty(x, 404);
  }

  // Long poll (?client=n): the next queued script as {id, script}; 204 when none comes, 410 for a
  // browser page that a newer one replaced, a reload when MainActivity loaded its page again.
  private static void next(HttpExchange x) throws Exception {
    ShadowOwnerWebView p = page;
    int client = Integer.parseInt(x.getRequestURI().getQuery().substring(7));
    String[] s = null;
    if (p == null) Thread.sleep(1000);
    else synchronized (p) {
      if (p.client == client) attached = true;
      long end = System.currentTimeMillis() + 20_000;
      while (page == p && p.client == client && p.queue.isEmpty() && System.currentTimeMillis() < end) p.wait(1000);
      // A page replaced or destroyed meanwhile: 204, the next poll meets the new one.
      if (page != p) s = null;
      else if (p.client == 0) s = new String[] {"0", "location.reload()"};
      else if (p.client != client) { empty(x, 410); return; }
      else s = p.queue.poll();
    }
    if (s == null) { empty(x, 204); return; }
    JSONObject o = new JSONObject().put("id", s[0]).put("script", s[1]);
    reply(x, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
  }
}

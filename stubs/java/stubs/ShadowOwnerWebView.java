// Stand-in for the Android System WebView that shows MainActivity's page (file:///android_asset/owner.html):
// a Robolectric shadow of WebView that serves the bundled assets on http://127.0.0.1:8080/ to a real
// browser, gives that page the objects passed to addJavascriptInterface (through stubs/bridge.js) and
// runs there, in order, the scripts passed to evaluateJavascript. Other WebViews keep Robolectric's
// behaviour. Registered for every Robolectric run in src/test/resources/robolectric.properties.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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
  private static HttpServer server;
  private static int loads;
  private static volatile ShadowOwnerWebView page;
  private static volatile boolean attached;
  private static volatile String lastUrl;

  @RealObject private WebView real;
  private final Map<String, Object> interfaces = new ConcurrentHashMap<>();
  private final BlockingQueue<String[]> queue = new LinkedBlockingQueue<>();
  private int load;

  /** An HTTP route of the stand-in's server; a failure answers 500. */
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

  /** Whether a browser has asked for the page's scripts yet. */
  public static boolean attached() { return attached; }

  /** Adds a route to the stand-in's server (used by the launcher). */
  public static void handle(String path, Route route) {
    start();
    server.createContext(path, x -> {
      try {
        route.handle(x);
      } catch (Exception e) {
        e.printStackTrace();
        reply(x, 500, "text/plain", new byte[0]);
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

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    lastUrl = url;
    if (!url.equals(PAGE)) return;
    scripts.clear();
    synchronized (ShadowOwnerWebView.class) { load = ++loads; }
    page = this;
    start();
  }

  @Implementation
  @Override
  protected void addJavascriptInterface(Object object, String name) {
    super.addJavascriptInterface(object, name);
    interfaces.put(name, object);
  }

  @Implementation
  @Override
  protected void removeJavascriptInterface(String name) {
    super.removeJavascriptInterface(name);
    interfaces.remove(name);
  }

  @Implementation
  @Override
  protected void destroy() {
    super.destroy();
    if (page == this) page = null;
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    if (page != this) return;
    scripts.add(script);
    String id = String.valueOf(ids.incrementAndGet());
    if (callback != null) callbacks.put(id, callback);
    queue.add(new String[] {id, script});
  }

  private static synchronized void start() {
    if (server != null) return;
    try {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
    } catch (IOException e) {
      System.err.println("WebView stand-in: cannot serve on 127.0.0.1:8080: " + e);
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
      reply(x, 204, "text/plain", new byte[0]);
    });
  }

  // Serves the asset only when the page's WebViewClient lets file:///android_asset/<name> load.
  private static void asset(HttpExchange x) throws IOException {
    ShadowOwnerWebView p = page;
    String name = x.getRequestURI().getPath().substring(1);
    if (p == null) { reply(x, 404, "text/plain", new byte[0]); return; }
    WebResourceResponse intercepted = p.intercept("file:///android_asset/" + name);
    if (intercepted != null) {
      reply(x, 200, intercepted.getMimeType(), intercepted.getData().readAllBytes());
      return;
    }
    byte[] body;
    try (InputStream in = p.real.getContext().getAssets().open(name)) {
      body = in.readAllBytes();
    } catch (IOException e) {
      e.printStackTrace(); // DEBUG
      reply(x, 404, "text/plain", new byte[0]);
      return;
    }
    if (name.equals("owner.html")) {
      String html = new String(body, StandardCharsets.UTF_8);
      int i = html.indexOf("<script");
      if (i < 0) i = html.length();
      body = (html.substring(0, i) + "<script src=\"/__bridge.js\"></script>" + html.substring(i))
          .getBytes(StandardCharsets.UTF_8);
    }
    String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css"
        : name.endsWith(".js") ? "text/javascript" : "application/octet-stream";
    reply(x, 200, type + "; charset=utf-8", body);
  }

  private WebResourceResponse intercept(String url) {
    WebViewClient client = getWebViewClient();
    if (client == null) return null;
    Uri uri = Uri.parse(url);
    return client.shouldInterceptRequest(real, new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return url.equals(PAGE); }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
  }

  // {load, objects: {name: [method, ...]}}: the page load the browser shows and the bridge methods.
  private static void methods(HttpExchange x) throws Exception {
    ShadowOwnerWebView p = page;
    JSONObject objects = new JSONObject();
    if (p != null) {
      for (Map.Entry<String, Object> e : p.interfaces.entrySet()) {
        JSONArray names = new JSONArray();
        for (Method m : e.getValue().getClass().getMethods())
          if (m.isAnnotationPresent(JavascriptInterface.class)) names.put(m.getName());
        objects.put(e.getKey(), names);
      }
    }
    JSONObject o = new JSONObject().put("load", p == null ? 0 : p.load).put("objects", objects);
    reply(x, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
  }

  // {name, method, args} -> the method's JSON return value, called on this HTTP thread as a WebView
  // calls it on its own background thread.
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
        reply(x, 500, "text/plain", new byte[0]);
        return;
      }
      String out = m.getReturnType() == void.class ? "" : result instanceof String
          ? JSONObject.quote((String) result) : String.valueOf(result);
      reply(x, 200, "application/json", out.getBytes(StandardCharsets.UTF_8));
      return;
    }
    reply(x, 404, "text/plain", new byte[0]);
  }

  // Long poll: the next queued script as {id, script}, 204 when none comes, a reload when the
  // browser shows an older page load.
  private static void next(HttpExchange x) throws Exception {
    attached = true;
    ShadowOwnerWebView p = page;
    if (p == null) {
      Thread.sleep(1000);
      reply(x, 204, "text/plain", new byte[0]);
      return;
    }
    String[] s = ("load=" + p.load).equals(x.getRequestURI().getQuery())
        ? p.queue.poll(20, TimeUnit.SECONDS) : new String[] {"0", "location.reload()"};
    if (s == null) { reply(x, 204, "text/plain", new byte[0]); return; }
    JSONObject o = new JSONObject().put("id", s[0]).put("script", s[1]);
    reply(x, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
  }
}

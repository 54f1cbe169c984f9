package com.minotor.tuvision.owner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidHttp;
import stubs.AndroidKeyStoreProvider;
import stubs.ShadowOwnerWebView;
import stubs.StubServerProcess;

/** Starts MainActivity against the stub server (reset to its seed) and talks to its bridge. */
abstract class AppHarness {
  static final class Reply {
    final int status;
    final JSONObject body;
    Reply(int status, JSONObject body) { this.status = status; this.body = body; }
  }

  ActivityController<MainActivity> controller;
  MainActivity activity;
  MainActivity.OwnerBridge bridge;
  private int ids;

  @BeforeClass public static void server() throws Exception {
    StubServerProcess.ensure();
  }

  @Before public void start() throws Exception {
    AndroidKeyStoreProvider.install();
    AndroidHttp.install();
    StubServerProcess.reset();
    // The app keeps one SessionStore for the process; each test is a fresh process.
    Field instance = SessionStore.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    ShadowOwnerWebView.scripts().clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge = (MainActivity.OwnerBridge) ShadowOwnerWebView.javascriptInterface("TuVisionOwner");
  }

  @After public void stop() {
    controller.pause().stop().destroy();
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** The first script passed to evaluateJavascript that starts with prefix, waiting for it. */
  static String script(String prefix) throws InterruptedException {
    String[] found = new String[1];
    await(() -> {
      List<String> scripts = ShadowOwnerWebView.scripts();
      for (String script : scripts) {
        if (script.startsWith(prefix)) { found[0] = script; return true; }
      }
      return false;
    });
    return found[0];
  }

  /** The first view of type under root whose text (if text is given) starts with text. */
  static <T extends View> T find(View root, Class<T> type, String text) {
    if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text))) return type.cast(root);
    if (root instanceof ViewGroup g) {
      for (int i = 0; i < g.getChildCount(); i++) { T v = find(g.getChildAt(i), type, text); if (v != null) return v; }
    }
    return null;
  }

  /** Sends a page request through the bridge and waits for ownerNativeResult. */
  Reply request(String method, String path, String body) throws Exception {
    String id = "r" + ++ids;
    bridge.request(id, method, path, body);
    JSONTokener tokens = new JSONTokener(
        script("window.ownerNativeResult(" + JSONObject.quote(id) + ",")
            .substring(("window.ownerNativeResult(" + JSONObject.quote(id) + ",").length()));
    int status = ((Number) tokens.nextValue()).intValue();
    tokens.nextClean();
    return new Reply(status, new JSONObject((String) tokens.nextValue()));
  }

  Reply login(String username, String password, boolean persistent) throws Exception {
    return request("POST", "/login", new JSONObject().put("username", username)
        .put("password", password).put("persistent", persistent).toString());
  }
}

/*
 * Robolectric tests for the app's in-app browser screens, one activity per streaming service, each
 * described by a Service record and opened either through the main page's bridge or directly with
 * Robolectric. Helpers find the screen's WebView and its client, click options dialog items by
 * their text, and fake a committed navigation so the screens' own page tracking runs. The tests
 * cover when a screen may open and how its closing is reported to the main page, which URLs each
 * screen loads or refuses, the options dialog and store fallback, restoring each profile's last
 * page, closing when the session changes, ad blocking on YOUTUBE and location prompts on ALL[2].
 * Every controller built by open is recorded so any screen still alive is destroyed after the
 * test.
 */
package com.minotor.tuvision.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowOwnerWebView;

@RunWith(RobolectricTestRunner.class)
public class ServiceBrowsersTest extends AppHarness {
  /**
   * Fields: open is the bridge method called reflectively, type the activity, code the request
   * code it is started with, name the text in toasts, home the first URL loaded, allowed another
   * URL the screen must accept, resumable a deeper page for the restore test, and store the
   * package id for the store link; YOUTUBE has null for the last two.
   */
  record Service(String open, Class<? extends Activity> type, int code, String name, String home,
      String allowed, String resumable, String store) {}

  static final Service YOUTUBE = new Service("openYouTube", YouTubeActivity.class, 32, "YouTube",
      "https://www.youtube.com/", "https://accounts.google.com/signin", null, null);
  /**
   * YOUTUBE comes first, and the restore test starts at index 1 because YOUTUBE has no resumable
   * page.
   */
  static final Service[] ALL = {YOUTUBE,
    new Service("openNetflix", NetflixActivity.class, 33, "Netflix", "https://www.netflix.com/",
        "https://help.netflix.com/es", "https://www.netflix.com/title/80100172", "com.netflix.mediaclient"),
    new Service("openHulu", HuluActivity.class, 34, "Hulu", "https://www.hulu.com/",
        "https://auth.hulu.com/login", "https://www.hulu.com/series/abbott-elementary", "com.hulu.plus"),
    new Service("openDisneyPlus", DisneyPlusActivity.class, 35, "Disney+", "https://www.disneyplus.com/",
        "https://login.disney.com/", "https://www.disneyplus.com/browse/entity-1a2b3c", "com.disney.disneyplus")};
  /**
   * Script the main page receives whenever a screen closes or an open is refused, so it can
   * re-enable its buttons.
   */
  static final String CLOSED = "if(window.ownerNativeExternalClosed)window.ownerNativeExternalClosed();";

  private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

  @After public void closeScreens() {
    // Screens already destroyed by close are skipped so none is destroyed twice.
    for (ActivityController<? extends Activity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
  }

  private Activity open(Service s) {
    ActivityController<? extends Activity> c = Robolectric.buildActivity(s.type()).setup();
    opened.add(c);
    return c.get();
  }

  /**
   * Finishes the screen and then runs pause, stop and destroy on its controller, as a real close
   * would, before the next open of the same screen.
   */
  private void close(Activity a) {
    a.finish();
    for (ActivityController<? extends Activity> c : opened) if (c.get() == a) c.pause().stop().destroy();
  }

  /**
   * The screen's WebView, found in its window's view tree.
   */
  private static WebView web(Activity a) { return find(a.getWindow().getDecorView(), WebView.class, null); }

  private static WebViewClient client(Activity a) { return shadowOf(web(a)).getWebViewClient(); }

  /**
   * Clicks the "⋮" button, asserts the dialog it opens is showing and returns that dialog.
   */
  private static Dialog options(Activity a) {
    find(a.getWindow().getDecorView(), TextView.class, "⋮").performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    assertTrue(d.isShowing());
    return d;
  }

  /**
   * Clicks the item with the given text, then idles the main looper so work posted by the click
   * runs before the next assert.
   */
  private static void choose(Dialog d, String text) {
    find(d.getWindow().getDecorView(), TextView.class, text).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The page commits url as its document, as the real WebView reports a finished navigation. */
  private static void commit(Activity a, String url) {
    // Pushing the URL into history first is what lets canGoBack be true after a restore.
    shadowOf(web(a)).pushEntryToHistory(url);
    client(a).onPageStarted(web(a), url, null);
    client(a).onPageCommitVisible(web(a), url);
  }

  private static WebResourceRequest get(String url) {
    // A dynamic proxy stands in for WebResourceRequest: getUrl returns the parsed URL, boolean
    // methods return false and all other methods return null.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getReturnType() == boolean.class ? false : null);
  }

  /** Presses Allow in the location prompt. */
  private static void allow() {
    // Clicks the positive button of the latest alert dialog and idles the main looper.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void buttonsOpenEachScreenOnlyWhenSignedInAndThePageIsToldWhenItCloses() throws Exception {
    ShadowActivity main = shadowOf(activity);
    for (Service s : ALL) {
      // Clearing the recorded scripts makes script(CLOSED) match only this attempt.
      ShadowOwnerWebView.scripts().clear();
      bridge.getClass().getMethod(s.open()).invoke(bridge);
      script(CLOSED);
      // Signed out, each button starts nothing and the page still gets CLOSED.
      assertNull(main.getNextStartedActivityForResult());
    }
    login("ana", "anapass123", false);
    for (Service s : ALL) {
      ShadowOwnerWebView.scripts().clear();
      bridge.getClass().getMethod(s.open()).invoke(bridge);
      // The start is posted to the main looper, so it only shows after idling.
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
      assertEquals(s.type().getName(), started.intent.getComponent().getClassName());
      assertEquals(s.code(), started.requestCode);
      // A second button while one screen is open opens nothing and re-enables the page.
      bridge.openYouTube();
      script(CLOSED);
      assertNull(main.getNextStartedActivityForResult());
      ShadowOwnerWebView.scripts().clear();
      // Delivers the cancelled result a closing screen returns, which must send CLOSED to the
      // page.
      main.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
      script(CLOSED);
    }
    // Closing after the session ended shows the signed-out page instead.
    bridge.openHulu();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
    request("POST", "/logout", "");
    ShadowOwnerWebView.scripts().clear();
    main.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    // With the session gone, the page is re-initialised through ownerNativeReady with false as its
    // first argument instead of getting CLOSED.
    assertTrue(script("window.ownerNativeReady(").startsWith("window.ownerNativeReady(false,"));
  }

  @Test public void eachScreenLoadsItsHomeAllowsItsPagesAndRefusesOthers() throws Exception {
    login("ana", "anapass123", false);
    for (Service s : ALL) {
      Activity a = open(s);
      assertEquals(s.home(), shadowOf(web(a)).getLastLoadedUrl());
      // A false return lets the WebView load the URL itself; both the home plus a path and the
      // allowed page pass.
      assertFalse(client(a).shouldOverrideUrlLoading(web(a), s.home() + "search"));
      assertFalse(client(a).shouldOverrideUrlLoading(web(a), s.allowed()));
      // Refused cases are the home over http, a foreign host, and a foreign host that begins with
      // the service's own domain.
      for (String refused : new String[] {s.home().replace("https:", "http:"), "https://evil.example/",
          s.home().replace(".com/", ".com.evil.example/")}) {
        assertTrue(refused, client(a).shouldOverrideUrlLoading(web(a), refused));
        // YOUTUBE has no official app, so its toast differs from the one pointing to the options
        // menu.
        assertEquals(s == YOUTUBE ? "Este navegador solo abre YouTube y su acceso de Google."
            : "Para abrir la app oficial de " + s.name() + ", selecciona Opciones y Abrir app oficial.",
            ShadowToast.getTextOfLatestToast());
      }
      close(a);
    }
  }

  @Test public void optionsCloseOnBackAndOfficialAppGoesToTheStoreWhenMissing() throws Exception {
    login("ana", "anapass123", false);
    for (Service s : ALL) {
      Activity a = open(s);
      Dialog d = options(a);
      // Back closes the open options dialog without finishing the screen.
      a.onBackPressed();
      assertFalse(d.isShowing());
      assertFalse(a.isFinishing());
      if (s.store() == null) continue;
      choose(options(a), "Abrir app oficial");
      Intent store = shadowOf(a).getNextStartedActivity();
      // The store is reached through a market: URI with the vending package set.
      assertEquals("market://details?id=" + s.store(), store.getDataString());
      assertEquals("com.android.vending", store.getPackage());
      assertEquals("Instala " + s.name() + " desde la tienda oficial e inicia sesión con tu cuenta de "
          + s.name() + ".", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test public void lastPageIsKeptPerProfileAndRestoredOnTheNextOpen() throws Exception {
    for (int i = 1; i < ALL.length; i++) {
      Service s = ALL[i];
      login("ana", "anapass123", false);
      Activity a = open(s);
      commit(a, s.home());
      // Two commits leave two history entries, with the resumable page as the current one.
      commit(a, s.resumable());
      close(a);
      a = open(s);
      // Reopening as the same viewer loads the last page and also restores the history behind it.
      assertEquals(s.resumable(), shadowOf(web(a)).getLastLoadedUrl());
      assertTrue(s.name(), web(a).canGoBack()); // its history came back too
      close(a);
      login("luis", "luispass123", false);
      a = open(s);
      // Another viewer gets the home page, so the saved page is kept per profile.
      assertEquals(s.name(), s.home(), shadowOf(web(a)).getLastLoadedUrl());
      close(a);
      login("ana", "anapass123", false);
      a = open(s);
      // The first viewer's page survives the other viewer's visit.
      assertEquals(s.name(), s.resumable(), shadowOf(web(a)).getLastLoadedUrl());
      close(a);
    }
  }

  @Test public void screensCloseWhenTheSessionChanged() throws Exception {
    for (Service s : ALL) {
      login("ana", "anapass123", false);
      ActivityController<? extends Activity> c = Robolectric.buildActivity(s.type()).setup();
      // Changing the session while the screen is alive and then resuming it makes the screen
      // finish.
      login("luis", "luispass123", false);
      c.pause().resume();
      assertTrue(s.name(), c.get().isFinishing());
      // Recorded only now so closeScreens destroys it after the test.
      opened.add(c);
      c = Robolectric.buildActivity(s.type()).setup();
      opened.add(c);
      // Logging out has the same effect on a screen that is resumed afterwards.
      request("POST", "/logout", "");
      c.pause().resume();
      assertTrue(s.name(), c.get().isFinishing());
    }
    // Without a session the screen closes before loading anything.
    assertTrue(open(ALL[2]).isFinishing());
  }

  @Test public void youTubeBlocksCountsReportsAndStoresItsToggle() throws Exception {
    login("ana", "anapass123", false);
    Activity a = open(YOUTUBE);
    WebViewClient client = client(a);
    WebResourceResponse blocked = client.shouldInterceptRequest(web(a), get("https://googleads.g.doubleclick.net/pagead/id"));
    // The blocked ad request gets an empty body: the first read returns -1.
    assertEquals(-1, blocked.getData().read());
    // A YOUTUBE path under /pagead is blocked too, while a watch page returns null and loads
    // normally.
    assertNotNull(client.shouldInterceptRequest(web(a), get("https://www.youtube.com/pagead/adview")));
    assertNull(client.shouldInterceptRequest(web(a), get("https://www.youtube.com/watch?v=abc")));

    choose(options(a), "Informe de bloqueo");
    // The page's filter answers with its counters for this page.
    shadowOf(web(a)).getLastEvaluatedJavascriptCallback()
        .onReceiveValue(JSONObject.quote("{\"hiddenElements\":3,\"skippedAds\":1}"));
    AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(report.isShowing());
    // The report's text holds the JSON after its first '{'.
    String shown = find(report.getWindow().getDecorView(), TextView.class, "Este informe").getText().toString();
    JSONObject json = new JSONObject(shown.substring(shown.indexOf('{')));
    assertTrue(json.getBoolean("blocking"));
    JSONObject counters = json.getJSONObject("counters");
    // blockedRequests is 2, matching the two requests blocked above; the other counters come from
    // the page's reply.
    assertEquals(2, counters.getInt("blockedRequests"));
    assertEquals(3, counters.getInt("hiddenElements"));
    assertEquals(1, counters.getInt("skippedAds"));
    // The same JSON is written to youtube-diagnostic-latest.json.
    assertEquals(json.toString(), new JSONObject(new String(a.openFileInput("youtube-diagnostic-latest.json")
        .readAllBytes(), StandardCharsets.UTF_8)).toString());
    report.dismiss();

    // The item's label shows the current state; choosing it turns blocking off, reloads the page
    // once and stores false.
    choose(options(a), "Bloqueo: sí");
    assertEquals(1, shadowOf(web(a)).getReloadInvocations());
    assertFalse(a.getSharedPreferences("youtube_browser", Context.MODE_PRIVATE).getBoolean("blocking", true));
    // The same client now lets the ad request through, and a newly opened screen reads the stored
    // false.
    assertNull(client.shouldInterceptRequest(web(a), get("https://googleads.g.doubleclick.net/pagead/id")));
    close(a);
    a = open(YOUTUBE);
    assertNull(client(a).shouldInterceptRequest(web(a), get("https://googleads.g.doubleclick.net/pagead/id")));
    choose(options(a), "Bloqueo: no");
    // Choosing the item again turns blocking back on and stores true.
    assertTrue(a.getSharedPreferences("youtube_browser", Context.MODE_PRIVATE).getBoolean("blocking", false));
  }

  @Test public void huluLocationNeedsAndroidPermissionAndTheCurrentPage() throws Exception {
    login("ana", "anapass123", false);
    Activity a = open(ALL[2]);
    // Commits the page whose origin location prompts are checked against.
    commit(a, "https://www.hulu.com/");
    WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
    List<Boolean> answers = new ArrayList<>();
    // Another origin than the page's is denied at once.
    chrome.onGeolocationPermissionsShowPrompt("https://hulu.com/", (o, allow, retain) -> answers.add(allow));
    assertEquals(List.of(false), answers);
    // Allowed in the prompt but refused by Android.
    chrome.onGeolocationPermissionsShowPrompt("https://www.hulu.com/", (o, allow, retain) -> answers.add(allow));
    allow();
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    // -1 is PERMISSION_DENIED for each of the two requested permissions, so the page's request is
    // refused.
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1, -1});
    assertEquals(List.of(false, false), answers);
    // With the permission held, but the page has moved on before the answer.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    chrome.onGeolocationPermissionsShowPrompt("https://www.hulu.com/", (o, allow, retain) -> answers.add(allow));
    // The page starts a new navigation before Allow is pressed, so the pending prompt is answered
    // false.
    client(a).onPageStarted(web(a), "https://www.hulu.com/hub/movies", null);
    allow();
    assertEquals(List.of(false, false, false), answers);
    // With the permission held, on the current page: granted.
    commit(a, "https://www.hulu.com/hub/movies");
    chrome.onGeolocationPermissionsShowPrompt("https://www.hulu.com/", (o, allow, retain) -> answers.add(allow));
    allow();
    // Only a prompt made on the committed current page, with the permission held, is granted.
    assertEquals(List.of(false, false, false, true), answers);
  }
}

/*
 * Hosts a locked-down WebView that loads a bundled owner page and exposes a JavaScript bridge,
 * which the page uses to ask native code to make API requests, switch saved accounts, open the
 * player and external activities, manage profile photos and drive the updater. Bridge calls arrive
 * on a WebView background thread. Most of them re-post to the main Handler, and network work runs
 * on one of two single-thread executors, with results returned by evaluating page callback
 * functions. A session generation number captured when work starts is checked again before results
 * are delivered or state is written, so work begun for one account is dropped once the session
 * changes. The resumed and playerOpen flags, set by lifecycle callbacks and child launches, gate
 * the preview, the updater and further launches.
 */
package com.minotor.tuvision.owner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * The only page ever loaded, and the first entry in the asset allow-list that the request
   * interceptor lets through.
   */
  private static final String PAGE = "file:///android_asset/owner.html";

  /**
   * Bridge and executor threads use this to run work on the UI thread. onDestroy removes all of
   * its pending posts.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so account switches, logins, logouts and API calls run one at a time in the
   * order they were submitted.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * A separate executor and client for public ratings requests, so those never queue behind login
   * or account work on io and can be cancelled on their own.
   */
  private final ExecutorService publicInfoIo = Executors.newSingleThreadExecutor();
  private final ApiClient api = new ApiClient();
  private final ApiClient publicInfoApi = new ApiClient();
  private final AvatarImages avatarImages = new AvatarImages();
  private ProfilePhotos photos;
  private SessionStore session;
  private WebView web;
  private PreviewPlayer preview;
  private MobileUpdater updater;
  /**
   * Volatile because bridge threads and executor threads read it to drop work once the activity is
   * gone.
   */
  private volatile boolean destroyed;
  /**
   * Set from the bridge when the page reports ready. The startup watchdog, back handling,
   * onNewIntent and onResume all read it.
   */
  private volatile boolean uiReady;
  /**
   * Set once the help screen replaces the WebView. After that, a late page ready() is ignored and
   * the updater is not resumed.
   */
  private volatile boolean uiFailed;
  /**
   * Touched only on the UI thread: true between onResume and onPause. Launches and previews are
   * refused while it is false.
   */
  private boolean resumed;
  /**
   * True while PlayerActivity or an external-service activity started from here is open. It blocks
   * further launches, account switches and photo actions until onActivityResult or
   * externalOpenFailed clears it.
   */
  private boolean playerOpen;
  /**
   * Records an OPEN_SUPPORT request, which ready() consumes once the page can act on it.
   */
  private boolean openSupportPending;
  /**
   * Last value reported by the page. It is combined with resumed, playerOpen and preview activity
   * before being passed to the updater.
   */
  private boolean updateUiSafe;

  /**
   * Set on the UI thread when a saved-account task starts, and cleared only by accountResult.
   * While true, further switches, external launches and photo actions are refused.
   */
  private boolean accountSwitchBusy;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    // Routes the hardware volume keys to the media stream, so they adjust preview audio rather
    // than the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    session = SessionStore.get(this);
    // Photo results and expiry are posted to the UI thread and dropped when the generation they
    // carry no longer matches the session.
    photos = new ProfilePhotos(this, session, new ProfilePhotos.Listener() {
      @Override
      public void result(String requestId, JSONObject payload, int generation) {
        main.post(() -> {
          if (destroyed || web == null || !session.matches(generation)) return;
          // The request id is quoted as a JS string literal. The payload is spliced in as a JSON
          // object literal.
          web.evaluateJavascript("if(window.ownerNativePhotoResult)window.ownerNativePhotoResult("
              + JSONObject.quote(requestId) + "," + payload.toString() + ");", null);
        });
      }

      @Override
      public void expired(int generation) {
        main.post(() -> {
          if (destroyed || !session.matches(generation)) return;
          // On expiry, notifications and preview stop, and ready() repaints the page in its
          // signed-out or appearance-only state.
          SupportNotifications.cancel(MainActivity.this);
          if (preview != null) preview.stop();
          ready();
        });
      }
    });
    // Only a launch intent whose action is OPEN_SUPPORT sets the flag. Any other action, or a
    // missing intent, leaves it false.
    openSupportPending = getIntent() != null
        && "com.minotor.tuvision.owner.OPEN_SUPPORT".equals(getIntent().getAction());
    SupportNotifications.schedule(this);
    // The updater must exist before the WebView is built, because showWebViewHelp calls
    // updater.pause() with no null check.
    updater = new MobileUpdater(this, status -> js("if(window.ownerNativeUpdateStatus)window.ownerNativeUpdateStatus("
        + status.toString() + ");"));
    // FLAG_SECURE keeps the window out of screenshots, screen recordings and the recents
    // thumbnail.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(Color.rgb(18, 12, 32));
    getWindow().setNavigationBarColor(Color.rgb(18, 12, 32));
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(18, 12, 32));
    // Each padding side is the larger of the system window inset and the display cutout safe
    // inset. For example, a 24 px status bar under a 32 px cutout gives 32 px top padding. The
    // insets are then consumed so children do not apply them again.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      int left = insets.getSystemWindowInsetLeft();
      int top = insets.getSystemWindowInsetTop();
      int right = insets.getSystemWindowInsetRight();
      int bottom = insets.getSystemWindowInsetBottom();
      if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
        left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
        right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
        top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
        bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
      }
      view.setPadding(left, top, right, bottom);
      return insets.consumeSystemWindowInsets();
    });
    // Creating a WebView throws when no usable WebView provider is installed. In that case the
    // help screen is shown and the rest of the setup is skipped.
    try {
      web = new WebView(this);
    } catch (Exception e) {
      showWebViewHelp();
      return;
    }
    web.setBackgroundColor(Color.rgb(18, 12, 32));
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    // The owner web application does not use persistent browser storage.
    s.setDomStorageEnabled(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setBlockNetworkLoads(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // Both overloads return true, so every navigation the page attempts is cancelled and the
    // WebView stays on the owner page.
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
      @SuppressWarnings("deprecation")
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
      // Only the page and its six known scripts and stylesheet load normally, because null means
      // default handling. Any other URL, such as an image or a stray script reference, receives an
      // empty text/plain body.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.equals(PAGE)
            || url.equals("file:///android_asset/owner.js")
            || url.equals("file:///android_asset/owner.css")
            || url.equals("file:///android_asset/support.js")
            || url.equals("file:///android_asset/accounts.js")
            || url.equals("file:///android_asset/photos.js")
            || url.equals("file:///android_asset/appearance.js")) return null;
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
      }
    });
    // The page reaches native code as window.TuVisionOwner. Its methods run on a WebView
    // background thread, not the UI thread.
    web.addJavascriptInterface(new OwnerBridge(), "TuVisionOwner");
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    // Each preview status change recomputes whether updater UI is safe, forwards the status to the
    // page, and repaints the signed-out state on session-expired.
    preview = new PreviewPlayer(this, session, new PreviewPlayer.Listener() {
      @Override public void status(String channelId, String state) {
        if (updater != null) updater.setUiSafe(updateUiSafe && resumed && !playerOpen && !destroyed && !preview.active());
        js("if(window.ownerNativePreviewStatus)window.ownerNativePreviewStatus("
            + JSONObject.quote(channelId) + "," + JSONObject.quote(state) + ");");
        if (state.equals("session-expired")) ready();
      }
      @Override public void fullscreen(String channelId) { openFullscreen(channelId); }
    });
    // A 160 dp preview height converted to pixels and rounded. At density 2.625 this is 420 + 0.5,
    // which truncates to 420 px.
    int initialPreviewHeight = (int) (160 * getResources().getDisplayMetrics().density + 0.5f);
    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, initialPreviewHeight);
    LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
    content.addView(preview.view(), previewParams);
    content.addView(web, webParams);
    root.addView(content, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    // When PreviewLayout.sideWidth is positive, the preview sits beside the WebView at that width,
    // with height min(height, floor(side*9/16)). For example, side 640 and height 400 give 360.
    // Otherwise the layout stacks vertically, with a full-width preview whose height comes from
    // PreviewLayout.height.
    content.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      int width = right - left;
      int height = bottom - top;
      float density = getResources().getDisplayMetrics().density;
      int side = PreviewLayout.sideWidth(width, height, density);
      int orientation = side > 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
      int previewWidth = side > 0 ? side : ViewGroup.LayoutParams.MATCH_PARENT;
      int previewHeight = side > 0
          ? Math.min(height, (int) Math.floor(side * 9d / 16d))
          : PreviewLayout.height(width, height, density);
      if (content.getOrientation() != orientation) content.setOrientation(orientation);
      // Layout params are replaced only when they differ, because setLayoutParams requests another
      // layout pass, which would fire this listener again.
      if (previewParams.height != previewHeight || previewParams.width != previewWidth) {
        previewParams.height = previewHeight;
        previewParams.width = previewWidth;
        previewParams.gravity = Gravity.CENTER_VERTICAL;
        preview.view().setLayoutParams(previewParams);
      }
      // The WebView takes the leftover space through its weight of 1. Its zero dimension is width
      // in the horizontal layout and height in the vertical one.
      int webWidth = side > 0 ? 0 : ViewGroup.LayoutParams.MATCH_PARENT;
      int webHeight = side > 0 ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
      if (webParams.width != webWidth || webParams.height != webHeight) {
        webParams.width = webWidth;
        webParams.height = webHeight;
        web.setLayoutParams(webParams);
      }
    });
    setContentView(root);
    // Requests an insets dispatch so the listener above sets the initial padding.
    root.requestApplyInsets();
    web.loadUrl(PAGE);
    // Watchdog: if the page has not called the bridge ready() within 15 seconds, the UI is
    // replaced by the WebView help screen.
    main.postDelayed(() -> { if (!destroyed && !uiReady) showWebViewHelp(); }, 15000);
  }

  /**
   * Replaces the whole content view with a bilingual message, a system-settings button and a retry
   * button. It first marks the UI failed so that a late page ready() is ignored.
   */
  private void showWebViewHelp() {
    uiFailed = true;
    if (preview != null) preview.stop();
    updater.pause();
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER);
    box.setPadding(36, 36, 36, 36);
    box.setBackgroundColor(Color.rgb(18, 12, 32));
    TextView text = new TextView(this);
    text.setTextColor(Color.WHITE);
    text.setTextSize(18);
    text.setText("Actualiza Android System WebView o Chrome y vuelve a abrir Tu Visión.\n\nUpdate Android System WebView or Chrome, then reopen Tu Visión.");
    box.addView(text);
    Button settings = new Button(this);
    settings.setText("Abrir ajustes / Open settings");
    settings.setOnClickListener(v -> {
      // A failure to open system settings is swallowed, and the help screen stays in place.
      try { startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); }
      catch (Exception ignored) {}
    });
    box.addView(settings);
    Button retry = new Button(this);
    retry.setText("Reintentar / Retry");
    // recreate() tears down and rebuilds the activity, so onCreate tries to construct the WebView
    // again.
    retry.setOnClickListener(v -> recreate());
    box.addView(retry);
    setContentView(box);
  }

  /**
   * evaluateJavascript must run on the UI thread, so the call is posted there. Scripts posted
   * after destroy, or when the WebView never existed, are dropped.
   */
  private void js(String script) {
    main.post(() -> {
      if (!destroyed && web != null) web.evaluateJavascript(script, null);
    });
  }

  /**
   * The generation is read at call time on the calling thread, not when the post runs. A result
   * therefore never reaches a page that has switched accounts in between. The body arrives as a
   * JSON string for the page to parse. For example, id "r1", status 200 and {"ok":true} produce
   * window.ownerNativeResult("r1",200,"{\"ok\":true}").
   */
  private void result(String id, int status, JSONObject body) {
    int generation = session.generation();
    main.post(() -> {
      if (!destroyed && web != null && session.matches(generation))
        web.evaluateJavascript("window.ownerNativeResult(" + JSONObject.quote(id) + ","
            + status + "," + JSONObject.quote(body.toString()) + ");", null);
    });
  }

  /**
   * Builds {"error": localized message}. If put throws, the exception is ignored and an empty
   * object is returned.
   */
  private JSONObject error(String message) {
    JSONObject o = new JSONObject();
    try { o.put("error", NativeText.text(this, message)); } catch (Exception ignored) {}
    return o;
  }

  /**
   * Runs on the UI thread. The user counts as signed in when a viewer token exists; then the full
   * profile is sent, otherwise only the appearance profile. A pending support request is consumed
   * here, after the page has its ready state.
   */
  private void ready() {
    boolean signedIn = !session.viewer().isEmpty();
    JSONObject profile = signedIn ? session.profile() : session.appearanceProfile();
    js("window.ownerNativeReady(" + signedIn + "," + profile.toString() + ");");
    if (openSupportPending) {
      openSupportPending = false;
      js("if(window.ownerNativeOpenSupport)window.ownerNativeOpenSupport();");
    }
  }

  /**
   * The busy flag is cleared on the UI thread even when the activity is destroyed, so that flag
   * never stays stuck. The payload is delivered without a generation check.
   */
  private void accountResult(JSONObject payload) {
    main.post(() -> {
      accountSwitchBusy = false;
      if (!destroyed && web != null)
        web.evaluateJavascript("if(window.ownerNativeAccountResult)window.ownerNativeAccountResult("
            + payload.toString() + ");", null);
    });
  }

  private void accountFailure(String message) {
    accountResult(error(message));
  }

  // Runs a saved-account action (select, add, edit, remove) in the background,
  // guarded by the session generation captured on the UI thread.
  private void savedAccount(String action, String id, String username, String placement) {
    // Checks run on the UI thread, where the busy and playerOpen flags are owned. A null id is
    // rejected. An empty id passes (the add action uses one), and any other id must be 36
    // characters of lowercase hex and hyphens.
    main.post(() -> {
      if (destroyed || accountSwitchBusy) return;
      if (playerOpen) return;
      if (id == null || (!id.isEmpty() && !id.matches("[a-f0-9-]{36}"))) return;
      // Set before handing off. Every branch below ends in accountResult, either directly or
      // through accountFailure, which clears it.
      accountSwitchBusy = true;
      int generation = session.generation();
      // Drop any pending profile photo before the account changes.
      if (photos != null) photos.reset();
      io.execute(() -> {
        try {
          // Select: switch the appearance first. With no stored tokens the user is sent to sign
          // in. Otherwise the stored tokens are verified with the server before the account is
          // activated.
          if (action.equals("select")) {
            if (!session.matches(generation)
                || !session.selectAppearance(id)) throw new Exception();
            SessionStore.Saved saved = session.snapshot(id);
            if (saved == null) {
              String savedUsername = session.username(id);
              if (savedUsername.isEmpty() || !session.matches(generation)) throw new Exception();
              session.prepareSignIn(id);
              SupportNotifications.cancel(this);
              accountResult(new JSONObject().put("ok", true).put("needsLogin", true)
                  .put("username", savedUsername).put("profile", session.appearanceProfile()));
              return;
            }
            // The viewer token is checked against the recovery status endpoint. A 401, or a 200
            // whose role differs from the stored role, means the stored session is no longer
            // valid.
            ApiClient.Response role = api.request("/api/recovery/status", "GET", new JSONObject(), saved.viewer);
            if (!session.matches(generation)) throw new Exception();
            if (role.status == 401 || (role.status == 200
                && !role.body.optString("role").equals(saved.role))) {
              session.invalidate(id, saved.viewer, generation);
              session.prepareSignIn(id);
              SupportNotifications.cancel(this);
              accountResult(new JSONObject().put("ok", true).put("needsLogin", true)
                  .put("username", saved.username).put("profile", session.appearanceProfile()));
              return;
            }
            // Any other non-200 status reports a retryable failure and leaves the stored session
            // untouched.
            if (role.status != 200) {
              accountFailure("No se pudo verificar tu acceso. Vuelve a intentarlo en unos momentos.");
              return;
            }
            // Accounts holding an owner token also need that token accepted by the owner channel
            // list. A 401 there discards the saved session, as above.
            if (!saved.owner.isEmpty()) {
              ApiClient.Response tokenCheck = api.request("/api/mobile-owner/channels", "GET", new JSONObject(), saved.owner);
              if (!session.matches(generation)) throw new Exception();
              if (tokenCheck.status == 401) {
                session.invalidate(id, saved.viewer, generation);
                session.prepareSignIn(id);
                SupportNotifications.cancel(this);
                accountResult(new JSONObject().put("ok", true).put("needsLogin", true)
                    .put("username", saved.username).put("profile", session.appearanceProfile()));
                return;
              }
              if (tokenCheck.status != 200) {
                accountFailure("No se pudo verificar tu acceso. Vuelve a intentarlo en unos momentos.");
                return;
              }
            }
            // Only after both checks pass is the account made active, and only if the generation
            // still matches.
            if (!session.activate(id, generation)) throw new Exception();
            SupportNotifications.cancel(this);
            // Reschedule support notifications for the newly active account.
            SupportNotifications.schedule(this);
            accountResult(new JSONObject().put("ok", true).put("changed", true)
                .put("profile", session.profile()));
          } else if (action.equals("add")) {
            // Add: prepares a sign-in with no saved id. The page then shows an empty login form.
            if (session.matches(generation) && session.prepareSignIn("")) {
              SupportNotifications.cancel(this);
              accountResult(new JSONObject().put("ok", true).put("needsLogin", true)
                  .put("username", "").put("profile", session.appearanceProfile()));
            } else throw new Exception();
          } else if (action.equals("edit")) {
            // Edit changes only the stored name and placement. The page receives the appearance
            // profile.
            if (!session.matches(generation) || !session.edit(id, username, placement)) throw new Exception();
            accountResult(new JSONObject().put("ok", true).put("edited", true)
                .put("profile", session.appearanceProfile()));
          } else if (action.equals("remove")) {
            // Remove deletes the saved account. loggedIn in the reply tells the page whether the
            // current viewer session survived.
            if (!session.matches(generation) || !session.remove(id)) throw new Exception();
            // A removed account must not retain a cached profile photo.
            if (photos != null) photos.removeSaved(id);
            // With no viewer session left, stop support notifications.
            if (session.viewer().isEmpty()) SupportNotifications.cancel(this);
            accountResult(new JSONObject().put("ok", true).put("removed", true)
                .put("loggedIn", !session.viewer().isEmpty()).put("profile", session.appearanceProfile()));
          }
        } catch (Exception e) {
          // Bare Exceptions thrown above for stale generations or refused store operations all end
          // up here, with a message from ApiClient.errorMessage.
          accountFailure(ApiClient.errorMessage(e));
        }
      });
    });
  }
  
  /**
   * Maps a page path to a server path. Support routes are tried first, and null means the path is
   * not a viewer route. For example, GET /viewer/catalog maps to /api/catalog.
   */
  private String viewerRoute(String method, String path) {
    String support = SupportRoutes.route(method, path);
    if (support != null) return support;
    if (method.equals("GET") && path.equals("/viewer/catalog")) return "/api/catalog";
    if (method.equals("GET") && path.equals("/viewer/recovery/status")) return "/api/recovery/status";
    if (method.equals("POST") && path.equals("/viewer/recovery/setup")) return "/api/recovery/setup";
    if (method.equals("POST") && path.equals("/viewer/account/password")) return "/api/account/password";
    if ((method.equals("GET") || method.equals("POST")) && path.equals("/viewer/favorites")) return "/api/favorites";
    // The guide ids must be at most 12,899 characters and split into 1 to 100 parts, each matching
    // the id pattern. The -1 limit keeps empty parts, so "a,,b" or "a," fails. GET
    // /viewer/guide?ids=ch1,ch2 maps to /api/guide?ids=ch1,ch2.
    if (method.equals("GET") && path.startsWith("/viewer/guide?ids=")) {
      String ids = Uri.parse(path).getQueryParameter("ids");
      if (ids == null || ids.length() > 12_899) return null;
      String[] parts = ids.split(",", -1);
      if (parts.length < 1 || parts.length > 100) return null;
      for (String part : parts) if (!part.matches("[A-Za-z0-9_.-]{1,128}")) return null;
      return "/api/guide?ids=" + ids;
    }
    return null;
  }

  private boolean ownerRoute(String method, String path) {
    return OwnerRoutes.allows(method, path);
  }

  /**
   * Best-effort server logout for each non-empty token, with errors ignored. It performs network
   * calls, so callers run it on io.
   */
  private void revoke(String viewer, String owner) {
    if (!viewer.isEmpty()) {
      try { api.request("/api/logout", "POST", new JSONObject(), viewer); } catch (Exception ignored) {}
    }
    if (!owner.isEmpty()) {
      try { api.request("/api/mobile-owner/logout", "POST", new JSONObject(), owner); } catch (Exception ignored) {}
    }
  }

  /**
   * Runs on the UI thread. Before opening PlayerActivity, it refuses invalid ids, repeat opens and
   * a paused activity, waits out an update install, and repaints the signed-out state when there
   * is no viewer session. playerOpen is reset in onActivityResult for request code 31.
   */
  private void openFullscreen(String channelId) {
    if (destroyed || !resumed || playerOpen || channelId == null
        || !channelId.matches("[A-Za-z0-9_.-]{1,128}")) return;
    if (updater != null && updater.installationInProgress()) {
      Toast.makeText(this, NativeText.text(this,
          "Espera a que Android termine de instalar la actualización antes de abrir un canal."), Toast.LENGTH_LONG).show();
      return;
    }
    if (session.viewer().isEmpty()) { ready(); return; }
    playerOpen = true;
    updater.pause();
    if (preview != null) preview.stop();
    Intent intent = new Intent(this, PlayerActivity.class);
    intent.putExtra("channelId", channelId);
    startActivityForResult(intent, 31);
  }

  /**
   * Undoes the launch bookkeeping when startActivityForResult throws. The updater is resumed only
   * while the activity is in the foreground and the UI has not failed.
   */
  private void externalOpenFailed(String message) {
    playerOpen = false;
    if (resumed && !uiFailed) updater.resume();
    js("if(window.ownerNativeExternalClosed)window.ownerNativeExternalClosed("
        + JSONObject.quote(message) + ");");
  }

  /**
   * Runs on the UI thread with the generation captured by the bridge call. When the launch is
   * refused, the page still gets ownerNativeExternalClosed so it can leave its opening state.
   * Request code 33 is matched in onActivityResult.
   */
  private void openNetflix(int generation) {
    if (destroyed || !resumed || playerOpen || accountSwitchBusy
        || !session.matches(generation) || session.viewer().isEmpty()
        || updater.installationInProgress()) {
      if (!destroyed) {
        js("if(window.ownerNativeExternalClosed)window.ownerNativeExternalClosed();");
      }
      return;
    }
    playerOpen = true;
    updater.pause();
    if (preview != null) preview.stop();
    try {
      startActivityForResult(new Intent(this, NetflixActivity.class), 33);
    } catch (Exception e) {
      externalOpenFailed("No se pudo abrir Netflix. Vuelve a intentarlo.");
    }
  }

  /**
   * Same guards and flow as openNetflix, using request code 34.
   */
  private void openHulu(int generation) {
    if (destroyed || !resumed || playerOpen || accountSwitchBusy
        || !session.matches(generation) || session.viewer().isEmpty()
        || updater.installationInProgress()) {
      if (!destroyed) {
        js("if(window.ownerNativeExternalClosed)window.ownerNativeExternalClosed();");
      }
      return;
    }
    playerOpen = true;
    updater.pause();
    if (preview != null) preview.stop();
    try {
      startActivityForResult(new Intent(this, HuluActivity.class), 34);
    } catch (Exception e) {
      externalOpenFailed("No se pudo abrir Hulu. Vuelve a intentarlo.");
    }
  }

  /**
   * Same guards and flow as openNetflix, using request code 35.
   */
  private void openDisneyPlus(int generation) {
    if (destroyed || !resumed || playerOpen || accountSwitchBusy
        || !session.matches(generation) || session.viewer().isEmpty()
        || updater.installationInProgress()) {
      if (!destroyed) {
        js("if(window.ownerNativeExternalClosed)window.ownerNativeExternalClosed();");
      }
      return;
    }
    playerOpen = true;
    updater.pause();
    if (preview != null) preview.stop();
    try {
      startActivityForResult(new Intent(this, DisneyPlusActivity.class), 35);
    } catch (Exception e) {
      externalOpenFailed("No se pudo abrir Disney+. Vuelve a intentarlo.");
    }
  }

  /**
   * Runs on io. It first signs in as a viewer. Owner and admin roles also sign in to the mobile
   * owner API with the same body. The session is stored only if the generation is unchanged. Any
   * token obtained but not stored is revoked in the finally block.
   */
  private void login(String id, JSONObject body, int generation) throws Exception {
    String viewer = "";
    String owner = "";
    boolean saved = false;
    try {
      ApiClient.Response response = api.request("/api/login", "POST", body, "");
      if (response.status != 200) {
        result(id, response.status, response.body);
        return;
      }
      viewer = response.body.getString("token");
      String role = response.body.getString("role");
      String username = response.body.getString("username");
      boolean persistent = response.body.optBoolean("persistent", false);
      // The default lifetimes are 43,200 s for the viewer session and 3,600 s for the owner
      // session. The combined session lasts the shorter of the two and persists only if both are
      // persistent.
      long seconds = response.body.optLong("expiresInSeconds", 43_200);
      if (role.equals("owner") || role.equals("admin")) {
        ApiClient.Response mobile = api.request("/api/mobile-owner/login", "POST", body, "");
        if (mobile.status != 200) {
          // The viewer session created above is revoked in the finally block.
          result(id, mobile.status, mobile.body);
          return;
        }
        owner = mobile.body.getString("token");
        // Both logins must agree on role and username. A mismatch throws, and the finally block
        // revokes both tokens.
        if (!mobile.body.optString("role").equals(role) || !mobile.body.optString("username").equals(username)) {
          throw new Exception("Invalid management response");
        }
        persistent = persistent && mobile.body.optBoolean("persistent", false);
        seconds = Math.min(seconds, mobile.body.optLong("expiresInSeconds", 3_600));
      }
      // Returning here sends no result to the page, and saved stays false, so both new tokens are
      // revoked.
      if (destroyed || !session.matches(generation)) return;
      // Persistent sessions store 0 as their local expiry. Otherwise expiry falls 5 s before the
      // server limit. For example, 3,600 s gives now + 3,595,000 ms.
      long localExpiry = persistent ? 0 : System.currentTimeMillis() + seconds * 1000L - 5_000L;
      try {
        session.save(viewer, owner, username, role, localExpiry, persistent, generation);
        saved = true;
      } catch (Exception failure) {
        throw new IllegalStateException("Could not store session", failure);
      }
      // The viewer token is removed before the body goes to the page, so the page never holds it.
      response.body.remove("token");
      response.body.put("persistent", persistent);
      response.body.put("savedAccount", session.profile());
      // Reschedule support notifications for the signed-in account.
      SupportNotifications.schedule(this);
      // A persistent session reports null for its lifetime rather than a number of seconds.
      response.body.put("expiresInSeconds", persistent ? JSONObject.NULL : seconds);
      result(id, 200, response.body);
    } finally {
      if (!saved) revoke(viewer, owner);
    }
  }

  /** Profile photo picker results are handed to ProfilePhotos. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (ProfilePhotos.isPickerRequest(requestCode) && photos != null) {
      photos.picked(requestCode, resultCode, data);
      return;
    }
    // Request code 31 is the fullscreen player.
    if (requestCode == 31) {
      playerOpen = false;
      if (session.viewer().isEmpty()) ready();
      else js("if(window.ownerNativePlayerClosed)window.ownerNativePlayerClosed();");
    }
    // Codes 32 to 35 are the YouTube, Netflix, Hulu and Disney+ activities started through the
    // bridge.
    if (requestCode == 32 || requestCode == 33 || requestCode == 34 || requestCode == 35) {
      playerOpen = false;
      // Show the signed-out state if the session ended while the child was open.
      if (session.viewer().isEmpty()) ready();
      else js("if(window.ownerNativeExternalClosed)window.ownerNativeExternalClosed();");
    }
  }

  @Override
  public void onBackPressed() {
    // If the WebView never became ready (for example, no working WebView
    // implementation), the owner web page cannot own in-app navigation.
    // Exit normally so BACK does not trap the user in a failure screen.
    if (!uiReady) { super.onBackPressed(); return; }
    // evaluateJavascript reports the JSON form of the result, so only the string "true" means the
    // page handled BACK. Values such as "false" and "null", or a missing handler, fall back to the
    // default behaviour.
    web.evaluateJavascript("typeof window.ownerNativeBack==='function' && window.ownerNativeBack()",
        value -> { if (!"true".equals(value)) super.onBackPressed(); });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent() calls return this intent instead of the launch intent.
    setIntent(intent);
    if (intent != null && "com.minotor.tuvision.owner.OPEN_SUPPORT".equals(intent.getAction())) {
      openSupportPending = true;
      // If the page is not ready yet, the pending flag waits for the bridge ready() call, which
      // runs ready() and consumes it.
      if (uiReady) ready();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Code 713 reschedules notifications whatever the grant results were.
    if (requestCode == 713) SupportNotifications.schedule(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // resumed is set before the updater and page are resumed, because the checks they trigger read
    // it.
    resumed = true;
    SupportNotifications.foreground(true);
    SupportNotifications.schedule(this);
    if (preview != null) preview.resume();
    // The updater stays paused while a child activity is open or the help screen is showing.
    if (updater != null && !playerOpen && !uiFailed) updater.resume();
    if (uiReady && !playerOpen) {
      js("if(window.ownerNativeGuideResumed)window.ownerNativeGuideResumed();");
    }
  }

  @Override
  protected void onPause() {
    // Cleared first, so any launch posted while pausing is refused by the resumed checks.
    resumed = false;
    SupportNotifications.foreground(false);
    // Never leave source details visible behind a child activity or with the
    // app backgrounded.
    js("if(window.ownerNativeHideSecrets)window.ownerNativeHideSecrets();");
    if (updater != null) updater.pause();
    if (preview != null) preview.pause();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Components are released first. Then destroyed is set so that queued runnables and worker
    // checks stop. Clients are cancelled and the executors interrupted, pending main posts are
    // removed, and finally the bridge is detached and the WebView destroyed. web is nulled so that
    // later js and result calls skip it.
    if (updater != null) updater.destroy();
    if (preview != null) preview.destroy();
    if (photos != null) photos.destroy();
    destroyed = true;
    api.cancel();
    publicInfoApi.cancel();
    io.shutdownNow();
    publicInfoIo.shutdownNow();
    main.removeCallbacksAndMessages(null);
    if (web != null) {
      web.removeJavascriptInterface("TuVisionOwner");
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }

  /**
   * Methods are invoked by the page on a WebView background thread. Those that touch views,
   * UI-thread flags or the updater post to main. The request path does its own locking on the
   * session.
   */
  final class OwnerBridge {
    private OwnerBridge() {}

    @JavascriptInterface public String language() { return NativeText.language(MainActivity.this); }

    /**
     * The language is stored in NativeText and in the session, with session failures ignored. The
     * updater then reports its status again.
     */
    @JavascriptInterface public void setLanguage(String language) {
      NativeText.setLanguage(MainActivity.this, language);
      try { session.language(language); } catch (Exception ignored) {}
      main.post(() -> { if (!destroyed) updater.report(); });
    }

    /**
     * Returns the saved-account list serialized as a JSON string.
     */
    @JavascriptInterface public String savedAccounts() {
      return session.list().toString();
    }

    @JavascriptInterface public String avatarData(String key) {
      return avatarImages.data(MainActivity.this, key);
    }

    @JavascriptInterface public String cachedProfilePhoto(String slot) {
      // Returns an empty string when the photo helper was never created.
      return photos == null ? "" : photos.cached(slot);
    }

    /**
     * Photo actions are refused during an account switch or while a child activity is open,
     * because either can change which account the photo belongs to.
     */
    @JavascriptInterface public void profilePhotoAction(String id, String action) {
      main.post(() -> {
        if (destroyed || photos == null || accountSwitchBusy || playerOpen) return;
        photos.action(id, action);
      });
    }

    /**
     * Called directly on the bridge thread. The result arrives later through the photo listener,
     * guarded by generation.
     */
    @JavascriptInterface public void profilePhotoImage(String requestId, String photoId) {
      if (photos != null && !destroyed) photos.image(requestId, photoId);
    }

    @JavascriptInterface public void cancelProfilePhoto() {
      main.post(() -> { if (photos != null) photos.reset(); });
    }

    /**
     * The generation is captured on the bridge thread at call time, so a session that changes
     * before the post runs cancels the launch. Request code 32 is matched in onActivityResult.
     */
    @JavascriptInterface public void openYouTube() {
      int generation = session.generation();
      main.post(() -> {
        if (destroyed || !resumed || playerOpen || accountSwitchBusy
            || !session.matches(generation) || session.viewer().isEmpty()
            || updater.installationInProgress()) {
          if (!destroyed) {
            js("if(window.ownerNativeExternalClosed)window.ownerNativeExternalClosed();");
          }
          return;
        }
        playerOpen = true;
        updater.pause();
        if (preview != null) preview.stop();
        try {
          startActivityForResult(new Intent(MainActivity.this, YouTubeActivity.class), 32);
        } catch (Exception e) {
          externalOpenFailed("No se pudo abrir YouTube. Vuelve a intentarlo.");
        }
      });
    }

    @JavascriptInterface public void openNetflix() {
      int generation = session.generation();
      main.post(() -> MainActivity.this.openNetflix(generation));
    }

    @JavascriptInterface public void openHulu() {
      int generation = session.generation();
      main.post(() -> MainActivity.this.openHulu(generation));
    }

    @JavascriptInterface public void openDisneyPlus() {
      int generation = session.generation();
      main.post(() -> MainActivity.this.openDisneyPlus(generation));
    }

    // Applies the account colours to the window bars, WebView and preview.
    @JavascriptInterface public void refreshAppearance() {
      main.post(() -> {
        if (destroyed) return;
        // Colour fallbacks: bg defaults to the dark base colour, panel defaults to bg, and ink
        // defaults to white.
        int bg = AccountAppearance.color(MainActivity.this, "bg", Color.rgb(18, 12, 32));
        int panel = AccountAppearance.color(MainActivity.this, "panel", bg);
        int ink = AccountAppearance.color(MainActivity.this, "ink", Color.WHITE);
        getWindow().setStatusBarColor(panel);
        getWindow().setNavigationBarColor(panel);
        if (web != null) web.setBackgroundColor(bg);
        if (preview != null) preview.appearance(panel, ink);
      });
    }

    @JavascriptInterface public void selectSavedAccount(String id) {
      savedAccount("select", id, "", "");
    }

    @JavascriptInterface public void beginAddAccount() {
      savedAccount("add", "", "", "");
    }

    @JavascriptInterface public void editSavedAccount(String id, String name, String placement) {
      savedAccount("edit", id, name, placement);
    }

    @JavascriptInterface public void removeSavedAccount(String id) {
      savedAccount("remove", id, "", "");
    }

    /**
     * The page's flag is stored, but the updater sees it as safe only while the activity is
     * resumed, no child is open and no preview is playing.
     */
    @JavascriptInterface public void setUpdateUiSafe(boolean safe) {
      main.post(() -> {
        if (destroyed) return;
        updateUiSafe = safe;
        updater.setUiSafe(safe && resumed && !playerOpen
            && (preview == null || !preview.active()));
      });
    }

    /**
     * uiReady is set directly on the bridge thread, so the watchdog sees it even before the posted
     * ready() runs. After the help screen has been shown, the call is ignored.
     */
    @JavascriptInterface public void ready() {
      if (uiFailed) return;
      uiReady = true;
      // ready() runs on the UI thread, where onNewIntent also sets the pending support flag.
      main.post(() -> MainActivity.this.ready());
    }

    /**
     * This and the updater calls below only hop to the UI thread and delegate to MobileUpdater.
     */
    @JavascriptInterface public void updateStatus() {
      main.post(() -> updater.report());
    }

    @JavascriptInterface public void checkUpdate() {
      main.post(() -> updater.check());
    }

    @JavascriptInterface public void installUpdate() {
      main.post(() -> updater.install());
    }

    @JavascriptInterface public void setAutoUpdates(boolean enabled) {
      main.post(() -> updater.setAutomatic(enabled));
    }

    @JavascriptInterface public void allowUpdateInstalls() {
      main.post(() -> updater.allowInstalls());
    }

    @JavascriptInterface public void openUpdateConfirmation() {
      main.post(() -> updater.confirm());
    }

    @JavascriptInterface public void enableSupportNotifications() {
      main.post(() -> { if (!destroyed) SupportNotifications.enable(MainActivity.this); });
    }

    /**
     * Dispatcher for all page API calls. An oversized or missing id is dropped silently, because
     * no reply could be addressed. The path may be up to 14,000 characters and the body up to
     * 262,144; anything larger gets a 400. Public ratings are served without a token. Otherwise
     * the request must be login, logout, recovery, a viewer route or an owner route.
     */
    @JavascriptInterface public void request(String id, String method, String path, String body) {
      if (destroyed || id == null || id.length() > 128) return;
      if (method == null || path == null || path.length() > 14_000
          || body == null || body.length() > 262_144) {
        result(id, 400, error("Solicitud no válida."));
        return;
      }
      if (PublicRatingsRoute.allows(method, path)) {
        // Public ratings always go out as GET with no token and no generation check, on their own
        // executor.
        publicInfoIo.execute(() -> {
          try {
            ApiClient.Response response = publicInfoApi.request(
                "/api" + path, "GET", new JSONObject(), "");
            if (!destroyed) result(id, response.status, response.body);
          } catch (Exception e) {
            if (!destroyed) result(id, 0, error(ApiClient.errorMessage(e)));
          }
        });
        return;
      }
      boolean isLogin = path.equals("/login") && method.equals("POST");
      boolean isLogout = path.equals("/logout") && method.equals("POST");
      boolean recovery = (method.equals("GET") && path.equals("/recovery/questions"))
          || (method.equals("POST") && (
              path.equals("/recovery/reset") || path.equals("/recovery/challenge")));
      String viewerRoute = viewerRoute(method, path);
      boolean ownerRoute = ownerRoute(method, path);
      if (!isLogin && !isLogout && !recovery && viewerRoute == null && !ownerRoute) {
        result(id, 400, error("Solicitud no válida."));
        return;
      }
      String viewer;
      String owner;
      int generation;
      // Captured before any network call and passed to SupportNotifications.summary together with
      // the response.
      long notificationGeneration = SupportNotifications.revision();
      // Capture the tokens and generation together under the session lock so a
      // request is resolved against the account whose token it used.
      synchronized (session) {
        viewer = session.viewer();
        owner = session.owner();
        if (isLogout) {
          try {
            // Logout clears the stored session before answering. If clearing fails, the error is
            // returned and the old tokens are not revoked.
            session.clearDurably();
            if (photos != null) photos.reset();
            SupportNotifications.cancel(MainActivity.this);
          } catch (Exception e) {
            result(id, 0, error(ApiClient.errorMessage(e)));
            return;
          }
        }
        // Read after any logout clearing, so a logout captures the post-logout generation.
        generation = session.generation();
      }
      if (isLogout) {
        main.post(() -> { if (preview != null) preview.stop(); });
        try { result(id, 200, new JSONObject().put("ok", true)); } catch (Exception ignored) {}
        // The page hears success at once. The tokens captured before clearing are revoked on the
        // server in the background.
        io.execute(() -> revoke(viewer, owner));
        return;
      }
      io.execute(() -> {
        try {
          // Dropped silently if another request or an account switch has changed the session since
          // capture.
          if (destroyed || !session.matches(generation)) return;
          // An empty body becomes {}. Invalid JSON throws and is reported with status 0.
          JSONObject json = new JSONObject(body.isEmpty() ? "{}" : body);
          if (isLogin) {
            login(id, json, generation);
          } else if (recovery) {
            // Recovery calls need no token. Their path is prefixed with /api as given.
            ApiClient.Response response = api.request("/api" + path, method, json, "");
            if (!session.matches(generation)) return;
            result(id, response.status, response.body);
          } else {
            // Owner routes use the owner token and the /api/mobile-owner prefix. Viewer routes use
            // the viewer token and the mapped path.
            String token = ownerRoute ? owner : viewer;
            if (token.isEmpty()) {
              // A signed-in viewer without the needed token gets 403; with no
              // viewer session at all the request gets 401.
              result(id, !session.viewer().isEmpty() ? 403 : 401,
                  error(ownerRoute ? "Esta función requiere una cuenta de propietario o administrador." : "Inicia sesión para continuar."));
              return;
            }
            ApiClient.Response response = api.request(
                ownerRoute ? "/api/mobile-owner" + path : viewerRoute, method, json, token);
            if (!session.matches(generation)) return;
            // Keep the support notification state in sync with successful
            // support responses before delivering the result.
            if (response.status == 200 && "/api/support/notifications".equals(viewerRoute)) {
              SupportNotifications.summary(MainActivity.this, session, generation, viewer,
                  response.body, notificationGeneration);
            }
            if (response.status == 200 && "/api/support/notifications/clear".equals(viewerRoute)) {
              SupportNotifications.cleared(MainActivity.this, session, generation, viewer,
                  response.body);
            }
            // A successful DELETE of a support ticket passes the 32-hex-character id from the last
            // path segment on to SupportNotifications.
            if (response.status == 200 && method.equals("DELETE") && viewerRoute != null
                && viewerRoute.matches("/api/support/tickets/[a-f0-9]{32}")) {
              SupportNotifications.deleted(MainActivity.this, session, generation, viewer,
                  viewerRoute.substring(viewerRoute.lastIndexOf('/') + 1), response.body);
            }
            if (response.status == 401 || (viewerRoute != null
                && viewerRoute.equals("/api/account/password")
                && response.status == 200 && response.body.optBoolean("ok", false))) {
              // Clear the rejected or password-changed session under the lock,
              // then stop preview playback on the UI thread.
              synchronized (session) {
                if (session.matches(generation)) {
                  session.clearIfCurrent(generation);
                  SupportNotifications.cancel(MainActivity.this);
                }
              }
              main.post(() -> { if (preview != null) preview.stop(); });
            }
            // The original status and body are delivered even when the session was just cleared.
            // result() then finds the generation changed and drops the delivery.
            result(id, response.status, response.body);
          }
        } catch (Exception e) {
          // Status 0 marks a local or transport failure rather than a server reply. It is reported
          // only if the session is unchanged.
          if (!destroyed && session.matches(generation)) result(id, 0, error(ApiClient.errorMessage(e)));
        }
      });
    }

    @JavascriptInterface public void watch(String id) {
      // The id is validated on the bridge thread before posting. openFullscreen checks it again on
      // the UI thread together with the other guards.
      if (id == null || !id.matches("[A-Za-z0-9_.-]{1,128}")) return;
      main.post(() -> openFullscreen(id));
    }

    @JavascriptInterface public void previewChannel(String id) {
      if (id == null || !id.matches("[A-Za-z0-9_.-]{1,128}")) return;
      // A preview starts only for a signed-in, foreground activity with no child open and no
      // update installing. Refused requests get no reply.
      main.post(() -> {
        if (destroyed || !resumed || playerOpen || preview == null
            || session.viewer().isEmpty() || updater.installationInProgress()) return;
        preview.show(id);
      });
    }

    @JavascriptInterface public void stopPreview() {
      main.post(() -> { if (preview != null) preview.stop(); });
    }

    @JavascriptInterface public void copyCredentials(String text) {
      // Copying requires an owner token, checked here and again on the UI thread, because the
      // session may change in between. Text is limited to 8,192 characters.
      if (text == null || text.length() > 8192 || session.owner().isEmpty()) return;
      main.post(() -> {
        if (destroyed || session.owner().isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager)
            getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(
            NativeText.text(MainActivity.this, "Acceso de Tu Visión"), text);
        // The clip description is flagged sensitive in its extras. setExtras on ClipDescription
        // needs API 24.
        if (Build.VERSION.SDK_INT >= 24) {
          PersistableBundle bundle = new PersistableBundle();
          bundle.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
          clip.getDescription().setExtras(bundle);
        }
        clipboard.setPrimaryClip(clip);
        Toast.makeText(MainActivity.this,
            NativeText.text(MainActivity.this, "Acceso copiado"), Toast.LENGTH_SHORT).show();
      });
    }
  }
}

/*
 * Hosts a full-screen WebView limited by NetflixPolicy.page to Netflix pages, with navigation,
 * permissions and saving gated on the profile id and generation captured in onCreate. Page start
 * clears verifiedDocument and commit sets it again; only a verified page may go fullscreen,
 * receive protected-media access or have its history stored. Geolocation is off and every location
 * prompt is denied. History is parcelled into NetflixResume on pause, finish and state save, and
 * restored first on creation. An options dialog, opened by the corner button or the menu key,
 * offers reload, home, desktop mode, the official app and leaving.
 */
package com.minotor.tuvision.owner;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Netflix browser tied to the signed-in profile and session generation. */
public final class NetflixActivity extends Activity {
    /**
     * Fallback start page, Home option target, and the page loaded when toggling desktop mode
     * finds a current URL NetflixPolicy.page rejects.
     */
    private static final String HOME = "https://www.netflix.com/";

    /**
     * Null before creation, after a failed creation, after a renderer crash and after onDestroy;
     * each method using it checks first.
     */
    private WebView web;
    /**
     * Kept off-screen; it stores the latest help or error text for the options dialog to show.
     */
    private TextView status;
    private FrameLayout root;
    private LinearLayout chrome;
    /**
     * The three fullscreen fields change together in enterFullscreen and exitFullscreen; fullView
     * non-null means fullscreen is active.
     */
    private View fullView;
    private FrameLayout fullHost;
    private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * Current options dialog or null; cleared by closeOptions and by the dismiss listener.
     */
    private Dialog options;
    private Button optionsButton;
    private boolean desktop;
    /**
     * Pixel insets, each side the larger of the system-window and cutout values; used for padding,
     * button margins and dialog sizing.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    /**
     * Session generation read at creation; a later mismatch with the store's value makes
     * sameAccount false.
     */
    private int generation;
    /**
     * Orientation requested before fullscreen, restored on exit.
     */
    private int previousOrientation;
    /**
     * Set only from onResume until onPause; interactive() requires it.
     */
    private boolean foreground;
    /**
     * Set when onDestroy begins; it blocks sameAccount and the orientation restore.
     */
    private boolean closing;
    /**
     * Set only by a matching commit and cleared by every start, reload, back step, main-frame
     * error, certificate error and renderer loss.
     */
    private boolean verifiedDocument;
    /**
     * URL of the last page start; the commit must carry exactly this URL to be verified.
     */
    private String documentUrl = "";
    /**
     * Unmodified WebView agent, read before any override, so both modes derive from the same
     * original.
     */
    private String defaultAgent = "";
    /**
     * Profile id read at creation; it keys stored pages and the resume snapshot.
     */
    private String profileId = "";

    /**
     * A non-empty viewer string in the session store means someone is signed in.
     */
    private boolean signedIn() { return !SessionStore.get(this).viewer().isEmpty(); }
    private int generation() { return SessionStore.get(this).generation(); }
    private String profileIdentity() {
        return SessionStore.get(this).profile().optString("id");
    }
    /**
     * False while closing, when signed out, or when NetflixResume.matches finds the captured
     * profile id and generation no longer match the store's.
     */
    private boolean sameAccount() {
        return !closing && signedIn() && NetflixResume.matches(
            profileId, generation, profileIdentity(), generation());
    }
    /**
     * Each check builds on the last: currentSession adds not finishing, and interactive adds being
     * in the foreground.
     */
    private boolean currentSession() {
        return !isFinishing() && sameAccount();
    }
    private boolean interactive() {
        return foreground && currentSession();
    }

    /**
     * Rounds dp to pixels; at density 3, dp(440) = 1320 and dp(32) = 96.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private boolean english() { return NativeText.language(this).equals("en"); }
    /**
     * Only a language of exactly "en" selects English; any other value selects Spanish.
     */
    private String t(String es, String en) { return english() ? en : es; }
    private int color(String key, int fallback) {
        return AccountAppearance.color(this, key, fallback);
    }

    /**
     * Default status text, put back by load so an old error no longer appears in the dialog.
     */
    private String browserHelp() { return t(
        "Inicia sesión con tu cuenta de Netflix. Usa Opciones para recargar la página o cambiar al sitio de escritorio. Al volver a Tu Visión, se conserva tu sesión y la última página.",
        "Sign in with your Netflix account. Use Options to reload the page or switch to the desktop site. Your session and last page are kept when returning to Tu Visión."); }
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Closing without a viewer; the finish override's rememberHistory returns early because
        // web is still null.
        if (!signedIn()) { finish(); return; }
        generation = generation();
        profileId = profileIdentity();
        // Desktop mode is on unless the stored "netflix_browser" preference says otherwise.
        desktop = getSharedPreferences("netflix_browser", MODE_PRIVATE).getBoolean("desktop", true);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; the dialog and
        // fullscreen set it again on their windows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        root = new FrameLayout(this);
        root.setBackgroundColor(color("bg", 0xff000000));
        chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        // chrome holds the WebView and fills root; the options button and fullscreen host sit
        // above it as siblings.
        root.addView(chrome, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        status = new TextView(this);
        status.setText(browserHelp());
        optionsButton = button("⋮", this::showOptions);
        // The glyph is sized to 24dp in pixels with padding and minimum height removed, so it fits
        // the 48dp square below.
        optionsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(24));
        optionsButton.setMaxLines(1);
        optionsButton.setPadding(0, 0, 0, 0);
        optionsButton.setMinHeight(0);
        optionsButton.setMinimumHeight(0);
        optionsButton.setContentDescription(t("Opciones de Netflix", "Netflix options"));
        root.addView(optionsButton, new FrameLayout.LayoutParams(
            dp(48), dp(48), Gravity.BOTTOM | Gravity.RIGHT));
        // Each side takes the larger of the system inset and, from API 28, the cutout safe inset.
        // For example, a 0px side bar and a 90px side notch give 90 on that side.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            insetLeft = insets.getSystemWindowInsetLeft();
            insetTop = insets.getSystemWindowInsetTop();
            insetRight = insets.getSystemWindowInsetRight();
            insetBottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && insets.getDisplayCutout() != null) {
                android.view.DisplayCutout cutout = insets.getDisplayCutout();
                insetLeft = Math.max(insetLeft, cutout.getSafeInsetLeft());
                insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
                insetRight = Math.max(insetRight, cutout.getSafeInsetRight());
                insetBottom = Math.max(insetBottom, cutout.getSafeInsetBottom());
            }
            // Only chrome gets the padding, so the fullscreen host placed directly in root spans
            // the full window.
            chrome.setPadding(insetLeft, insetTop, insetRight, insetBottom);
            positionOptionsButton();
            return insets;
        });
        // Any root relayout re-applies the dialog width; sizeOptions does nothing when no dialog
        // is open.
        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> sizeOptions());
        // Bars are hidden now and again on resume, focus, dialog dismissal and fullscreen entry.
        immersive();

        // Any failure creating or configuring the WebView only shows a message; a null web makes
        // later null-checked methods skip their work.
        try {
            web = new WebView(this);
            web.setBackgroundColor(Color.BLACK);
            chrome.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            // The agent is captured before applyBrowserMode overrides it, and that call runs only
            // after web is assigned.
            defaultAgent = s.getUserAgentString();
            applyBrowserMode();
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
            // An https page may never load http resources.
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            // With multiple windows on and onCreateWindow returning false, new-window requests are
            // dropped instead of replacing this page.
            s.setSupportMultipleWindows(true);
            s.setMediaPlaybackRequiresUserGesture(true);
            // Geolocation is off here; any prompt that still arrives is denied below.
            s.setGeolocationEnabled(false);
            CookieManager.getInstance().setAcceptCookie(true);
            // First-party cookies are kept for sign-in; third-party cookies are refused for this
            // WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

            // Downloads are refused with a message; nothing is fetched.
            web.setDownloadListener((url, agent, disposition, mime, length) ->
                message(t("Las descargas no están disponibles aquí.", "Downloads are not available here.")));
            web.setWebViewClient(new WebViewClient() {
                // Older overload; every URL passes through navigate, and true cancels it.
                @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    return navigate(url);
                }
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                    // Only main-frame requests are checked; subframes return false and load
                    // without interception.
                    return r.isForMainFrame() && navigate(r.getUrl().toString());
                }
                @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap icon) {
                    verifiedDocument = false;
                    documentUrl = url;
                    // A rejected URL is stopped at once and stays unverified.
                    if (!NetflixPolicy.page(url)) {
                        v.stopLoading();
                        message(t("Esta pantalla solo abre el sitio oficial de Netflix.",
                            "This screen opens only the official Netflix website."));
                    }
                }
                @Override public void onPageCommitVisible(WebView v, String url) {
                    // Verified only when policy accepts the URL, it equals the URL from
                    // onPageStarted, and the session is current. For example, start /browse and
                    // commit /browse verifies; commit /login after start /browse does not.
                    verifiedDocument = NetflixPolicy.page(url)
                        && url.equals(documentUrl) && currentSession();
                    // Verified commits refresh the per-profile last page used on the next launch.
                    if (verifiedDocument) rememberPage(url);
                }
                @Override public void onPageFinished(WebView v, String url) {
                    // Cookies are flushed after each finished page so the sign-in persists.
                    flushCookies();
                }
                @Override public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError e) {
                    verifiedDocument = false;
                    // Any certificate error cancels the load.
                    handler.cancel();
                    message(t("No se pudo verificar la conexión segura.", "Could not verify the secure connection."));
                }
                @Override public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError e) {
                    // Subresource errors are ignored; only main-frame failures clear verification
                    // and show a message.
                    if (request.isForMainFrame()) {
                        verifiedDocument = false;
                        message(t("No se pudo abrir Netflix. Comprueba Internet y selecciona Recargar.",
                            "Could not open Netflix. Check the connection and select Reload."));
                    }
                }
                // The crashed WebView is detached, destroyed and nulled; returning true reports
                // the crash as handled so the app keeps running.
                @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                    verifiedDocument = false;
                    exitFullscreen();
                    if (v.getParent() instanceof ViewGroup) {
                        ((ViewGroup) v.getParent()).removeView(v); }
                    v.destroy();
                    web = null;
                    message(t("Vuelve a abrir Netflix para continuar.", "Reopen Netflix to continue."));
                    return true;
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override public boolean onCreateWindow(WebView webView, boolean dialog, boolean gesture, android.os.Message msg) {
                    // No window is created, so the request is dropped.
                    return false;
                }
                // Grants only protected-media access, and only while interactive, on a verified
                // page, from an origin NetflixPolicy.mediaOrigin accepts for the current URL;
                // other resources in the same request stay ungranted.
                @Override public void onPermissionRequest(PermissionRequest request) {
                    if (interactive() && web != null && verifiedDocument
                            && NetflixPolicy.mediaOrigin(
                                request.getOrigin().toString(), web.getUrl())) {
                        for (String resource : request.getResources()) {
                            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                                return;
                            }
                        }
                    }
                    // Any failed check, or a request without protected media, ends in denial.
                    request.deny();
                }
                @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Location is denied, and passing false for retain means the decision is not
                    // remembered, so the page may ask again.
                    callback.invoke(origin, false, false);
                }
                @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                    // A null result cancels the chooser; returning true marks the callback as
                    // handled, so no file reaches the page.
                    callback.onReceiveValue(null);
                    return true;
                }
                @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                    // The page's fullscreen view goes to enterFullscreen, which may refuse it.
                    enterFullscreen(view, callback);
                }
                @Override public void onHideCustomView() {
                    exitFullscreen();
                }
            });
            // Tries restored history first, then the instance-state page, then the stored last
            // page, then HOME.
            if (!restoreHistory()) {
                // The instance-state page is used only when it was saved for this same profile id
                // and resumePage accepts it.
                String saved = state == null || !profileId.equals(state.getString(
                    "netflix_browser_profile", ""))
                    ? null
                    : NetflixPolicy.resumePage(state.getString(
                        "netflix_browser_page", ""));
                // Per-profile stored page under last_page_<profileId>; an absent entry reads as
                // "".
                if (saved == null) saved = NetflixPolicy.resumePage(
                    getSharedPreferences("netflix_browser", MODE_PRIVATE)
                        .getString("last_page_" + profileId, ""));
                web.loadUrl(saved == null ? HOME : saved);
            }
            web.requestFocus();
        } catch (Exception e) {
            message(t("No se pudo iniciar el navegador. Actualiza Android System WebView e inténtalo otra vez.",
                "The browser could not start. Update Android System WebView and try again."));
        }
    }

    /**
     * Options-style button; its action runs only if interactive() holds at click time.
     */
    private Button button(String text, Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setMaxLines(2);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(dp(48));
        b.setMinimumHeight(dp(48));
        b.setPadding(dp(12), dp(9), dp(12), dp(9));
        b.setTextColor(color("ink", 0xFFFFFFFF));
        StateListDrawable states = new StateListDrawable();
        // Pressed and focused come before the empty set because StateListDrawable takes the first
        // match and the empty set matches any state.
        for (int[] stateSet : new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused}, new int[]{}}) {
            // Pressed and focused use panel and accent; the default entry uses card and line.
            boolean selected = stateSet.length > 0;
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(color(selected ? "panel" : "card", 0xFF292334));
            shape.setCornerRadius(dp(10));
            shape.setStroke(dp(2), color(selected ? "accent" : "line", 0xFF554762));
            states.addState(stateSet, shape);
        }
        b.setBackground(states);
        b.setOnClickListener(v -> { if (interactive()) action.run(); });
        return b;
    }

    /**
     * Sticky immersive hides status and navigation bars; a swipe shows them only briefly.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Margins are 12dp beyond the right and bottom insets. At density 3 with insetBottom 0: bottom
     * margin 36.
     */
    private void positionOptionsButton() {
        if (optionsButton == null) return;
        FrameLayout.LayoutParams p =
            (FrameLayout.LayoutParams) optionsButton.getLayoutParams();
        p.rightMargin = insetRight + dp(12);
        p.bottomMargin = insetBottom + dp(12);
        optionsButton.setLayoutParams(p);
    }

    /**
     * The button shows only while interactive, outside fullscreen and with no dialog open.
     */
    private void updateOptionsButton() {
        if (optionsButton != null) {
            optionsButton.setVisibility(interactive() && fullView == null
                && options == null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Usable pixels along one axis. Example at density 3: a root height of 2400, a visible frame
     * of 2300 and 0 vertical insets give 2300 − 0 − 96 = 2204, with a floor of 48dp.
     */
    private int availableSize(boolean horizontal) {
        int hostSize = horizontal ? root.getWidth() : root.getHeight();
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maximumSize = horizontal ? metrics.widthPixels : metrics.heightPixels;
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int visibleSize = horizontal ? visible.width() : visible.height();
        // Before layout root reports 0, so the display size is used; a non-zero visible frame can
        // lower it.
        int base = hostSize > 0 ? hostSize : maximumSize;
        if (visibleSize > 0) base = Math.min(base, visibleSize);
        int safeInset = horizontal ? insetLeft + insetRight
            : insetTop + insetBottom;
        return Math.max(dp(48), base - safeInset - dp(32));
    }

    private void sizeOptions() {
        if (options == null || options.getWindow() == null) return;
        // Example at density 3 with 2204 px available: min(1320, 2204) = 1320 px wide.
        int width = Math.min(dp(440), availableSize(true));
        options.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Nulling the field before dismiss keeps the dismiss listener from clearing a newer dialog.
     */
    private void closeOptions() {
        Dialog dialog = options;
        options = null;
        if (dialog != null) dialog.dismiss();
        updateOptionsButton();
    }

    private void showOptions() {
        if (!interactive()) return;
        // Pressing again while open closes the dialog.
        if (options != null) { closeOptions(); return; }
        // Leaves fullscreen before building the dialog.
        exitFullscreen();
        Dialog dialog = new Dialog(this);
        options = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(dp(16), dp(14), dp(16), dp(14));
        group.setBackgroundColor(color("bg", 0xff000000));
        TextView title = new TextView(this);
        title.setText("Netflix");
        title.setTextColor(color("ink", 0xFFFFFFFF));
        title.setTextSize(18);
        group.addView(title);
        TextView help = new TextView(this);
        // Help copies the latest status text, including any error.
        help.setText(status.getText());
        help.setTextColor(color("muted", 0xFFBDB5CD));
        help.setTextSize(12);
        help.setPadding(0, dp(7), 0, dp(10));
        group.addView(help);
        // Continue just closes the dialog.
        Button continueButton = button(t("Continuar en Netflix", "Continue in Netflix"), this::closeOptions);
        Button home = button(t("Inicio de Netflix", "Netflix home"), () -> {
            closeOptions();
            load(HOME);
        });
        Button reload = button(t("Recargar", "Reload"), () -> {
            closeOptions();
            if (web != null) {
                verifiedDocument = false;
                web.reload();
            }
        });
        // The label shows the mode at opening; the dialog closes on toggle, so the label never
        // goes stale.
        Button agent = button(desktop ? t("Sitio de escritorio: sí", "Desktop site: on")
                : t("Sitio de escritorio: no", "Desktop site: off"), () -> {
            desktop = !desktop;
            // The new mode is persisted before the reload is attempted.
            getSharedPreferences("netflix_browser", MODE_PRIVATE).edit().putBoolean("desktop", desktop).apply();
            closeOptions();
            applyBrowserMode();
            flushCookies();
            if (web != null) {
                String current = web.getUrl();
                // Reloads the current page under the new agent if policy accepts it, otherwise
                // HOME.
                load(NetflixPolicy.page(current) ? current : HOME);
            }
        });
        Button close = button(t("Volver a Tu Visión", "Return to Tu Visión"), () -> {
            closeOptions();
            finish();
        });
        Button app = button(t("Abrir app oficial", "Open official app"), () -> {
            closeOptions();
            openOfficialApp();
        });
        // Fixed order, each button full width with a 5dp top gap.
        for (Button option : new Button[]{continueButton, home, reload, agent, app, close}) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    -1, -2);
            p.topMargin = dp(5);
            group.addView(option, p);
        }
        ScrollView scroll = new ScrollView(this) {
            // Caps height at availableSize(false) with AT_MOST so long content scrolls. A smaller
            // bounded height from the parent wins; an unspecified one uses the cap alone.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int maximum = availableSize(false);
                int measured = View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED
                    ? Math.min(maximum, View.MeasureSpec.getSize(heightSpec))
                    : maximum;
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                    measured, View.MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(group, new FrameLayout.LayoutParams(-1, -2));
        dialog.setContentView(scroll);
        // The dialog's separate window gets FLAG_SECURE too.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The menu key is consumed here and closes the dialog only on a non-cancelled key-up.
        dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_MENU) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                closeOptions();
            }
            return true;
        });
        // Clears options only if it still holds this dialog; bars and page focus come back only
        // while interactive.
        dialog.setOnDismissListener(d -> {
            if (options == dialog) options = null;
            updateOptionsButton();
            if (interactive()) {
                immersive();
                if (web != null) web.requestFocus();
            }
        });
        dialog.show();
        // The width is applied after showing and again on each root layout change.
        sizeOptions();
        updateOptionsButton();
        // Focus starts on Continue, so the first confirm press just closes the dialog.
        continueButton.requestFocus();
    }

    /**
     * History is saved before leaving for the app.
     */
    private void openOfficialApp() {
        if (!interactive()) return;
        rememberHistory();
        // A result of 2 shows the install hint and 0 the store hint; other values show nothing.
        int result = NativeServiceApps.open(this, "Netflix", false);
        if (result == 2) {
            message(t("Instala Netflix desde la tienda oficial e inicia sesión con tu cuenta de Netflix.",
                "Install Netflix from the official store and sign in with your Netflix account."));
        } else if (result == 0) {
            message(t("No se pudo abrir Netflix. Abre la tienda de este dispositivo y busca Netflix.",
                "Could not open Netflix. Open this device's app store and search for Netflix."));
        }
    }

    /**
     * On: the agent from NetflixPolicy.desktopAgent, with wide viewport and overview mode. Off:
     * the default agent with both turned off. It takes effect on the next load.
     */
    private void applyBrowserMode() {
        if (web == null) return;
        WebSettings settings = web.getSettings();
        settings.setUserAgentString(desktop
                ? NetflixPolicy.desktopAgent(defaultAgent) : defaultAgent);
        settings.setUseWideViewPort(desktop);
        settings.setLoadWithOverviewMode(desktop);
    }

    /**
     * Lets the WebView load (false) only for a current session and a policy page; anything else is
     * cancelled with a hint.
     */
    private boolean navigate(String url) {
        if (currentSession() && NetflixPolicy.page(url)) return false;
        message(t("Para abrir la app oficial de Netflix, selecciona Opciones y Abrir app oficial.",
            "To open the official Netflix app, select Options and Open official app."));
        return true;
    }

    /**
     * Does nothing without web, while not interactive, or for a non-policy URL; otherwise it
     * resets verification and status before loading.
     */
    private void load(String url) {
        if (web == null || !interactive() || !NetflixPolicy.page(url)) return;
        verifiedDocument = false;
        status.setText(browserHelp());
        web.loadUrl(url);
        web.requestFocus();
    }

    /**
     * Shown only while not finishing and once status exists.
     */
    private void message(String text) {
        if (!isFinishing() && status != null) {
            status.setText(text);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A refusal immediately calls onCustomViewHidden so the page drops out of fullscreen; a second
     * view while one is active is also refused.
     */
    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        if (!interactive() || web == null || !verifiedDocument
                || !NetflixPolicy.page(web.getUrl()) || fullView != null) {
            callback.onCustomViewHidden();
            return;
        }
        closeOptions();
        fullView = view;
        fullCallback = callback;
        // Stores the current orientation request, then forces sensor landscape.
        previousOrientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        fullHost = new FrameLayout(this);
        fullHost.setBackgroundColor(Color.BLACK);
        fullHost.addView(view, new FrameLayout.LayoutParams(-1, -1));
        root.addView(fullHost, new FrameLayout.LayoutParams(-1, -1));
        chrome.setVisibility(View.GONE);
        updateOptionsButton();
        // The screen stays on during fullscreen only; exitFullscreen clears just that flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        view.requestFocus();
    }

    /**
     * No-op outside fullscreen, so many paths can call it unconditionally.
     */
    private void exitFullscreen() {
        if (fullView == null) return;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root.removeView(fullHost);
        fullHost = null;
        fullView = null;
        chrome.setVisibility(View.VISIBLE);
        // No orientation request during destruction.
        if (!closing) setRequestedOrientation(previousOrientation);
        // fullView is already null, so a nested onHideCustomView triggered by the callback returns
        // at once.
        WebChromeClient.CustomViewCallback callback = fullCallback;
        fullCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        updateOptionsButton();
        if (web != null) web.requestFocus();
    }

    /**
     * Runtime exceptions from flushing are swallowed.
     */
    private void flushCookies() {
        try { CookieManager.getInstance().flush(); } catch (RuntimeException ignored) {}
    }

    /**
     * Writes the resumePage form of the URL for this profile; null keeps the old entry.
     */
    private void rememberPage(String url) {
        if (!sameAccount()) return;
        String resumable = NetflixPolicy.resumePage(url);
        if (resumable == null) return;
        getSharedPreferences("netflix_browser", MODE_PRIVATE).edit()
            .putString("last_page_" + profileId, resumable).apply();
    }

    /**
     * Saves the back/forward list only for a verified page of the same account; each failure path
     * discards the stored snapshot.
     */
    private void rememberHistory() {
        flushCookies();
        if (web == null || !sameAccount() || !verifiedDocument) return;
        // A verified page that resumePage rejects removes the previous snapshot.
        String current = NetflixPolicy.resumePage(web.getUrl());
        if (current == null) {
            NetflixResume.discard(profileId, generation);
            return;
        }
        // The last page is stored even if the snapshot is then discarded.
        rememberPage(current);
        // More than 128 entries: the snapshot is discarded rather than saved.
        if (web.copyBackForwardList().getSize() > 128) {
            NetflixResume.discard(profileId, generation);
            return;
        }
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            Bundle state = new Bundle();
            // A null result from saveState means nothing was saved.
            if (web.saveState(state) == null) {
                NetflixResume.discard(profileId, generation);
                return;
            }
            parcel.writeBundle(state);
            // A refusal by NetflixResume.remember discards as well.
            if (!NetflixResume.remember(profileId, generation, current,
                parcel.marshall())) {
                NetflixResume.discard(profileId, generation);
            }
        } catch (RuntimeException ignored) {
            NetflixResume.discard(profileId, generation);
        } finally { parcel.recycle(); }
    }

    /**
     * True only when the restored history's current entry normalizes to the snapshot's page;
     * otherwise the snapshot is discarded and onCreate falls back.
     */
    private boolean restoreHistory() {
        if (web == null || !sameAccount()) return false;
        NetflixResume.Snapshot state =
            NetflixResume.restore(profileId, generation);
        if (state == null) return false;
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            // Bytes are unmarshalled and the parcel rewound before readBundle uses the activity's
            // class loader.
            byte[] raw = state.history();
            parcel.unmarshall(raw, 0, raw.length);
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(getClassLoader());
            if (bundle == null || web.restoreState(bundle) == null) {
                NetflixResume.discard(profileId, generation);
                return false;
            }
            String current = NetflixPolicy.resumePage(web.getUrl());
            // A restored URL that does not match the stored page discards the snapshot.
            if (current == null || !current.equals(state.page)) {
                NetflixResume.discard(profileId, generation);
                return false;
            }
            // The page is reloaded, or its normalized URL loaded, so it is verified again on
            // commit.
            verifiedDocument = false;
            if (current.equals(web.getUrl())) web.reload();
            else web.loadUrl(current);
            return true;
        } catch (RuntimeException ignored) {
            NetflixResume.discard(profileId, generation);
            return false;
        } catch (Error e) {
            NetflixResume.discard(profileId, generation);
            throw e;
        } finally { parcel.recycle(); }
    }

    /**
     * Each call to finish stores history first, including Back at the root, Return and the closes
     * from onCreate and onResume.
     */
    @Override public void finish() {
        rememberHistory();
        super.finish();
    }

    /**
     * The menu key is always consumed; a non-cancelled key-up toggles the dialog.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) showOptions();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back closes the dialog, then fullscreen, then goes back one page, and only then finishes.
     */
    @Override public void onBackPressed() {
        if (options != null) { closeOptions(); return; }
        if (fullView != null) { exitFullscreen(); return; }
        if (web != null && web.canGoBack()) { verifiedDocument = false; web.goBack(); } else finish();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Bars are not hidden again while the dialog is open.
        if (focused && interactive() && options == null) immersive();
    }

    /**
     * Saves history, then records the page with its profile id so a different profile ignores it
     * in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        rememberHistory();
        if (web != null && sameAccount()) {
            String current = NetflixPolicy.resumePage(web.getUrl());
            if (current != null) {
                outState.putString("netflix_browser_profile", profileId);
                outState.putString("netflix_browser_page", current);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override protected void onResume() {
        super.onResume();
        // A session that changed while hidden closes the screen on resume.
        if (!currentSession()) { finish(); return; }
        foreground = true;
        immersive();
        updateOptionsButton();
        if (web != null) web.onResume();
    }

    @Override protected void onPause() {
        // History is saved before foreground is cleared; afterwards interactive() is false for the
        // rest of the pause.
        rememberHistory();
        foreground = false;
        closeOptions();
        exitFullscreen();
        updateOptionsButton();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // closing goes first so sameAccount fails and exitFullscreen skips the orientation
        // request.
        closing = true;
        foreground = false;
        closeOptions();
        exitFullscreen();
        flushCookies();
        verifiedDocument = false;
        if (web != null) {
            web.stopLoading();
            web.setWebChromeClient(null);
            // Removing the chrome client and setting a plain WebViewClient stops callbacks into
            // this activity before the WebView is detached and destroyed.
            web.setWebViewClient(new WebViewClient());
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web); }
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}

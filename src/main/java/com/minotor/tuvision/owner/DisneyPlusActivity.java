/*
 * Runs one restricted WebView for the Disney+ site, tied to the profile id and session generation
 * captured in onCreate, so most actions stop once the live session no longer matches them.
 * onCreate builds a frame that holds an inset-padded vertical container for the web view and a
 * floating options button above it. It then configures the web view and its clients, and either
 * restores a saved back/forward snapshot or loads a saved page or the home page. Navigation,
 * permission grants and fullscreen pass through page and session checks, and verifiedDocument
 * records whether the visible page committed under those checks. Pause, state saving and finish
 * store the history and last page, and destroy tears the web view down.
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

/** Disney+ browser tied to the signed-in profile and session generation. */
public final class DisneyPlusActivity extends Activity {
    /**
     * Start page used when no resumable page is found, by the home option, and by the desktop
     * toggle when the current page fails the page check.
     */
    private static final String HOME = "https://www.disneyplus.com/";


    private WebView web;
    private TextView status;
    private FrameLayout root;
    private LinearLayout chrome;
    /**
     * Non-null while a page's custom view is shown fullscreen; exitFullscreen clears it together
     * with fullHost and fullCallback.
     */
    private View fullView;
    private FrameLayout fullHost;
    private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * The open options dialog, or null; showOptions uses it to toggle, and the options button
     * stays hidden while it is set.
     */
    private Dialog options;
    private Button optionsButton;
    /**
     * Whether the desktop user agent and wide viewport are applied; stored under "desktop" in
     * preferences and defaulting to true.
     */
    private boolean desktop;
    /**
     * Latest per-side insets in pixels, each the larger of the system window inset and the cutout
     * safe inset; they pad the container, place the button and shrink the dialog.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    /**
     * Captured once in onCreate and compared with the live session on every check; together with
     * profileId it also keys the resume snapshot.
     */
    private int generation;
    /**
     * Orientation requested before fullscreen, put back on exit unless the activity is closing.
     */
    private int previousOrientation;
    /**
     * True only between onResume and onPause; interactive() needs it.
     */
    private boolean foreground;
    /**
     * Set first in onDestroy so that sameAccount() turns false and nothing more is saved or
     * navigated.
     */
    private boolean closing;
    /**
     * True only after a page commits with a URL that passed the page check, matches its start URL
     * and belongs to the current session; media permission and fullscreen need it, and every new
     * load clears it.
     */
    private boolean verifiedDocument;
    /**
     * URL from the latest onPageStarted; a commit only verifies when its URL equals this.
     */
    private String documentUrl = "";
    /**
     * The web view's own user agent, read before applyBrowserMode changes it, so turning desktop
     * mode off restores it.
     */
    private String defaultAgent = "";
    private String profileId = "";

    /**
     * Signed in means the session viewer value is not empty.
     */
    private boolean signedIn() { return !SessionStore.get(this).viewer().isEmpty(); }
    private int generation() { return SessionStore.get(this).generation(); }
    private String profileIdentity() {
        return SessionStore.get(this).profile().optString("id");
    }
    /**
     * False after onDestroy, after sign-out, or when DisneyPlusResume.matches rejects the captured
     * profile and generation against the live ones.
     */
    private boolean sameAccount() {
        return !closing && signedIn() && DisneyPlusResume.matches(
            profileId, generation, profileIdentity(), generation());
    }
    /**
     * The checks are layered: sameAccount for saving, currentSession for navigation, and
     * interactive, which also needs foreground, for user actions.
     */
    private boolean currentSession() {
        return !isFinishing() && sameAccount();
    }
    private boolean interactive() {
        return foreground && currentSession();
    }

    /**
     * Converts dp to pixels with rounding; for example at density 2.75, dp(48) is 132.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private boolean english() { return NativeText.language(this).equals("en"); }
    /**
     * Returns the English text only when the app language is "en", and the Spanish text otherwise.
     */
    private String t(String es, String en) { return english() ? en : es; }
    private int color(String key, int fallback) {
        return AccountAppearance.color(this, key, fallback);
    }

    private String browserHelp() { return t(
        "Inicia sesión con tu cuenta de Disney+. Usa Opciones para recargar la página o cambiar al sitio de escritorio. Al volver a Tu Visión, se conserva tu sesión y la última página.",
        "Sign in with your Disney+ account. Use Options to reload the page or switch to the desktop site. Your session and last page are kept when returning to Tu Visión."); }
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a signed-in viewer the activity finishes before any view exists; onDestroy then
        // finds web and fullView null and skips their teardown.
        if (!signedIn()) { finish(); return; }
        generation = generation();
        profileId = profileIdentity();
        // Read before the web view exists; applyBrowserMode applies it once web is assigned.
        desktop = getSharedPreferences("disneyplus_browser", MODE_PRIVATE).getBoolean("desktop", true);
        // Keeps the browser window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        root = new FrameLayout(this);
        root.setBackgroundColor(color("bg", 0xff000000));
        chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        // The container fills the frame and is added first, so the options button added after it
        // draws on top.
        root.addView(chrome, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        status = new TextView(this);
        status.setText(browserHelp());
        // The button's click goes through button(), so it does nothing unless interactive() holds.
        optionsButton = button("⋮", this::showOptions);
        optionsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(24));
        optionsButton.setMaxLines(1);
        optionsButton.setPadding(0, 0, 0, 0);
        optionsButton.setMinHeight(0);
        optionsButton.setMinimumHeight(0);
        optionsButton.setContentDescription(t("Opciones de Disney+", "Disney+ options"));
        root.addView(optionsButton, new FrameLayout.LayoutParams(
            dp(48), dp(48), Gravity.BOTTOM | Gravity.RIGHT));
        // Each side takes the larger of the system and cutout insets; for example a system top of
        // 0 and a cutout top of 80 gives 80. The container is then padded and the button moved to
        // match.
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
            chrome.setPadding(insetLeft, insetTop, insetRight, insetBottom);
            positionOptionsButton();
            return insets;
        });
        // Any layout change of the frame, such as rotation, resizes an open options dialog.
        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> sizeOptions());
        immersive();

        // If any step here throws, the update message is shown and the activity stays open with
        // whatever was built, so later code checks web for null.
        try {
            web = new WebView(this);
            web.setBackgroundColor(Color.BLACK);
            chrome.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            // Read before applyBrowserMode overrides it, because afterwards the getter would
            // return the changed agent.
            defaultAgent = s.getUserAgentString();
            applyBrowserMode();
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
            // Multiple-window support is on while onCreateWindow returns false, so page requests
            // for new windows reach the client and get no window.
            s.setSupportMultipleWindows(true);
            s.setMediaPlaybackRequiresUserGesture(true);
            s.setGeolocationEnabled(false);
            // Session cookies are kept, but third-party cookies are refused for this web view.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

            // Downloads are never started; the user only gets a message.
            web.setDownloadListener((url, agent, disposition, mime, length) ->
                message(t("Las descargas no están disponibles aquí.", "Downloads are not available here.")));
            web.setWebViewClient(new WebViewClient() {
                // The older callback sends every URL, subframes included, through navigate().
                @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    return navigate(url);
                }
                // Only main-frame navigations are checked; subframe loads always continue.
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                    return r.isForMainFrame() && navigate(r.getUrl().toString());
                }
                // A new load clears verification and records its URL; a page that fails the page
                // check is stopped as it starts.
                @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap icon) {
                    verifiedDocument = false;
                    documentUrl = url;
                    if (!DisneyPlusPolicy.page(url)) {
                        v.stopLoading();
                        message(t("Esta pantalla solo abre el sitio oficial de Disney+.",
                            "This screen opens only the official Disney+ website."));
                    }
                }
                // Verification needs the committed URL to pass the page check, equal the URL
                // recorded at start, and still belong to the current session.
                @Override public void onPageCommitVisible(WebView v, String url) {
                    verifiedDocument = DisneyPlusPolicy.page(url)
                        && url.equals(documentUrl) && currentSession();
                    if (verifiedDocument) rememberPage(url);
                }
                @Override public void onPageFinished(WebView v, String url) {
                    // Writes cookies to storage after each page, so a sign-in survives the
                    // process.
                    flushCookies();
                }
                // Every certificate error cancels the load; none is ever let through.
                @Override public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError e) {
                    verifiedDocument = false;
                    handler.cancel();
                    message(t("No se pudo verificar la conexión segura.", "Could not verify the secure connection."));
                }
                @Override public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError e) {
                    // Subresource errors are ignored; only a main-frame failure clears
                    // verification and shows the reload hint.
                    if (request.isForMainFrame()) {
                        verifiedDocument = false;
                        message(t("No se pudo abrir Disney+. Comprueba Internet y selecciona Recargar.",
                            "Could not open Disney+. Check the connection and select Reload."));
                    }
                }
                // The web view cannot be reused after its renderer dies, so it is detached,
                // destroyed and nulled, and every later web != null check skips it. Returning true
                // tells the system the app handled the loss.
                @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                    verifiedDocument = false;
                    exitFullscreen();
                    if (v.getParent() instanceof ViewGroup) {
                        ((ViewGroup) v.getParent()).removeView(v); }
                    v.destroy();
                    web = null;
                    message(t("Vuelve a abrir Disney+ para continuar.", "Reopen Disney+ to continue."));
                    return true;
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                // No popup window is ever created.
                @Override public boolean onCreateWindow(WebView webView, boolean dialog, boolean gesture, android.os.Message msg) {
                    return false;
                }
                // Protected media is granted only when the screen is interactive, the page is
                // verified and mediaOrigin accepts the request origin against the current URL.
                // Only that one resource is granted even if others are asked for too; for example
                // camera plus protected media yields protected media alone. Every other request is
                // denied.
                @Override public void onPermissionRequest(PermissionRequest request) {
                    if (interactive() && web != null && verifiedDocument
                            && DisneyPlusPolicy.mediaOrigin(
                                request.getOrigin().toString(), web.getUrl())) {
                        for (String resource : request.getResources()) {
                            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                                return;
                            }
                        }
                    }
                    request.deny();
                }
                @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Location is refused, and the answer is not retained, so the site may ask
                    // again.
                    callback.invoke(origin, false, false);
                }
                @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback, FileChooserParams params) {
                    // Passing null cancels the chooser, and returning true marks the request
                    // handled, so no picker opens.
                    callback.onReceiveValue(null);
                    return true;
                }
                @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                    enterFullscreen(view, callback);
                }
                @Override public void onHideCustomView() {
                    exitFullscreen();
                }
            });
            // Sources are tried in order: the in-memory history snapshot, then the saved instance
            // page if it carries the same profile id, then the page stored in preferences for this
            // profile, then HOME. A null from resumePage falls through to the next source.
            if (!restoreHistory()) {
                String saved = state == null || !profileId.equals(state.getString(
                    "disneyplus_browser_profile", ""))
                    ? null
                    : DisneyPlusPolicy.resumePage(state.getString(
                        "disneyplus_browser_page", ""));
                if (saved == null) saved = DisneyPlusPolicy.resumePage(
                    getSharedPreferences("disneyplus_browser", MODE_PRIVATE)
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
     * Builds a themed button at least 48dp tall. Its click runs the action only while
     * interactive() holds.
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
        // StateListDrawable uses the first matching state set, so the empty set comes last as the
        // default; pressed and focused get the panel fill and accent stroke.
        for (int[] stateSet : new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused}, new int[]{}}) {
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
     * Sticky immersive mode hides the status and navigation bars; it is reapplied after dialogs,
     * fullscreen and focus changes.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Keeps the button 12dp clear of the right and bottom insets; it does nothing before the
     * button exists.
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
     * The button shows only when the screen is interactive, not fullscreen, and no dialog is open.
     */
    private void updateOptionsButton() {
        if (optionsButton != null) {
            optionsButton.setVisibility(interactive() && fullView == null
                && options == null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Uses the frame's laid-out size, or the display size before layout, caps it by the visible
     * window frame, then removes both insets and 32dp, with a floor of 48dp. For example a width
     * of 1080 at density 2 with no insets gives 1080 - 64 = 1016.
     */
    private int availableSize(boolean horizontal) {
        int hostSize = horizontal ? root.getWidth() : root.getHeight();
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maximumSize = horizontal ? metrics.widthPixels : metrics.heightPixels;
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int visibleSize = horizontal ? visible.width() : visible.height();
        int base = hostSize > 0 ? hostSize : maximumSize;
        if (visibleSize > 0) base = Math.min(base, visibleSize);
        int safeInset = horizontal ? insetLeft + insetRight
            : insetTop + insetBottom;
        return Math.max(dp(48), base - safeInset - dp(32));
    }

    private void sizeOptions() {
        if (options == null || options.getWindow() == null) return;
        // The dialog is at most 440dp wide; at density 2 that is min(880, 1016) = 880 pixels.
        int width = Math.min(dp(440), availableSize(true));
        options.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The field is cleared before dismissing, so the dismiss listener sees options != dialog and
     * does not clear it again. A second call is harmless.
     */
    private void closeOptions() {
        Dialog dialog = options;
        options = null;
        if (dialog != null) dialog.dismiss();
        updateOptionsButton();
    }

    /**
     * Calling this while the dialog is open closes it instead, so the options button and the menu
     * key both toggle. Fullscreen is left first so the dialog is not hidden behind it.
     */
    private void showOptions() {
        if (!interactive()) return;
        if (options != null) { closeOptions(); return; }
        exitFullscreen();
        Dialog dialog = new Dialog(this);
        options = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(dp(16), dp(14), dp(16), dp(14));
        group.setBackgroundColor(color("bg", 0xff000000));
        TextView title = new TextView(this);
        title.setText(t("Disney+", "Disney+"));
        title.setTextColor(color("ink", 0xFFFFFFFF));
        title.setTextSize(18);
        group.addView(title);
        TextView help = new TextView(this);
        // Copies the status text, so the dialog shows the latest message or, by default, the help
        // text.
        help.setText(status.getText());
        help.setTextColor(color("muted", 0xFFBDB5CD));
        help.setTextSize(12);
        help.setPadding(0, dp(7), 0, dp(10));
        group.addView(help);
        Button continueButton = button(t("Continuar en Disney+", "Continue in Disney+"), this::closeOptions);
        Button home = button(t("Inicio de Disney+", "Disney+ home"), () -> {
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
        // The label reflects the mode when the dialog opened. The toggle saves the new mode,
        // applies it, and reloads the current page if it passes the page check, otherwise HOME.
        Button agent = button(desktop ? t("Sitio de escritorio: sí", "Desktop site: on")
                : t("Sitio de escritorio: no", "Desktop site: off"), () -> {
            desktop = !desktop;
            getSharedPreferences("disneyplus_browser", MODE_PRIVATE).edit().putBoolean("desktop", desktop).apply();
            closeOptions();
            applyBrowserMode();
            flushCookies();
            if (web != null) {
                String current = web.getUrl();
                // load() runs after closeOptions(), which does not touch foreground, so the
                // interactive check inside load() still holds.
                load(DisneyPlusPolicy.page(current) ? current : HOME);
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
        // Order in the dialog: continue first, since it takes focus, and return to Tu Visión last.
        for (Button option : new Button[]{continueButton, home, reload, agent, app, close}) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    -1, -2);
            p.topMargin = dp(5);
            group.addView(option, p);
        }
        // Caps the list height to the available vertical space, using AT_MOST so short content
        // still wraps. For example with 600 available and an exact spec of 900, the scroll view is
        // measured with at most 600.
        ScrollView scroll = new ScrollView(this) {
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
        // The dialog has its own window, so the secure flag must be set on it separately.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The focused dialog receives the menu key, so it closes on the key's up event; both down
        // and up are consumed so the key does not reach the activity as well.
        dialog.setOnKeyListener((d, code, event) -> {
            if (code != KeyEvent.KEYCODE_MENU) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                closeOptions();
            }
            return true;
        });
        // Runs however the dialog ends, including back and outside touches; it restores immersive
        // mode and web focus only if the screen is still interactive.
        dialog.setOnDismissListener(d -> {
            if (options == dialog) options = null;
            updateOptionsButton();
            if (interactive()) {
                immersive();
                if (web != null) web.requestFocus();
            }
        });
        dialog.show();
        sizeOptions();
        updateOptionsButton();
        continueButton.requestFocus();
    }

    /**
     * Saves history first so returning can resume here. Result 2 shows the install hint, 0 shows
     * the store hint, and any other value shows nothing.
     */
    private void openOfficialApp() {
        if (!interactive()) return;
        rememberHistory();
        int result = NativeServiceApps.open(this, "DisneyPlus", false);
        if (result == 2) {
            message(t("Instala Disney+ desde la tienda oficial e inicia sesión con tu cuenta de Disney+.",
                "Install Disney+ from the official store and sign in with your Disney+ account."));
        } else if (result == 0) {
            message(t("No se pudo abrir Disney+. Abre la tienda de este dispositivo y busca Disney+.",
                "Could not open Disney+. Open this device's app store and search for Disney+."));
        }
    }

    /**
     * Desktop mode swaps in the agent from desktopAgent and turns on wide viewport with overview
     * loading; off restores the default agent and turns both off.
     */
    private void applyBrowserMode() {
        if (web == null) return;
        WebSettings settings = web.getSettings();
        settings.setUserAgentString(desktop
                ? DisneyPlusPolicy.desktopAgent(defaultAgent) : defaultAgent);
        settings.setUseWideViewPort(desktop);
        settings.setLoadWithOverviewMode(desktop);
    }

    /**
     * Returning false lets the web view load the URL; returning true blocks it and points the user
     * to the official app option.
     */
    private boolean navigate(String url) {
        if (currentSession() && DisneyPlusPolicy.page(url)) return false;
        message(t("Para abrir la app oficial de Disney+, selecciona Opciones y Abrir app oficial.",
            "To open the official Disney+ app, select Options and Open official app."));
        return true;
    }

    /**
     * Ignores the call unless the web view exists, the screen is interactive and the URL passes
     * the page check, so it can never load an off-site URL.
     */
    private void load(String url) {
        if (web == null || !interactive() || !DisneyPlusPolicy.page(url)) return;
        verifiedDocument = false;
        status.setText(browserHelp());
        web.loadUrl(url);
        web.requestFocus();
    }

    /**
     * Shows the text in the status field, which the dialog copies, and as a long toast; does
     * nothing while finishing or before status exists.
     */
    private void message(String text) {
        if (!isFinishing() && status != null) {
            status.setText(text);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A refused request is answered at once with onCustomViewHidden, so the page does not stay in
     * a fullscreen state; only one custom view is hosted at a time.
     */
    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        if (!interactive() || web == null || !verifiedDocument
                || !DisneyPlusPolicy.page(web.getUrl()) || fullView != null) {
            callback.onCustomViewHidden();
            return;
        }
        closeOptions();
        fullView = view;
        fullCallback = callback;
        previousOrientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        fullHost = new FrameLayout(this);
        fullHost.setBackgroundColor(Color.BLACK);
        fullHost.addView(view, new FrameLayout.LayoutParams(-1, -1));
        root.addView(fullHost, new FrameLayout.LayoutParams(-1, -1));
        chrome.setVisibility(View.GONE);
        updateOptionsButton();
        // The window already has the secure flag from onCreate; this keeps the screen awake during
        // playback, and exitFullscreen clears only the keep-on flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        view.requestFocus();
    }

    /**
     * Does nothing unless fullscreen is active. The field is cleared before onCustomViewHidden, so
     * if that call leads back into onHideCustomView, the nested exitFullscreen returns early.
     */
    private void exitFullscreen() {
        if (fullView == null) return;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root.removeView(fullHost);
        fullHost = null;
        fullView = null;
        chrome.setVisibility(View.VISIBLE);
        if (!closing) setRequestedOrientation(previousOrientation);
        WebChromeClient.CustomViewCallback callback = fullCallback;
        fullCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        updateOptionsButton();
        if (web != null) web.requestFocus();
    }

    /**
     * Any runtime exception from the flush is ignored, so saving and teardown go on.
     */
    private void flushCookies() {
        try { CookieManager.getInstance().flush(); } catch (RuntimeException ignored) {}
    }

    /**
     * Stores only the resumable form of the URL, under a key per profile id, and only while the
     * account still matches.
     */
    private void rememberPage(String url) {
        if (!sameAccount()) return;
        String resumable = DisneyPlusPolicy.resumePage(url);
        if (resumable == null) return;
        getSharedPreferences("disneyplus_browser", MODE_PRIVATE).edit()
            .putString("last_page_" + profileId, resumable).apply();
    }

    /**
     * Cookies are flushed even when nothing is saved. Any path that cannot save a valid snapshot
     * discards the existing one, so an older snapshot never outlives a newer page. The snapshot is
     * the web view's saved Bundle turned into bytes through a Parcel.
     */
    private void rememberHistory() {
        flushCookies();
        if (web == null || !sameAccount() || !verifiedDocument) return;
        String current = DisneyPlusPolicy.resumePage(web.getUrl());
        if (current == null) {
            DisneyPlusResume.discard(profileId, generation);
            return;
        }
        rememberPage(current);
        // Very long histories are not kept.
        if (web.copyBackForwardList().getSize() > 128) {
            DisneyPlusResume.discard(profileId, generation);
            return;
        }
        // The Parcel is obtained once and recycled in finally on every path.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            Bundle state = new Bundle();
            if (web.saveState(state) == null) {
                DisneyPlusResume.discard(profileId, generation);
                return;
            }
            parcel.writeBundle(state);
            if (!DisneyPlusResume.remember(profileId, generation, current,
                parcel.marshall())) {
                DisneyPlusResume.discard(profileId, generation);
            }
        } catch (RuntimeException ignored) {
            DisneyPlusResume.discard(profileId, generation);
        } finally { parcel.recycle(); }
    }

    /**
     * Rebuilds the Bundle from the snapshot bytes and restores it into the web view. It is
     * accepted only if the restored URL's resumable form equals the saved page. Every failure
     * discards the snapshot and returns false, so onCreate falls back to loading a page.
     */
    private boolean restoreHistory() {
        if (web == null || !sameAccount()) return false;
        DisneyPlusResume.Snapshot state =
            DisneyPlusResume.restore(profileId, generation);
        if (state == null) return false;
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            byte[] raw = state.history();
            parcel.unmarshall(raw, 0, raw.length);
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(getClassLoader());
            if (bundle == null || web.restoreState(bundle) == null) {
                DisneyPlusResume.discard(profileId, generation);
                return false;
            }
            String current = DisneyPlusPolicy.resumePage(web.getUrl());
            if (current == null || !current.equals(state.page)) {
                DisneyPlusResume.discard(profileId, generation);
                return false;
            }
            verifiedDocument = false;
            // The restored page is loaded again so it passes the start and commit checks; if its
            // URL is already in resumable form it is reloaded, otherwise the resumable form is
            // loaded.
            if (current.equals(web.getUrl())) web.reload();
            else web.loadUrl(current);
            return true;
        } catch (RuntimeException ignored) {
            DisneyPlusResume.discard(profileId, generation);
            return false;
        } catch (Error e) {
            DisneyPlusResume.discard(profileId, generation);
            throw e;
        } finally { parcel.recycle(); }
    }

    /**
     * Every exit through finish, including the return option and back at the root of history,
     * saves history first.
     */
    @Override public void finish() {
        rememberHistory();
        super.finish();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The menu key toggles the options on its up event, and both events are consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) showOptions();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back closes the dialog first, then fullscreen, then steps back in web history, and only then
     * leaves.
     */
    @Override public void onBackPressed() {
        if (options != null) { closeOptions(); return; }
        if (fullView != null) { exitFullscreen(); return; }
        if (web != null && web.canGoBack()) { verifiedDocument = false; web.goBack(); } else finish();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Immersive mode is not reapplied while the dialog is open.
        if (focused && interactive() && options == null) immersive();
    }

    /**
     * The page is stored along with the profile id, so onCreate uses it only when the same profile
     * returns.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        rememberHistory();
        if (web != null && sameAccount()) {
            String current = DisneyPlusPolicy.resumePage(web.getUrl());
            if (current != null) {
                outState.putString("disneyplus_browser_profile", profileId);
                outState.putString("disneyplus_browser_page", current);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override protected void onResume() {
        super.onResume();
        // Finishes if the account or generation changed while the activity was in the background.
        if (!currentSession()) { finish(); return; }
        foreground = true;
        immersive();
        updateOptionsButton();
        if (web != null) web.onResume();
    }

    /**
     * Saves first, then leaves the background state: the dialog and fullscreen are closed and the
     * web view is paused.
     */
    @Override protected void onPause() {
        rememberHistory();
        foreground = false;
        closeOptions();
        exitFullscreen();
        updateOptionsButton();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Set first, so exitFullscreen skips the orientation change and sameAccount() stops any
        // further saving.
        closing = true;
        foreground = false;
        closeOptions();
        exitFullscreen();
        flushCookies();
        verifiedDocument = false;
        if (web != null) {
            web.stopLoading();
            // Clients are detached or replaced with a plain WebViewClient before destroy, so
            // callbacks during teardown do not reach this activity.
            web.setWebChromeClient(null);
            web.setWebViewClient(new WebViewClient());
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web); }
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}

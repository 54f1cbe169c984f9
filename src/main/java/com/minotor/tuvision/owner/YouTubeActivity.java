/*
 * Hosts a locked-down WebView that opens the YouTube home page, cancels navigations that
 * YouTubePolicy.page rejects, and can block requests and inject a bundled filter script. Most
 * actions check the session captured in onCreate: if SessionStore's generation changes or the
 * viewer becomes empty, buttons close menus, callbacks return early and onResume finishes the
 * activity. A floating button opens a dialog with these actions: reload, home, toggle blocking,
 * show a diagnostics report, and leave. The report combines YouTubeDiagnostics counters with
 * script snapshots, which are sampled every fifteen seconds while the activity is in the
 * foreground. Fullscreen video replaces the layout with a black host and lifts secure-window mode
 * until it exits.
 */
package com.minotor.tuvision.owner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class YouTubeActivity extends Activity {
    private static final String PREFERENCES_FILE = "youtube_browser";
    private static final String REPORT_FILE = "youtube-diagnostic-latest.json";
    private static final String FILTER_FILE = "youtube-filter.js";
    /**
     * Upper bound on the filter asset. The read loop throws as soon as the buffered total passes
     * 65,536 bytes, so a 70,000-byte asset fails on the chunk that crosses the limit. The outer
     * catch then skips the initial load and shows the start-failure message.
     */
    private static final int FILTER_BYTES = 64 * 1024;
    /**
     * Compared against the character length of the string evaluateJavascript returns, not a byte
     * count. A snapshot whose JSON-encoded form reaches 8,192 characters is dropped without being
     * sampled.
     */
    private static final int SNAPSHOT_BYTES = 8 * 1024;
    /**
     * Delay between periodic samples; reportTick re-posts itself with this delay after each run.
     */
    private static final long REPORT_MILLISECONDS = 15_000L;
    /**
     * Lets onActivityResult recognise the create-document result started from the report dialog's
     * save button.
     */
    private static final int REQUEST_SAVE_REPORT = 7_082;
    private FrameLayout root;
    private LinearLayout chrome;
    private TextView status;
    private Button optionsButton;
    private WebView web;
    private Dialog options;
    private Button filter;
    private FrameLayout fullHost;
    private View fullView;
    private WebChromeClient.CustomViewCallback fullCallback;
    /**
     * Saved on entering fullscreen so exitFullscreen can restore it after forcing sensor
     * landscape.
     */
    private int previousOrientation;
    /**
     * Each inset holds the larger of the system-window inset and the display-cutout safe inset.
     * They pad the chrome, offset the options button and shrink availableSize.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;
    // Read from the WebView's request thread in shouldInterceptRequest.
    private volatile boolean blocking;
    /**
     * Set only in onDestroy. Async callbacks and reportTick check it so they do no work after
     * teardown starts.
     */
    private boolean closing;
    private boolean foreground;
    /**
     * Prevents a second injection check while one evaluateJavascript round trip is in flight,
     * because three page callbacks each call inject.
     */
    private boolean injectionPending;
    /**
     * Bumped on every onPageStarted. An injection callback carrying an older revision belongs to a
     * previous page and is discarded.
     */
    private int navigationRevision;
    /**
     * Session generation at creation. Any later mismatch marks this activity as belonging to a
     * replaced session.
     */
    private int sessionGeneration;
    private AlertDialog reportDialog;
    private String script = "";
    /**
     * Holds the report text between starting the create-document picker and receiving its result.
     * onActivityResult and onDestroy clear it.
     */
    private String exportReport = "";
    private final YouTubeDiagnostics diagnostics = new YouTubeDiagnostics();
    private final Handler reporter = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper. It stops rescheduling once the activity leaves the foreground or
     * begins closing, and onPause also removes pending ticks.
     */
    private final Runnable reportTick = new Runnable() {
        @Override
        public void run() {
            if (!foreground || closing) return;
            sample(null);
            reporter.postDelayed(this, REPORT_MILLISECONDS);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a viewer nothing else is set up, so later callbacks find web and the other views
        // still null.
        if (!signedIn()) { finish(); return; }
        sessionGeneration = generation();
        // Blocks screenshots and screen recording of this window. Only enterFullscreen clears the
        // flag, and onPause and exitFullscreen set it again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Blocking defaults to on the first time, before any toggle has been persisted.
        blocking = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE).getBoolean("blocking", true);
        root = new FrameLayout(this);
        root.setBackgroundColor(color("bg", 0xff0d0c15));
        chrome = new LinearLayout(this);
        chrome.setOrientation(LinearLayout.VERTICAL);
        root.addView(chrome, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Recomputes the insets whenever the system dispatches them, then re-pads the chrome and
        // moves the options button clear of bars and cutouts.
        root.setOnApplyWindowInsetsListener((view, applied) -> {
            insetLeft = applied.getSystemWindowInsetLeft();
            insetTop = applied.getSystemWindowInsetTop();
            insetRight = applied.getSystemWindowInsetRight();
            insetBottom = applied.getSystemWindowInsetBottom();
            // Display cutouts exist from API 28. Taking the maximum keeps the larger of the two
            // insets on each edge.
            if (Build.VERSION.SDK_INT >= 28 && applied.getDisplayCutout() != null) {
                DisplayCutout cutout = applied.getDisplayCutout();
                insetLeft = Math.max(insetLeft, cutout.getSafeInsetLeft());
                insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
                insetRight = Math.max(insetRight, cutout.getSafeInsetRight());
                insetBottom = Math.max(insetBottom, cutout.getSafeInsetBottom());
            }
            chrome.setPadding(insetLeft, insetTop, insetRight, insetBottom);
            positionOptionsButton();
            return applied;
        });
        status = new TextView(this);
        // Floating button overlaid on the chrome at the bottom right. Its text size is in pixels
        // so the glyph scales with dp(24) rather than the user's font scale.
        optionsButton = button("⋮", this::showOptions);
        optionsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(24));
        optionsButton.setMaxLines(1); optionsButton.setPadding(0,0,0,0);
        optionsButton.setMinHeight(0); optionsButton.setMinimumHeight(0);
        optionsButton.setContentDescription(t("Opciones de YouTube", "YouTube options"));
        root.addView(optionsButton, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.BOTTOM | Gravity.RIGHT));
        positionOptionsButton();
        updateOptionsButton(); immersive();
        // Resizes an open options dialog when the root relayouts, for example after rotation,
        // since its width comes from availableSize.
        root.addOnLayoutChangeListener((view,l,t,r,b,ol,ot,or,ob)-> {
            if (options!=null) sizeOptions();
        });
        // Creating a WebView can throw when the system WebView is missing or broken. The catch
        // turns that, and an oversized filter asset, into one message.
        try {
            web = new WebView(this); web.setBackgroundColor(Color.BLACK);
            chrome.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
            // Disables every file and content access path so pages can reach only network content.
            settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Multiple windows are declared supported, but onCreateWindow is not overridden, so
            // pages cannot open new windows through this client.
            settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(true);
            settings.setMediaPlaybackRequiresUserGesture(true); settings.setGeolocationEnabled(false);
            CookieManager.getInstance().setAcceptCookie(true);
            // First-party cookies are kept so sign-in persists; third-party cookies are refused
            // for this WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setDownloadListener((url,ua,disposition,mime,length)-> message(t("Las descargas no están disponibles en esta pantalla.", "Downloads are not available on this screen.")));
            web.setWebViewClient(new WebViewClient() {
                // Legacy overload: every URL passes through navigate. Returning true cancels the
                // load.
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return navigate(url); }
                // Only main-frame requests are filtered; subframe navigations return false and
                // load normally.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return request.isForMainFrame() && navigate(request.getUrl().toString());
                }
                // Called on a WebView worker thread, which is why blocking is volatile. A blocked
                // request gets an empty text body instead of a network fetch, and returning null
                // lets the request proceed.
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (YouTubePolicy.blocked(request.getUrl().toString(), blocking)) { diagnostics.increment("blockedRequests",1); return new WebResourceResponse("text/plain","UTF-8", new ByteArrayInputStream(new byte[0])); }
                    return null;
                }
                // A new page starts: reset the diagnostics page state, clear the status,
                // invalidate pending injection callbacks and try injecting again.
                @Override public void onPageStarted(WebView view, String url, Bitmap icon) { diagnostics.page(); status.setText(""); navigationRevision++; injectionPending=false; inject(); }
                @Override public void onPageCommitVisible(WebView view, String url) { inject(); }
                // Flushes cookies after each completed page so a sign-in survives the process
                // being killed.
                @Override public void onPageFinished(WebView view, String url) { inject(); flushCookies(); }
                // Any certificate problem cancels the load; there is no path to proceed past it.
                @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { diagnostics.increment("tlsErrors",1); handler.cancel(); message(t("No se pudo verificar la conexión segura.", "Could not verify the secure connection.")); }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Subresource errors are ignored; only a failed main-frame load is counted and
                    // reported.
                    if (request.isForMainFrame()) { diagnostics.increment("pageErrors",1); message(t("No se pudo abrir YouTube. Comprueba Internet y pulsa Recargar.", "Could not open YouTube. Check the connection and select Reload.")); }
                }
                @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // After a renderer crash the WebView cannot be reused, so it is detached and
                    // destroyed and web is cleared. Later calls then see null and do nothing.
                    // Returning true stops the app process from being killed with the renderer.
                    diagnostics.increment("rendererExits",1); exitFullscreen(); if (view.getParent() instanceof ViewGroup) ((ViewGroup)view.getParent()).removeView(view); view.destroy(); web=null;
                    message(t("Vuelve a abrir YouTube para continuar.", "Reopen YouTube to continue."));
                    return true;
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                // Camera, microphone and other page permission requests are refused, as is
                // geolocation on the next line.
                @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
                @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { callback.invoke(origin,false,false); }
                // Fullscreen video hands its view here; onHideCustomView undoes it.
                @Override public void onShowCustomView(View view, CustomViewCallback callback) { enterFullscreen(view,callback); }
                @Override public void onHideCustomView() { exitFullscreen(); }
            });
            // The filter script is read with a size cap before it is injected into pages.
            try (InputStream input = getAssets().open(FILTER_FILE); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int count;
                // Copies in 4 KB chunks and aborts once the total exceeds FILTER_BYTES, so at most
                // one extra chunk is buffered.
                while ((count=input.read(buffer)) != -1) { output.write(buffer,0,count); if (output.size()>FILTER_BYTES) throw new Exception(); }
                // The script is decoded as UTF-8. It stays empty if reading fails, which makes
                // inject a no-op.
                script = output.toString("UTF-8");
            }
            load("https://www.youtube.com/");
        } catch (Exception ignored) {
            message(t("No se pudo iniciar el navegador. Actualiza Android System WebView e inténtalo otra vez.", "The browser could not start. Update Android System WebView and try again."));
        }
    }

    /**
     * Returns false to let the WebView load allowed pages, and true to cancel any other URL while
     * showing a message.
     */
    private boolean navigate(String value) {
        if (YouTubePolicy.page(value)) return false;
        message(t("Este navegador solo abre YouTube y su acceso de Google.", "This browser opens only YouTube and its Google sign-in."));
        return true;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(48) is 132 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private boolean english() { return NativeText.language(this).equals("en"); }
    private String t(String spanish,String english) { return english()?english:spanish; }
    private int color(String name,int fallback) { return AccountAppearance.color(this,name,fallback); }
    private boolean signedIn() { return !SessionStore.get(this).viewer().isEmpty(); }
    private int generation() { return SessionStore.get(this).generation(); }
    /**
     * True only while the activity is not closing or finishing, a viewer is present and the
     * session generation still matches.
     */
    private boolean currentSession() { return !closing && !isFinishing() && signedIn() && generation()==sessionGeneration; }
    private boolean interactive() { return foreground && currentSession(); }
    private Button button(String text, Runnable action) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextSize(14);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setMaxLines(2);
        button.setTextColor(color("ink", 0xffffffff)); button.setPadding(dp(12), dp(10), dp(12), dp(10));
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state set that matches. Pressed and focused come before
        // the empty set, which must stay last as the fallback.
        for (int[] state: new int[][]{{android.R.attr.state_pressed},{android.R.attr.state_focused},{}}) {
            // Pressed and focused states share the panel fill and accent stroke; the default state
            // uses the card fill and line stroke.
            boolean active = state.length>0; GradientDrawable shape=new GradientDrawable(); shape.setColor(color(active?"panel":"card",0xff292334)); shape.setCornerRadius(dp(12)); shape.setStroke(dp(2),color(active?"accent":"line",0xff554762));
            background.addState(state,shape);
        }
        button.setBackground(background);
        // Every button built here checks interactive first. In a stale or background activity a
        // tap just closes the options dialog.
        button.setOnClickListener(view -> {
            if (!interactive()) { closeOptions(); return; }
            action.run();
        });
        return button;
    }
    /**
     * Does nothing unless the options dialog is open, because filter is null otherwise.
     */
    private void updateFilter() { if(filter!=null) { filter.setText(t(blocking?"Bloqueo: sí":"Bloqueo: no",blocking?"Blocking: on":"Blocking: off")); filter.setContentDescription(t("Bloqueo experimental de anuncios","Experimental ad blocking")+": "+blocking);} }
    /**
     * Sticky immersive mode hides the status and navigation bars. Several paths call this again
     * because dialogs and fullscreen transitions can bring the bars back.
     */
    private void immersive() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
    private void positionOptionsButton() {
        if(optionsButton==null) return; FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)optionsButton.getLayoutParams();
        // Margins add 12 dp to the current right and bottom insets.
        params.width=dp(48); params.height=dp(48); params.gravity=Gravity.BOTTOM|Gravity.RIGHT; params.rightMargin=insetRight+dp(12); params.bottomMargin=insetBottom+dp(12); optionsButton.setLayoutParams(params);
    }
    /**
     * Visible only when interactive and no fullscreen video, options dialog or report dialog
     * covers the screen.
     */
    private void updateOptionsButton() { if(optionsButton!=null) optionsButton.setVisibility(interactive()&&fullView==null&&options==null&&reportDialog==null?View.VISIBLE:View.GONE); }
    private int availableSize(boolean width) {
        // Falls back to the screen size before the root has been laid out.
        int host=width?root.getWidth():root.getHeight(); DisplayMetrics metrics=getResources().getDisplayMetrics(); int screen=width?metrics.widthPixels:metrics.heightPixels;
        Rect visible=new Rect(); root.getWindowVisibleDisplayFrame(visible); int window=width?visible.width():visible.height();
        // Takes the smaller of the root size and the visible window, then subtracts insets and 32
        // dp, with 48 dp as the floor. Example at density 2: width 1080, window 1080, insets 0
        // gives 1080 − 0 − 64 = 1016.
        if(host<=0) host=screen; if(window>0) host=Math.min(host,window); int safe=width?insetLeft+insetRight:insetTop+insetBottom; return Math.max(dp(48),host-safe-dp(32));
    }
    private void sizeOptions() { if(options==null||options.getWindow()==null) return; options.getWindow().setLayout(Math.min(dp(420),availableSize(true)),WindowManager.LayoutParams.WRAP_CONTENT); }
    /**
     * Clears the fields before dismissing, so the dismiss listener sees that options no longer
     * refers to its dialog and leaves the fields alone.
     */
    private void closeOptions() { Dialog current=options; options=null; filter=null; if(current!=null) current.dismiss(); updateOptionsButton(); }
    private void closeReport() { AlertDialog current=reportDialog; reportDialog=null; if(current!=null) current.dismiss(); updateOptionsButton(); }
    private void flushCookies() { try { CookieManager.getInstance().flush(); } catch(RuntimeException ignored){} }
    private void showOptions() {
        // No menu in fullscreen. A second tap while the menu is open closes it, and opening it
        // closes any report dialog.
        if(!interactive()||fullView!=null){return;}
        if(options!=null){closeOptions();return;} closeReport();
        Dialog dialog=new Dialog(this); options=dialog; dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(dp(16),dp(14),dp(16),dp(14)); panel.setBackgroundColor(color("bg",0xff000000));
        TextView title=new TextView(this); title.setText("YouTube"); title.setTextColor(color("ink",0xffffffff)); title.setTextSize(18); title.setMaxLines(1); panel.addView(title);
        // Shows the latest status message, such as an error, in place of the default hint.
        TextView hint=new TextView(this); hint.setText(status.getText().length()>0?status.getText():t("Bloqueo experimental. Si un vídeo falla, desactívalo y recarga.","Experimental blocking. If a video fails, turn blocking off and reload.")); hint.setTextColor(color("muted",0xffbdb5cd)); hint.setTextSize(12); hint.setPadding(0,dp(6),0,dp(10)); panel.addView(hint);
        Button keep=button(t("Seguir viendo","Keep watching"), this::closeOptions), home=button(t("Inicio de YouTube","YouTube home"),()-> {closeOptions();load("https://www.youtube.com/");}), reload=button(t("Recargar","Reload"),()->{closeOptions(); if(web!=null) web.reload();});
        // Toggling flips the volatile flag read by request interception, counts the change,
        // persists it and reloads. The reload matters because the injected script receives the
        // flag only at injection time.
        filter=button("",()->{blocking=!blocking; diagnostics.increment("blockingChanges",1); getSharedPreferences(PREFERENCES_FILE,MODE_PRIVATE).edit().putBoolean("blocking",blocking).apply(); closeOptions(); if(web!=null) web.reload();}); updateFilter();
        // The report is shown only after sample finishes, so it includes the latest snapshot when
        // one exists.
        Button report=button(t("Informe de bloqueo","Blocking report"),()->{closeOptions(); sample(this::showReport);}), back=button(t("Volver a Tu Visión","Return to Tu Visión"),()->{closeOptions(); finish();});
        for(Button item: new Button[]{keep,home,reload,filter,report,back}) { LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.topMargin=dp(5); panel.addView(item,lp); }
        ScrollView scroll=new ScrollView(this) {
            @Override protected void onMeasure(int widthMeasure,int heightMeasure) {
                // Caps the scroll view at the available height; an unspecified spec uses the cap
                // directly, so long menus scroll instead of overflowing.
                int limit=availableSize(false); int mode=MeasureSpec.getMode(heightMeasure); int size=mode==MeasureSpec.UNSPECIFIED?limit:Math.min(limit,MeasureSpec.getSize(heightMeasure));
                super.onMeasure(widthMeasure,MeasureSpec.makeMeasureSpec(size,MeasureSpec.AT_MOST));
            }
        };
        // The dismiss listener compares against this dialog so that dismissing an older dialog
        // cannot clear a newer one. Once no menu or fullscreen is left, it restores immersive mode
        // and focuses the page.
        scroll.setFillViewport(false); scroll.addView(panel,new FrameLayout.LayoutParams(-1,-2)); dialog.setContentView(scroll); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.setOnDismissListener(d->{ if(options==dialog){options=null;filter=null;} updateOptionsButton(); if(interactive()&&options==null&&fullView==null){immersive(); if(web!=null) web.requestFocus();} }); dialog.show();
        sizeOptions();
        updateOptionsButton(); keep.requestFocus();
    }
    /**
     * Shows the text both as a toast and as the status that the options hint displays.
     */
    private void message(String value) { if(isFinishing())return; status.setText(value); Toast.makeText(this,value,Toast.LENGTH_LONG).show(); }
    /**
     * Loads only when a WebView exists, the session is current and the policy accepts the URL;
     * otherwise the call is ignored.
     */
    private void load(String url) { if(web==null||!currentSession()) return; if(YouTubePolicy.page(url)){status.setText("");web.loadUrl(url);web.requestFocus();} }
    /**
     * First asks the page whether the filter global already exists. Only if the answer is not true
     * does it run the script, preceded by the current blocking flag. The callback drops itself
     * after a newer navigation and rechecks the WebView, session and URL before injecting.
     */
    private void inject() { if(web==null||!interactive()||injectionPending||script.isEmpty()||!YouTubePolicy.youtube(web.getUrl())) return; int revision=navigationRevision; WebView target=web; injectionPending=true; web.evaluateJavascript("Boolean(window.__tuvisionYoutubeFilter)",result->{ if(revision!=navigationRevision) return; injectionPending=false; if(web!=target||!interactive()||!YouTubePolicy.youtube(target.getUrl()))return; if(!"true".equals(result)) target.evaluateJavascript("window.__tuvisionBlockerEnabled="+blocking+";"+script,null); }); }
    private void sample(Runnable next) {
        // When there is nothing to sample, the continuation still runs, so the report still opens.
        if(web==null||!YouTubePolicy.youtube(web.getUrl())) { if(next!=null) next.run(); return; }
        // Captured before the async call so diagnostics can match the sample to the page that was
        // current when sampling began.
        int revision=diagnostics.revision();
        web.evaluateJavascript("window.__tuvisionYoutubeFilter?JSON.stringify(window.__tuvisionYoutubeFilter.snapshot()):null", json -> {
            if(closing||isFinishing()||generation()!=sessionGeneration){return;}
            // evaluateJavascript returns JSON text. Because the page returns a stringified object,
            // nextValue yields a String, which is then parsed as an object. A null result or
            // malformed data is skipped.
            try{ if(json!=null&&json.length()<SNAPSHOT_BYTES){Object value=new JSONTokener(json).nextValue(); if(value instanceof String){diagnostics.sample(revision,new JSONObject((String)value));}} }catch(Exception ignored){}
            if(next!=null) next.run();
        });
    }
    private String reportJson() {
        // The WebView package version is only queryable from API 26; below that it stays unknown.
        // Any failure produces an empty object.
        try { String app=getPackageManager().getPackageInfo(getPackageName(),0).versionName, webView="unknown"; if(Build.VERSION.SDK_INT>=26){ PackageInfo info=WebView.getCurrentWebViewPackage(); if(info!=null) webView=info.versionName; } return diagnostics.report(blocking,app,"android",Build.VERSION.SDK_INT,webView).toString(2); }
        catch(Exception ignored){return "{}";}
    }
    private void saveReport() {
        // Writes the report to the app's private file, replacing the previous one, but not after a
        // session change.
        if(!signedIn()||generation()!=sessionGeneration){return;}
        try (FileOutputStream output=openFileOutput(REPORT_FILE,MODE_PRIVATE)) { output.write(reportJson().getBytes("UTF-8")); } catch(Exception ignored){}
    }

    private void showReport() {
        // Sampling is asynchronous, so the state may have changed by the time this runs; stale or
        // background activities show nothing.
        if(!foreground||closing||isFinishing()||!signedIn()||generation()!=sessionGeneration){return;}
        saveReport(); String report=reportJson(); TextView text=new TextView(this); text.setText(t("Este informe contiene solo contadores. No incluye vídeos, cuentas ni cookies. Los intentos no garantizan anuncios bloqueados. Puedes revisarlo antes de compartirlo.\n\n","This report contains counters only. No videos, accounts or cookies. Attempts do not prove successful ad blocking. Review before sharing.\n\n")+report); text.setTextSize(12); text.setPadding(dp(18),dp(12),dp(18),dp(12));
        // The report is saved privately before display. Copy puts it on the clipboard. Save file
        // keeps the text in exportReport and opens the create-document picker, and if no picker
        // can start it clears exportReport and suggests Copy. The owned dismiss listener clears
        // only its own dialog.
        ScrollView scroll=new ScrollView(this); scroll.addView(text); closeReport(); reportDialog=new AlertDialog.Builder(this).setTitle(t("Diagnóstico de YouTube","YouTube diagnostics")).setView(scroll).setPositiveButton(t("Copiar","Copy"),(d,i)->{ if(!interactive()) return; ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Tu Vision YouTube report",report)); Toast.makeText(this,t("Informe copiado","Report copied"),Toast.LENGTH_SHORT).show();}).setNeutralButton(t("Guardar archivo","Save file"),(d,i)->{ if(!interactive()) return; exportReport=report; try{Intent intent=new Intent(Intent.ACTION_CREATE_DOCUMENT);intent.addCategory(Intent.CATEGORY_OPENABLE);intent.setType("application/json");intent.putExtra(Intent.EXTRA_TITLE,"tuvision-youtube-report.json");startActivityForResult(intent,REQUEST_SAVE_REPORT);}catch(Exception ignored){exportReport="";message(t("Este dispositivo no permite guardar archivos; usa Copiar.","This device cannot save files; use Copy."));}}).setNegativeButton(t("Cerrar","Close"),null).create(); if(reportDialog.getWindow()!=null) reportDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); AlertDialog owned=reportDialog; owned.setOnDismissListener(d->{ if(reportDialog==owned) reportDialog=null; updateOptionsButton(); }); owned.show(); updateOptionsButton(); }
    @Override protected void onActivityResult(int request,int result,Intent data) {
        // exportReport is taken and cleared first, so the result is used at most once. Cancelled
        // results, missing URIs, a changed session or non-content URIs write nothing.
        super.onActivityResult(request,result,data); if(request!=REQUEST_SAVE_REPORT)return; String report=exportReport; exportReport=""; if(result!=RESULT_OK||data==null|| data.getData()==null||report.isEmpty()||generation()!=sessionGeneration||!signedIn())return; Uri uri=data.getData(); if(!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))return;
        // Mode "wt" truncates an existing document before writing, so shorter reports leave no
        // trailing bytes.
        try(OutputStream output=getContentResolver().openOutputStream(uri,"wt")){ if(output==null) throw new Exception(); output.write(report.getBytes("UTF-8")); Toast.makeText(this,t("Informe guardado","Report saved"),Toast.LENGTH_SHORT).show(); }catch(Exception ignored){message(t("No se pudo guardar el informe.","Could not save the report."));}
    }

    private void enterFullscreen(View view,WebChromeClient.CustomViewCallback callback) {
        // A second request, or one arriving when not interactive, is declined through the callback
        // right away. Menus close and the current orientation is saved before landscape is forced.
        if(!interactive()||fullView!=null){callback.onCustomViewHidden();return;} fullView=view; fullCallback=callback; closeOptions(); closeReport(); previousOrientation=getRequestedOrientation(); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Secure mode is lifted and the screen kept on only while the video view is shown; the
        // chrome is hidden beneath it.
        fullHost=new FrameLayout(this); fullHost.setBackgroundColor(Color.BLACK); fullHost.addView(view,new FrameLayout.LayoutParams(-1,-1)); root.addView(fullHost,new FrameLayout.LayoutParams(-1,-1)); chrome.setVisibility(View.GONE); updateOptionsButton(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); immersive(); view.requestFocus();
    }
    private void exitFullscreen() {
        // Secure mode comes back first. Orientation is not restored during destroy, and the
        // callback is called last so the page learns fullscreen ended after the layout is rebuilt.
        if(fullView==null)return; getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); immersive(); root.removeView(fullHost); fullHost=null; fullView=null; chrome.setVisibility(View.VISIBLE); updateOptionsButton(); if(!closing) setRequestedOrientation(previousOrientation); WebChromeClient.CustomViewCallback callback=fullCallback; fullCallback=null; if(callback!=null) callback.onCustomViewHidden(); if(web!=null) web.requestFocus();
    }
    /**
     * Back closes the innermost layer first: options, report, fullscreen, page history, then the
     * activity.
     */
    @Override public void onBackPressed() { if(options!=null){closeOptions();} else if(reportDialog!=null) closeReport(); else if(fullView!=null) exitFullscreen(); else if(web!=null&&web.canGoBack()) web.goBack(); else finish(); }
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if(focused&&interactive()&&options==null&&reportDialog==null) immersive(); }
    /**
     * Leaving the foreground closes menus and fullscreen, stops sampling, saves the report and
     * cookies, pauses page media and pauses the WebView.
     */
    @Override protected void onPause() { foreground=false; closeOptions(); closeReport(); reporter.removeCallbacks(reportTick); exitFullscreen(); updateOptionsButton(); saveReport(); flushCookies(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if(web!=null) { web.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(v){v.pause();});",null); web.onPause(); } super.onPause(); }
    /**
     * A session that changed while paused ends the activity. Otherwise sampling restarts after a
     * full interval and injection is retried.
     */
    @Override protected void onResume() { super.onResume(); if(!signedIn()||generation()!=sessionGeneration){closeOptions();closeReport();finish();return;} foreground=true; immersive(); updateOptionsButton(); reporter.removeCallbacks(reportTick); reporter.postDelayed(reportTick,REPORT_MILLISECONDS); if(web!=null) { web.onResume(); inject(); } }
    /**
     * closing is set first so pending callbacks bail out. The WebView's clients are replaced so no
     * further page events reach this activity before it is detached and destroyed.
     */
    @Override protected void onDestroy() { closing=true; foreground=false; closeOptions(); closeReport(); reporter.removeCallbacksAndMessages(null); exitFullscreen(); flushCookies(); exportReport=""; if(web!=null) { web.stopLoading(); web.setWebChromeClient(null); web.setWebViewClient(new WebViewClient()); if(web.getParent() instanceof ViewGroup) ((ViewGroup)web.getParent()).removeView(web); web.destroy(); web=null; } super.onDestroy(); }
}

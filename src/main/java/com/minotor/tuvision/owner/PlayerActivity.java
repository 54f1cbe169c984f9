/*
 * Plays one live channel fullscreen: once the activity is resumed and the TextureView has a
 * surface, open asks the server for a stream URL on a single background thread, prepare builds a
 * MediaPlayer on the main thread, and the prepared callback takes audio focus, starts playback and
 * begins periodic access checks. Each attempt is tied to the revision counter, and release bumps
 * it while tearing down the player, surface, audio focus and pending timers, so callbacks left
 * over from an older attempt fail current() and do nothing. Errors go through failure, which
 * releases and then either offers Retry or ends the session on 401. Lifecycle order matters:
 * onResume sets resumed before open, and onPause clears it before release.
 */
package com.minotor.tuvision.owner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Fullscreen live channel, opened by MainActivity with request code 31 and the "channelId" extra.
 * Plays like PreviewPlayer: every asynchronous step captures the revision and is dropped once
 * release() has moved it on or the session generation changed.
 */
public final class PlayerActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * All UI work, timeouts and access checks are posted here; onDestroy removes whatever is still
     * queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the network requests one after another, off the UI thread, until
     * onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ApiClient api = new ApiClient();
    private SessionStore session;
    private String channelId;
    /**
     * Session generation captured in onCreate; current() compares it through session.matches, so a
     * session change stales every pending step on this screen.
     */
    private int generation;
    private TextureView texture;
    private TextView message;
    private Button pause;
    private Button retry;
    private AudioManager audio;
    private AudioAttributes audioAttributes;
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusChange;
    private MediaPlayer player;
    private Surface surface;
    private Runnable timeout;
    private Runnable accessCheck;
    /**
     * Bumped by every release and captured by each asynchronous step; a mismatch marks that step
     * as belonging to a discarded attempt.
     */
    private int revision;
    /**
     * Zero until the player reports a size, and reset to zero by release; fit does nothing while
     * either dimension is zero.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * True only between onResume and onPause; both open and current() require it.
     */
    private boolean resumed;
    /**
     * Once the session has ended this stays true, and open refuses to start playback for the rest
     * of this activity's life.
     */
    private boolean expired;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        session = SessionStore.get(this);
        channelId = getIntent().getStringExtra("channelId");
        // Rejects a missing or malformed id (one to 128 letters, digits, underscores, dots or
        // hyphens) or a missing viewer token before any UI exists, so texture stays null, which
        // onResume and onPause check.
        if (channelId == null || !channelId.matches("[A-Za-z0-9_.-]{1,128}") || session.viewer().isEmpty()) {
            finish();
            return;
        }
        generation = session.generation();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // FLAG_SECURE keeps the video out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes.Builder builder = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, other apps may not capture this playback's audio.
            builder.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }
        audioAttributes = builder.build();
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        texture = new TextureView(this);
        texture.setSurfaceTextureListener(this);
        // Refits on every layout change so the letterbox matrix follows the view's current size.
        texture.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fit());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root.addView(texture, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xB0120C20);
        Button back = button("‹  Canales");
        back.setOnClickListener(view -> { setResult(RESULT_OK); finish(); });
        bar.addView(back);
        TextView title = new TextView(this);
        title.setText(NativeText.text(this, "Tu Visión • En vivo"));
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        title.setPadding(dp(12), 0, dp(12), 0);
        // Zero width with weight 1 lets the title take all the space between the back and pause
        // buttons.
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        pause = button("Pausar");
        pause.setOnClickListener(view -> togglePause());
        bar.addView(pause);
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setGravity(Gravity.CENTER_HORIZONTAL);
        message = new TextView(this);
        message.setTextColor(Color.WHITE);
        message.setTextSize(15);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(16), dp(8), dp(16), dp(8));
        message.setBackgroundColor(0xB0120C20);
        status.addView(message);
        retry = button("Reintentar");
        retry.setOnClickListener(view -> open());
        status.addView(retry);
        root.addView(status, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        setContentView(root);
        // Playback does not start here; it waits for onResume and for the surface to become
        // available.
        show("Abriendo canal…", false);
    }

    private Button button(String spanish) {
        Button button = new Button(this);
        button.setText(NativeText.text(this, spanish));
        button.setAllCaps(false);
        return button;
    }

    /**
     * Rounds to the nearest pixel, e.g. 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    private void show(String spanish, boolean canRetry) {
        message.setText(NativeText.text(this, spanish));
        message.setVisibility(View.VISIBLE);
        retry.setVisibility(canRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * Every asynchronous result passes through this check; it fails once the activity is paused or
     * finishing, release has bumped the revision, the session generation changed or the viewer
     * token was cleared.
     */
    private boolean current(int expectedRevision) {
        return !isFinishing() && resumed && expectedRevision == revision
                && session.matches(generation) && !session.viewer().isEmpty();
    }

    private JSONObject body() {
        JSONObject object = new JSONObject();
        // The checked exception from put is swallowed; channelId was already validated in
        // onCreate.
        try { object.put("id", channelId); } catch (Exception ignored) {}
        return object;
    }

    private void open() {
        // Releasing first invalidates any earlier attempt, so the revision captured below belongs
        // to this attempt alone.
        release();
        // Returns quietly when not ready; onResume or onSurfaceTextureAvailable calls open again
        // later.
        if (expired || !resumed || !texture.isAvailable()) return;
        if (!session.matches(generation) || session.viewer().isEmpty()) { sessionEnded(); return; }
        int expectedRevision = revision;
        // The token is read on the main thread now, so the request runs with the token that was
        // valid when the attempt began.
        String viewerToken = session.viewer();
        show("Abriendo canal…", false);
        // Armed before the request, so a network call that hangs still ends in a message after 35
        // s.
        armTimeout(expectedRevision);
        io.execute(() -> {
            try {
                ApiClient.Response response = api.request("/api/play", "POST", body(), viewerToken);
                // The real status is passed on so failure can treat 401 and 403 specially.
                if (response.status != 200) {
                    main.post(() -> failure(expectedRevision, response.status, "No se pudo abrir el canal. Revisa tu conexión y vuelve a intentarlo."));
                    return;
                }
                // getString throws if "url" is missing and new URL throws if it is malformed; both
                // land in the catch below as status 0.
                String raw = response.body.getString("url");
                URL url = new URL(raw);
                // Only http or https without user info is accepted, as in PreviewPlayer.
                if ((!"https".equals(url.getProtocol()) && !"http".equals(url.getProtocol())) || url.getUserInfo() != null) {
                    throw new Exception("Invalid source");
                }
                // Rechecked on the main thread because the activity may have paused or retried
                // while the request ran, and the surface may have been destroyed.
                main.post(() -> { if (current(expectedRevision) && texture.isAvailable()) prepare(raw, expectedRevision); });
            } catch (Exception ignored) {
                main.post(() -> failure(expectedRevision, 0, "No se pudo abrir el canal. Revisa tu conexión y vuelve a intentarlo."));
            }
        });
    }

    private void prepare(String source, int expectedRevision) {
        try {
            // Wraps the texture's SurfaceTexture; release frees this Surface along with the
            // player.
            surface = new Surface(texture.getSurfaceTexture());
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setAudioAttributes(audioAttributes);
            // Stays silent until audio focus is granted in the prepared callback.
            player.setVolume(0, 0);
            player.setOnVideoSizeChangedListener((mp, width, height) -> {
                // Comparing player with mp drops callbacks from a player that has since been
                // replaced.
                if (current(expectedRevision) && player == mp) { videoWidth = width; videoHeight = height; fit(); }
            });
            player.setOnPreparedListener(mp -> {
                if (!current(expectedRevision) || player != mp) return;
                // Without focus the attempt fails, and failure releases this player.
                if (!requestFocus(mp, expectedRevision)) {
                    failure(expectedRevision, 0, "Otra aplicación está usando el audio. Pulsa Reintentar cuando termines.");
                    return;
                }
                // Cancels the timeout armed in open now that the stream is ready.
                clearTimeout();
                mp.setVolume(1, 1);
                mp.start();
                playing();
                // Access rechecks begin only once playback has actually started.
                scheduleAccess(expectedRevision);
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (!current(expectedRevision) || player != mp) return false;
                // The texture stays transparent from release until the first frame renders.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) texture.setAlpha(1);
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && mp.isPlaying()) {
                    show("Cargando señal…", false);
                    armTimeout(expectedRevision);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    clearTimeout();
                    if (mp.isPlaying()) message.setVisibility(View.GONE);
                }
                return false;
            });
            player.setOnErrorListener((mp, what, extra) -> {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                main.post(() -> failure(expectedRevision, 0, "La señal no está disponible o no es compatible con este teléfono. Prueba otro canal o reintenta."));
                return true;
            });
            // A live stream that completes is treated as a failure the user can retry.
            player.setOnCompletionListener(mp -> main.post(() -> failure(expectedRevision, 0, "La transmisión terminó. Puedes volver a abrir el canal.")));
            player.setDataSource(this, Uri.parse(source));
            // Preparation runs asynchronously; its outcome arrives through the prepared or error
            // listener.
            player.prepareAsync();
        } catch (Exception ignored) {
            // Covers synchronous failures such as an invalid surface or data source.
            failure(expectedRevision, 0, "La señal no está disponible o no es compatible con este teléfono. Prueba otro canal o reintenta.");
        }
    }

    private void playing() {
        message.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        pause.setText(NativeText.text(this, "Pausar"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void togglePause() {
        // With no player, for example after a failure released it, the button reopens the channel
        // instead.
        if (player == null) { open(); return; }
        try {
            if (player.isPlaying()) {
                player.pause();
                // Clearing the buffering timeout keeps a paused stream from timing out, and
                // dropping keep-screen-on lets the display sleep.
                clearTimeout();
                pause.setText(NativeText.text(this, "Continuar"));
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                player.start();
                playing();
            }
        } catch (Exception ignored) {
            failure(revision, 0, "La señal no está disponible o no es compatible con este teléfono. Prueba otro canal o reintenta.");
        }
    }

    private boolean requestFocus(MediaPlayer expectedPlayer, int expectedRevision) {
        // Having no AudioManager counts as being denied focus.
        if (audio == null) return false;
        // Changes are posted to the main thread and rechecked against this player, since they can
        // arrive after the player was replaced.
        focusChange = change -> main.post(() -> {
            if (!current(expectedRevision) || player != expectedPlayer) return;
            if (change == AudioManager.AUDIOFOCUS_LOSS) {
                failure(expectedRevision, 0, "Otra aplicación está usando el audio. Pulsa Reintentar cuando termines.");
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // A transient loss pauses and offers Retry; Retry calls open, which reopens the
                // stream instead of resuming it.
                expectedPlayer.pause();
                clearTimeout();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                pause.setText(NativeText.text(this, "Continuar"));
                show("Reproducción pausada por otra aplicación. Pulsa Reintentar para continuar.", true);
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Ducks to 20% volume; a later AUDIOFOCUS_GAIN restores full volume.
                expectedPlayer.setVolume(0.2f, 0.2f);
            } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                expectedPlayer.setVolume(1, 1);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later use a request built with the same attributes; delayed gain is
            // refused, so only an immediate grant counts.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(focusChange, main).build();
            return audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return audio.requestAudioFocus(focusChange, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Letterboxes the video inside the texture, as PreviewPlayer.fit does.
     */
    private void fit() {
        int availableWidth = texture.getWidth(), availableHeight = texture.getHeight();
        if (availableWidth <= 0 || availableHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        // E.g. a 1080x1920 view showing 1920x1080 video: scale = min(0.5625, 1.78) = 0.5625,
        // giving content 1080x607.5.
        float scale = Math.min(availableWidth / (float) videoWidth, availableHeight / (float) videoHeight);
        Matrix matrix = new Matrix();
        // TextureView stretches content to fill the view, so the matrix scales it back around the
        // centre; the example gives x 1.0 and y about 0.316.
        matrix.setScale((videoWidth * scale) / availableWidth, (videoHeight * scale) / availableHeight,
                availableWidth / 2f, availableHeight / 2f);
        texture.setTransform(matrix);
    }

    /**
     * Fails after 35 s without a prepared player or the end of buffering.
     */
    private void armTimeout(int expectedRevision) {
        clearTimeout();
        // The runnable captures the revision, so a timer that escapes removal still does nothing
        // once stale.
        timeout = () -> failure(expectedRevision, 0, "Este canal tarda demasiado en responder. Puedes reintentar o elegir otro canal.");
        main.postDelayed(timeout, 35000);
    }

    private void clearTimeout() { if (timeout != null) main.removeCallbacks(timeout); timeout = null; }

    /**
     * Rechecks access every 15 s while playing; only 200 with "ok" true keeps playing.
     */
    private void scheduleAccess(int expectedRevision) {
        // Removing the previous runnable keeps at most one check pending.
        if (accessCheck != null) main.removeCallbacks(accessCheck);
        // The timer fires on the main thread, but the request itself runs on the io thread.
        accessCheck = () -> io.execute(() -> {
            try {
                // The viewer token is read at check time rather than captured when scheduled.
                ApiClient.Response response = api.request("/api/playback-check", "POST", body(), session.viewer());
                main.post(() -> {
                    if (response.status == 200 && response.body.optBoolean("ok")) {
                        // Reschedules only while this attempt is still current; the failure branch
                        // performs its own current() check.
                        if (current(expectedRevision)) scheduleAccess(expectedRevision);
                    } else {
                        // Non-OK replies keep their status, so 401 and 403 still reach failure's
                        // special handling.
                        failure(expectedRevision, response.status, "Tu cuenta o este canal ya no tienen acceso. Contacta al propietario.");
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> failure(expectedRevision, 0, "No se pudo verificar tu acceso. Revisa Internet y vuelve a intentarlo."));
            }
        });
        main.postDelayed(accessCheck, 15000);
    }

    /**
     * 401 ends the session like PreviewPlayer does; 403 means the account lost access. Any other
     * failure shows its message with Retry.
     */
    private void failure(int expectedRevision, int status, String spanish) {
        // Ignoring stale calls means one attempt fails at most once, since the first call's
        // release bumps the revision.
        if (!current(expectedRevision)) return;
        release();
        if (status == 401) {
            // Passes this screen's generation to the session store before showing the ended state.
            session.clearIfCurrent(generation);
            sessionEnded();
            return;
        }
        show(status == 403 ? "Tu cuenta o este canal ya no tienen acceso. Contacta al propietario." : spanish, true);
    }

    private void sessionEnded() {
        // Hides pause and gives no Retry, since open will no longer start playback.
        expired = true;
        pause.setVisibility(View.GONE);
        show("Tu sesión terminó. Vuelve a Canales e inicia sesión de nuevo.", false);
    }

    private void release() {
        // The bump comes first, so callbacks already queued on the main thread see a stale
        // revision.
        revision++;
        api.cancel();
        clearTimeout();
        if (accessCheck != null) main.removeCallbacks(accessCheck);
        accessCheck = null;
        if (player != null) {
            // Listeners are cleared before release so the old player cannot call back into this
            // activity.
            player.setOnPreparedListener(null); player.setOnErrorListener(null); player.setOnInfoListener(null);
            player.setOnCompletionListener(null); player.setOnVideoSizeChangedListener(null);
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (audio != null) {
            try {
                // Focus is abandoned the same way it was requested: via the request object on
                // Android 8 and later, otherwise via the listener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
                else if (focusChange != null) audio.abandonAudioFocus(focusChange);
            } catch (Exception ignored) {}
        }
        focusRequest = null; focusChange = null;
        if (surface != null) { surface.release(); surface = null; }
        // Resets the video size, hides the texture until the next first frame, and drops the
        // letterbox transform.
        videoWidth = 0; videoHeight = 0; texture.setAlpha(0); texture.setTransform(new Matrix());
        pause.setText(NativeText.text(this, "Pausar"));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before open, which returns early while not resumed.
        resumed = true;
        // texture is null when onCreate finished early.
        if (texture != null) open();
    }

    @Override
    protected void onPause() {
        // Cleared before release so any callback arriving during teardown fails current().
        resumed = false;
        if (texture != null) release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the io thread, then drops every runnable still queued on the main thread.
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * open returns early if the activity is not yet resumed, so the later of this and onResume
     * starts playback.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) { open(); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) { fit(); }
    /**
     * Releasing first stops the player from drawing into the surface; returning true lets
     * TextureView free the SurfaceTexture.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) { release(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
}

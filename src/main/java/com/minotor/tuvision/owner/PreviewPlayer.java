/*
 * Shows a live channel preview in a black dock view and reports its progress to a listener. show()
 * checks the channel id, and once the TextureView has a surface, open() asks the server for a
 * stream URL on a single background thread; prepare() then builds a MediaPlayer on the main
 * thread. Every asynchronous step carries a snapshot of revision, session generation and channel
 * id, and current() drops it if a release, stop, pause or sign-out happened in between. While
 * playing, the preview holds audio focus, a 35-second timeout guards loading and buffering, and a
 * server check repeats every 15 seconds.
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
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Implements the surface listener so that playback opens only once the TextureView has a
 * SurfaceTexture, and is torn down when that SurfaceTexture is destroyed.
 */
final class PreviewPlayer implements TextureView.SurfaceTextureListener {
    /**
     * The status values this class sends are loading, playing, paused, error, session-expired and
     * stopped.
     */
    interface Listener {
        void fullscreen(String channelId);
        void status(String channelId, String status);
    }

    private final Activity activity;
    private final SessionStore session;
    private final Listener listener;
    private final FrameLayout dock;
    private final TextureView texture;
    private final TextView message;
    private final AudioManager audio;
    private final AudioAttributes audioAttributes;
    /**
     * Work on the io thread posts its results back through this handler, so player and view
     * changes happen on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs the play request and the access checks one at a time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ApiClient api = new ApiClient();
    private MediaPlayer player;
    private Surface surface;
    private Runnable timeout;
    private Runnable accessCheck;
    private AudioFocusRequest focusRequest;
    private AudioManager.OnAudioFocusChangeListener focusChange;
    /**
     * These four fields are volatile because current() also reads them on the io thread.
     */
    private volatile boolean destroyed;
    private volatile boolean resumed;
    /**
     * Each release() increments this value, so any pending callback that holds an older snapshot
     * is ignored.
     */
    private volatile int revision;
    /**
     * An empty string means no channel is active; the tap handler, active() and stop() all test
     * for that.
     */
    private volatile String channelId = "";
    /**
     * The fields from here down are touched only on the main thread, and release() resets the
     * playback ones.
     */
    private int videoWidth;
    private int videoHeight;
    private boolean buffering;
    private boolean focusRequested;
    private boolean focusPaused;

    PreviewPlayer(Activity activity, SessionStore session, Listener listener) {
        this.activity = activity;
        this.session = session;
        this.listener = listener;
        // This may be null; requestFocus() then returns false and the preview ends with the
        // audio-busy message.
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes.Builder builder = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE);
        // On Android 10 and later, other apps are not allowed to capture this playback's audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }
        audioAttributes = builder.build();
        dock = new FrameLayout(activity);
        dock.setBackgroundColor(Color.BLACK);
        dock.setVisibility(View.GONE);
        texture = new TextureView(activity);
        texture.setSurfaceTextureListener(this);
        // -1 is MATCH_PARENT, so the video view fills the dock.
        dock.addView(texture, new FrameLayout.LayoutParams(-1, -1));
        message = new TextView(activity);
        message.setTextColor(Color.WHITE);
        message.setTextSize(13);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(12), dp(8), dp(12), dp(8));
        message.setBackgroundColor(0xB0120C20);
        // -2 is WRAP_CONTENT, so the caption is only as tall as its text and sits at the bottom.
        dock.addView(message, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        dock.setContentDescription(label("Vista previa en vivo. Toca para pantalla completa.", "Live preview. Tap for fullscreen."));
        dock.setOnClickListener(view -> {
            if (!channelId.isEmpty()) listener.fullscreen(channelId);
        });
        // Each layout pass refits the video to the new view size.
        dock.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fit());
    }

    View view() { return dock; }

    void appearance(int background, int text) {
        // Keeps the RGB of the given colour but forces a fixed translucent alpha, whatever alpha
        // the caller passed.
        message.setBackgroundColor((background & 0x00FFFFFF) | 0xD0000000);
        message.setTextColor(text);
    }

    boolean active() { return !channelId.isEmpty(); }
    /**
     * Only sets the flag; show() has to be called again, because pause() has already stopped
     * playback.
     */
    void resume() { resumed = true; }
    /**
     * Rounds to the nearest pixel: 12 dp at density 2.0 gives 24.5, which truncates to 24.
     */
    private int dp(int value) { return (int)(value * activity.getResources().getDisplayMetrics().density + 0.5f); }
    private String label(String spanish, String english) {
        // Any language other than "en" gets the Spanish text.
        return NativeText.language(activity).equals("en") ? english : spanish;
    }

    void show(String nextChannelId) {
        // Ignores the call after destroy, while paused, and for ids that are not 1 to 128 letters,
        // digits, underscores, dots or hyphens; the id later goes into request bodies.
        if (destroyed || !resumed || nextChannelId == null || !nextChannelId.matches("[A-Za-z0-9_.-]{1,128}")) return;
        // Choosing the channel already on screen does nothing while a player exists or a load
        // timeout is pending. After an error, release() has cleared both, so the same id opens
        // again.
        if (nextChannelId.equals(channelId) && dock.getVisibility() == View.VISIBLE && (player != null || timeout != null)) return;
        // The previous channel gets its "stopped" status before the new channel gets "loading".
        stop();
        channelId = nextChannelId;
        dock.setVisibility(View.VISIBLE);
        dock.setContentDescription(label("Vista previa en vivo. Toca para pantalla completa.", "Live preview. Tap for fullscreen."));
        message.setText(label("Abriendo vista previa…", "Opening preview…"));
        listener.status(nextChannelId, "loading");
        // If the surface is not ready yet, onSurfaceTextureAvailable() calls open() later.
        if (texture.isAvailable()) open();
    }

    /**
     * True only if nothing has been released, stopped or paused since the snapshot, and the same
     * signed-in session still has a viewer token.
     */
    private boolean current(int expectedRevision, int generation, String expectedChannel) {
        // The io worker calls this only to skip stale work; the main-thread calls are the ones
        // that guard the player and the UI.
        return !destroyed && resumed && expectedRevision == revision && expectedChannel.equals(channelId)
                && session.matches(generation) && !session.viewer().isEmpty();
    }

    private JSONObject body(String id) {
        JSONObject object = new JSONObject();
        // put declares a checked JSONException, which is swallowed here, so callers always get an
        // object back.
        try { object.put("id", id); } catch (Exception ignored) {}
        return object;
    }

    private void open() {
        // release() runs first so that its revision increment comes before the snapshot below.
        // Callbacks from any earlier open then no longer match.
        release();
        int expectedRevision = revision;
        int generation = session.generation();
        String expectedChannel = channelId;
        String viewerToken = session.viewer();
        // With no channel, or no viewer token, the dock is hidden and no request is made.
        if (expectedChannel.isEmpty() || viewerToken.isEmpty()) { stop(); return; }
        // This single timer covers the network request, preparation and early buffering; it is
        // cleared when playback starts.
        armTimeout(expectedRevision, generation, expectedChannel);
        io.execute(() -> {
            // Skips the request if the preview was superseded while this task waited in the queue.
            if (!current(expectedRevision, generation, expectedChannel)) return;
            try {
                ApiClient.Response response = api.request("/api/play", "POST", body(expectedChannel), viewerToken);
                if (response.status != 200) {
                    // The real status is passed on so failure() can handle 401 and 403 separately.
                    main.post(() -> failure(expectedRevision, generation, expectedChannel, response.status));
                    return;
                }
                String raw = response.body.getString("url");
                URL url = new URL(raw);
                // Only http and https URLs with no user-info pass. A missing "url" field, a
                // malformed URL or any other scheme ends in the catch as status 0.
                if ((!"https".equals(url.getProtocol()) && !"http".equals(url.getProtocol())) || url.getUserInfo() != null) {
                    throw new Exception("Invalid source");
                }
                main.post(() -> {
                    // Checks again on the main thread, because state can change between the post
                    // and its run, and the surface may be gone.
                    if (current(expectedRevision, generation, expectedChannel) && texture.isAvailable()) {
                        prepare(raw, expectedRevision, generation, expectedChannel);
                    }
                });
            } catch (Exception ignored) {
                main.post(() -> failure(expectedRevision, generation, expectedChannel, 0));
            }
        });
    }

    private void prepare(String source, int expectedRevision, int generation, String expectedChannel) {
        try {
            surface = new Surface(texture.getSurfaceTexture());
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setAudioAttributes(audioAttributes);
            // The player stays muted until audio focus is granted in the prepared callback.
            player.setVolume(0, 0);
            player.setOnVideoSizeChangedListener((mp, width, height) -> {
                // Each listener also checks player == mp, so callbacks from an already replaced
                // player are ignored.
                if (current(expectedRevision, generation, expectedChannel) && player == mp) { videoWidth = width; videoHeight = height; fit(); }
            });
            player.setOnPreparedListener(mp -> {
                if (!current(expectedRevision, generation, expectedChannel) || player != mp) return;
                try {
                    // If focus is refused, the preview ends with the audio-busy message instead of
                    // starting.
                    if (!requestFocus(mp, expectedRevision, generation, expectedChannel)) {
                        audioFailure(expectedRevision, generation, expectedChannel); return;
                    }
                    clearTimeout(); buffering = false; mp.setVolume(1, 1); mp.start();
                    // Keeps the screen on while the preview plays; release() and transient focus
                    // loss clear the flag.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    message.setText(label("Toca para pantalla completa", "Tap for fullscreen")); listener.status(expectedChannel, "playing");
                    // Starts the 15-second access-check loop.
                    scheduleAccess(expectedRevision, generation, expectedChannel);
                } catch (Exception ignored) { failure(expectedRevision, generation, expectedChannel, 0); }
            });
            player.setOnInfoListener((mp, what, extra) -> {
                if (!current(expectedRevision, generation, expectedChannel) || player != mp) return false;
                // release() made the texture transparent, and it becomes visible again only when
                // the first frame renders.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) texture.setAlpha(1);
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    buffering = true;
                    // While paused for focus, buffering only sets the flag; the timeout is armed
                    // when focus comes back.
                    if (!focusPaused) {
                        message.setText(label("Cargando señal…", "Buffering…")); armTimeout(expectedRevision, generation, expectedChannel);
                    }
                }
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    buffering = false; clearTimeout();
                    if (!focusPaused) message.setText(label("Toca para pantalla completa", "Tap for fullscreen"));
                }
                // Returns false, so the info event is not reported as handled.
                return false;
            });
            // Errors and completion both go through failure() with status 0. They are posted, so
            // release() runs after this player callback has returned.
            player.setOnErrorListener((mp, what, extra) -> { main.post(() -> failure(expectedRevision, generation, expectedChannel, 0)); return true; });
            player.setOnCompletionListener(mp -> main.post(() -> failure(expectedRevision, generation, expectedChannel, 0)));
            // prepareAsync returns at once and the prepared listener fires later. An exception
            // anywhere during setup ends in failure().
            player.setDataSource(activity, Uri.parse(source)); player.prepareAsync();
        } catch (Exception ignored) { failure(expectedRevision, generation, expectedChannel, 0); }
    }

    private boolean requestFocus(MediaPlayer expectedPlayer, int expectedRevision, int generation, String expectedChannel) {
        if (audio == null) return false;
        // Focus changes are posted to the main thread and ignored once the snapshot or the player
        // has changed, or focus has already been abandoned.
        focusChange = change -> main.post(() -> {
            if (!current(expectedRevision, generation, expectedChannel) || player != expectedPlayer || !focusRequested) return;
            try {
                if (change == AudioManager.AUDIOFOCUS_LOSS) {
                    // Permanent loss ends the preview in the same way as a refused request.
                    audioFailure(expectedRevision, generation, expectedChannel);
                } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // Transient loss pauses playback, stops the timeout and lets the screen sleep.
                    expectedPlayer.pause(); focusPaused = true; clearTimeout();
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    message.setText(label("Audio en pausa por otra aplicación", "Audio paused by another app"));
                    listener.status(expectedChannel, "paused");
                } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // When ducking, volume drops to 20%; the next GAIN restores full volume.
                    expectedPlayer.setVolume(0.2f, 0.2f);
                } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                    expectedPlayer.setVolume(1, 1);
                    if (focusPaused) {
                        // The timeout is re-armed only if buffering was still in progress when
                        // playback paused.
                        focusPaused = false; expectedPlayer.start(); if (buffering) armTimeout(expectedRevision, generation, expectedChannel);
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        message.setText(label("Toca para pantalla completa", "Tap for fullscreen")); listener.status(expectedChannel, "playing");
                    }
                }
            } catch (Exception ignored) { failure(expectedRevision, generation, expectedChannel, 0); }
        });
        // Set before the request, so that release() abandons focus even when the request is
        // denied.
        focusRequested = true;
        // API 26 and later use an AudioFocusRequest whose listener runs on the main handler.
        // Delayed grants are turned off, so only an immediate grant counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(false).setOnAudioFocusChangeListener(focusChange, main).build();
            return audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return audio.requestAudioFocus(focusChange, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void audioFailure(int expectedRevision, int generation, String expectedChannel) {
        if (!current(expectedRevision, generation, expectedChannel)) return;
        release(); message.setText(label("Audio ocupado · Vuelve a seleccionar el canal para reintentar", "Audio busy · Select the channel again to retry"));
        listener.status(expectedChannel, "error");
    }

    /**
     * Letterboxes the video. For a 1080x1920 view and 1920x1080 video, scale = min(0.5625, 1.78) =
     * 0.5625, which gives factors of 1.0 for x and about 0.316 for y around the centre.
     */
    private void fit() {
        int availableWidth = texture.getWidth(), availableHeight = texture.getHeight();
        // Does nothing until both the view size and the video size are known; release() resets the
        // video size to zero.
        if (availableWidth <= 0 || availableHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return;
        float scale = Math.min(availableWidth / (float) videoWidth, availableHeight / (float) videoHeight);
        Matrix matrix = new Matrix();
        matrix.setScale((videoWidth * scale) / availableWidth, (videoHeight * scale) / availableHeight,
                availableWidth / 2f, availableHeight / 2f);
        texture.setTransform(matrix);
    }

    private void armTimeout(int expectedRevision, int generation, String expectedChannel) {
        clearTimeout();
        // Only one timeout is pending at a time. When it fires, it fails the preview with status 0
        // after 35 seconds.
        timeout = () -> failure(expectedRevision, generation, expectedChannel, 0);
        main.postDelayed(timeout, 35000);
    }
    /**
     * Setting the field to null matters, because show() uses it to tell whether a load is in
     * progress.
     */
    private void clearTimeout() { if (timeout != null) main.removeCallbacks(timeout); timeout = null; }

    /**
     * Each check that succeeds schedules the next one, so checks repeat every 15 seconds until
     * release() removes them. A status other than 200, or a body without ok set to true, ends
     * playback through failure() with that status.
     */
    private void scheduleAccess(int expectedRevision, int generation, String expectedChannel) {
        if (accessCheck != null) main.removeCallbacks(accessCheck);
        accessCheck = () -> {
            // If the snapshot no longer holds when the check fires, the preview is stopped.
            if (!current(expectedRevision, generation, expectedChannel)) { stop(); return; }
            io.execute(() -> {
                if (!current(expectedRevision, generation, expectedChannel)) return;
                try {
                    // Uses the session's current viewer token; the matching generation means it is
                    // the same signed-in session.
                    ApiClient.Response response = api.request("/api/playback-check", "POST", body(expectedChannel), session.viewer());
                    main.post(() -> {
                        if (!current(expectedRevision, generation, expectedChannel)) return;
                        if (response.status == 200 && response.body.optBoolean("ok")) scheduleAccess(expectedRevision, generation, expectedChannel);
                        else failure(expectedRevision, generation, expectedChannel, response.status);
                    });
                } catch (Exception ignored) { main.post(() -> failure(expectedRevision, generation, expectedChannel, 0)); }
            });
        };
        main.postDelayed(accessCheck, 15000);
    }

    private void failure(int expectedRevision, int generation, String expectedChannel, int status) {
        // Failures from a superseded snapshot are dropped, so a late error cannot tear down a
        // newer preview.
        if (!current(expectedRevision, generation, expectedChannel)) return;
        release();
        // 401 clears the session only if its generation has not changed, hides the dock and
        // reports session-expired. Other statuses leave the dock visible with a message.
        if (status == 401) { session.clearIfCurrent(generation); stop(); listener.status(expectedChannel, "session-expired"); return; }
        message.setText(status == 403 ? label("Este canal ya no está disponible para tu cuenta.", "This channel is no longer available for your account.") :
                label("Vista previa no disponible · Prueba otro canal o abre pantalla completa", "Preview unavailable · Try another channel or fullscreen"));
        listener.status(expectedChannel, "error");
    }

    private void release() {
        // Incrementing first invalidates every pending callback that holds the old revision before
        // any teardown happens.
        revision++;
        api.cancel();
        clearTimeout();
        if (accessCheck != null) main.removeCallbacks(accessCheck);
        accessCheck = null;
        if (player != null) {
            // Listeners are detached before release, so the old player's callbacks no longer reach
            // this class.
            player.setOnPreparedListener(null); player.setOnErrorListener(null); player.setOnInfoListener(null);
            player.setOnCompletionListener(null); player.setOnVideoSizeChangedListener(null);
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (audio != null && focusRequested) {
            focusRequested = false;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
                else if (focusChange != null) audio.abandonAudioFocus(focusChange);
            } catch (Exception ignored) {}
        }
        // Resets the focus and buffering state so the next open starts from scratch.
        focusRequest = null; focusChange = null; focusPaused = false; buffering = false;
        if (surface != null) { surface.release(); surface = null; }
        // The texture is hidden and its transform reset until the next first frame.
        videoWidth = 0; videoHeight = 0; texture.setAlpha(0); texture.setTransform(new Matrix());
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void stop() {
        String previous = channelId;
        // Cleared before release() runs, so active() is already false and the tap handler does
        // nothing.
        channelId = "";
        release(); dock.setVisibility(View.GONE);
        // "stopped" is reported only if a channel was actually active.
        if (!previous.isEmpty()) listener.status(previous, "stopped");
    }
    /**
     * After pause, show() is ignored until resume() is called.
     */
    void pause() { resumed = false; stop(); }
    /**
     * Cannot be undone: shutdownNow interrupts the io worker, and removeCallbacksAndMessages(null)
     * drops every pending main-thread task.
     */
    void destroy() { destroyed = true; pause(); io.shutdownNow(); main.removeCallbacksAndMessages(null); }

    /**
     * Opens a preview that show() requested before the surface existed.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) { if (active() && resumed) open(); }
    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) { fit(); }
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself; release() has already
     * freed the Surface built on it.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) { release(); return true; }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
}

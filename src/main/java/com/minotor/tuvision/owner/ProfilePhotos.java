/*
 * Runs the owner's profile photo flow: choosing an image with the system document picker,
 * preparing it, and syncing, saving or removing it through the API on a single-thread executor. It
 * also downloads photos by id on a two-thread pool into a small in-memory cache, and keeps the
 * owner's thumbnail on disk tied to a hash of the viewer token. Every background task captures the
 * session generation, token and `revision` at start, and drops its result if any of them changed.
 * `reset` bumps `revision`, cancels API calls and active downloads. The expected order is "pick",
 * then `picked` stores the prepared bytes, then "save" uploads them. A 401 clears the session and
 * reports `expired` to the listener.
 */
package com.minotor.tuvision.owner;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ProfilePhotos {
    /**
     * Callbacks are invoked directly from the executor threads that finish the work, not posted to
     * the main looper; `expired` receives the session generation after the clear.
     */
    interface Listener {
        void result(String requestId, JSONObject result, int generation);
        void expired(int generation);
    }

    /**
     * `pickerCode` is `PICK_FIRST + serial % 1000`, so codes cycle through 4200..5199; serial 1003
     * gives 4203.
     */
    private static final int PICK_FIRST = 4200;
    private static final int PICK_LAST = 5199;

    private final Activity activity;
    private final SessionStore session;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService imageIo = Executors.newFixedThreadPool(2);
    private final ApiClient api = new ApiClient();
    /**
     * Caps queued or running `image` requests at 16; extra requests fail at once instead of
     * queueing.
     */
    private final Semaphore imageSlots = new Semaphore(16);
    /**
     * Keyed by "generation:photoId" and mapped to a JPEG data URI, with at most 24 entries.
     */
    private final LinkedHashMap<String, String> images = new LinkedHashMap<>();
    /**
     * Connections in flight, kept so `reset` can disconnect them from another thread.
     */
    private final Set<HttpsURLConnection> downloads =
        Collections.synchronizedSet(new HashSet<HttpsURLConnection>());

    /**
     * The pending fields are set by "pick" and read by `picked` and "save"; `reset` empties them.
     */
    private String pendingId = "";
    private String pendingToken = "";
    private String pendingSlot = "";
    /**
     * Written by the io thread in `picked` and read on the caller's thread in `action`, hence
     * volatile.
     */
    private volatile byte[] prepared;
    private int pendingGeneration = -1;
    private int pickerCode = -1;
    private int pickerSerial;
    /**
     * Bumped by each `reset`; a task whose captured value differs discards its result.
     */
    private volatile int revision;
    private volatile boolean destroyed;

    ProfilePhotos(Activity activity, SessionStore session, Listener listener) {
        this.activity = activity;
        this.session = session;
        this.listener = listener;
    }

    /**
     * Null, uppercase, or any length other than 32 is rejected.
     */
    static boolean photoId(String value) {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    /**
     * Checking both generation and token rejects work for a replaced session, and also for a
     * changed viewer within the same generation.
     */
    private boolean current(int generation, String token) {
        return !destroyed && session.matches(generation)
            && !token.isEmpty() && token.equals(session.viewer());
    }

    private JSONObject status(boolean ok) throws Exception {
        return new JSONObject().put("ok", ok);
    }

    /**
     * After `destroy`, no more results reach the listener.
     */
    private void answer(String id, JSONObject result, int generation) {
        if (!destroyed) listener.result(id, result, generation);
    }

    /**
     * Sends `{"ok":false,"error":message}`; a JSON failure while building it is swallowed.
     */
    private void failure(String id, String message, int generation) {
        try {
            answer(id, status(false).put("error", message), generation);
        } catch (Exception ignored) {}
    }

    /**
     * Returns "" when the profile has no id, and `file` then rejects it.
     */
    private String slot() {
        return session.profile().optString("id");
    }

    private static String uri(byte[] bytes) {
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private File file(String slot) {
        // Only 36 characters of lowercase hex and dashes are accepted, so a slot cannot carry path
        // separators; callers treat null as "no file".
        if (slot == null || !slot.matches("[a-f0-9-]{36}")) return null;
        return new File(activity.getFilesDir(), "profile-photo-" + slot + ".json");
    }

    // Hex SHA-256 of the viewer token, used to tie a cached photo to the session that saved it.
    private static String binding(String token) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(token.getBytes("UTF-8"));
        StringBuilder bytes = new StringBuilder();
        // Masking with 0xff and "%02x" gives two lowercase digits per byte, 64 characters in all.
        for (byte value : digest) bytes.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return bytes.toString();
    }

    /**
     * Returns "" for an unknown account, bad slot, read or parse error, a binding that does not
     * match that account's token, a malformed id, or image text over 60000 characters or not in
     * base64 form.
     */
    String cached(String slot) {
        SessionStore.Saved account = session.snapshot(slot);
        if (account == null) return "";
        File saved = file(slot);
        if (saved == null) return "";
        // Locks the instance like `cacheOwn` and `removeSaved`, so a read never overlaps a write
        // or delete from this object.
        synchronized (this) {
            try (InputStream input = new AtomicFile(saved).openRead()) {
                JSONObject value = new JSONObject(
                    new String(ProfilePhotoCodec.read(input, 64 * 1024), "UTF-8")
                );
                String image = value.optString("imageBase64");
                if (!binding(account.viewer).equals(value.optString("binding"))
                    || !photoId(value.optString("id"))
                    || image.length() > 60000
                    || !image.matches("[A-Za-z0-9+/]+={0,2}")) return "";
                return "data:image/jpeg;base64," + image;
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    synchronized void removeSaved(String slot) {
        File saved = file(slot);
        if (saved != null) new AtomicFile(saved).delete();
    }

    /**
     * A null photo deletes the file. Otherwise the id, token binding and base64 thumbnail are
     * written. An invalid slot throws, which `action` reports as a generic failure.
     */
    private synchronized void cacheOwn(
        String slot, String token, JSONObject photo, byte[] thumbnail
    ) throws Exception {
        File saved = file(slot);
        if (saved == null) throw new IllegalArgumentException();
        if (photo == null) {
            new AtomicFile(saved).delete();
            return;
        }
        JSONObject value = new JSONObject()
            .put("id", photo.getString("id"))
            .put("binding", binding(token))
            .put("imageBase64", Base64.encodeToString(thumbnail, Base64.NO_WRAP));
        AtomicFile atomic = new AtomicFile(saved);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(value.toString().getBytes("UTF-8"));
            atomic.finishWrite(output);
        } catch (Exception error) {
            // `failWrite` discards the partial write, so the previous file stays intact.
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }

    void reset() {
        // Incrementing first makes every in-flight task fail its revision check.
        revision++;
        prepared = null;
        pendingId = "";
        pendingToken = "";
        pendingSlot = "";
        pendingGeneration = -1;
        pickerCode = -1;
        api.cancel();
        HttpsURLConnection[] active;
        // Copies under the set's lock and disconnects outside it, so `download`'s own `remove` is
        // not held up.
        synchronized (downloads) {
            active = downloads.toArray(new HttpsURLConnection[0]);
        }
        for (HttpsURLConnection connection : active) connection.disconnect();
        synchronized (images) {
            images.clear();
        }
    }

    void destroy() {
        // Set before `reset` so any answers still racing in are suppressed; `shutdownNow`
        // interrupts running tasks.
        destroyed = true;
        reset();
        io.shutdownNow();
        imageIo.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    void action(String id, String action) {
        // Ids outside 1..80 characters of letters, digits, '_' or '-' are ignored with no reply.
        if (destroyed || id == null || !id.matches("[A-Za-z0-9_-]{1,80}")) return;
        int generation = session.generation();
        String token = session.viewer();
        String slot = slot();
        if (token.isEmpty()) {
            failure(id, "Inicia sesión para continuar.", generation);
            return;
        }
        if (action.equals("cancel")) {
            reset();
            try {
                answer(id, status(true).put("cancelled", true), generation);
            } catch (Exception ignored) {}
            return;
        }
        if (action.equals("pick")) {
            // Resetting first discards any earlier pick and any in-flight save or sync result.
            reset();
            pendingId = id;
            pendingToken = token;
            pendingGeneration = generation;
            pendingSlot = slot;
            // `%` binds tighter than `+`: serial 1000 gives 4200 again.
            pickerCode = PICK_FIRST + pickerSerial++ % 1000;
            try {
                Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                request.addCategory(Intent.CATEGORY_OPENABLE);
                request.setType("image/*");
                request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivityForResult(request, pickerCode);
            } catch (Exception ignored) {
                // Clears the pending state just recorded so a late picker result is ignored.
                reset();
                failure(id, "No se pudo abrir el selector de fotos.", generation);
            }
            return;
        }
        if (!action.equals("sync") && !action.equals("save") && !action.equals("remove")) {
            failure(id, "Solicitud no válida.", generation);
            return;
        }
        // "save" needs bytes prepared under the same generation and profile slot as the current
        // ones.
        final byte[] upload = action.equals("save") ? prepared : null;
        if (action.equals("save") && (upload == null
            || pendingGeneration != generation || !slot.equals(pendingSlot))) {
            failure(id, "Vuelve a elegir la foto.", generation);
            return;
        }
        final int expected = revision;
        io.execute(() -> {
            try {
                // Checked both before and after the network call, since a reset or sign-out can
                // happen during it.
                if (!current(generation, token) || expected != revision) return;
                JSONObject body = action.equals("save")
                    ? new JSONObject().put("imageBase64", Base64.encodeToString(upload, Base64.NO_WRAP))
                    : new JSONObject();
                // "sync" maps to GET, "save" to POST, "remove" to DELETE.
                ApiClient.Response result = api.request(
                    "/api/profile/photo",
                    action.equals("sync") ? "GET" : action.equals("save") ? "POST" : "DELETE",
                    body, token
                );
                if (!current(generation, token) || expected != revision) return;
                if (result.status == 401) {
                    expire(generation);
                    return;
                }
                if (result.status != 200) {
                    failure(id, result.body.optString("error", "No se pudo actualizar la foto."), generation);
                    return;
                }
                // A missing photo means none is set: the disk cache is deleted and the image is
                // "". A present photo with a malformed id fails generically.
                JSONObject photo = result.body.optJSONObject("photo");
                String expectedId = photo == null ? "" : photo.optString("id");
                if (photo != null && !photoId(expectedId)) throw new IllegalArgumentException();
                byte[] image = null;
                // "save" reuses the uploaded bytes rather than downloading them again.
                if (photo != null) image = action.equals("save")
                    ? upload : download(expectedId, token);
                image = photo == null ? null : ProfilePhotoCodec.thumbnail(image);
                if (!current(generation, token) || expected != revision) return;
                // Locks the session like `expire`, so the disk cache is not written after that
                // session has been cleared.
                synchronized (session) {
                    if (!current(generation, token)) return;
                    cacheOwn(slot, token, photo, image);
                }
                // "sync" keeps `prepared`, so a pick followed by a sync can still be saved.
                if (!action.equals("sync")) prepared = null;
                answer(id, status(true)
                    .put("photo", photo == null ? JSONObject.NULL : photo)
                    .put("image", image == null ? "" : uri(image)), generation);
            } catch (OutOfMemoryError ignored) {
                if (current(generation, token) && expected == revision) {
                    failure(id, "No hay memoria suficiente para esta foto. Elige una imagen más pequeña.", generation);
                }
            } catch (Unauthorized ignored) {
                if (current(generation, token)) expire(generation);
            } catch (Exception error) {
                if (current(generation, token) && expected == revision) {
                    failure(id, ApiClient.errorMessage(error), generation);
                }
            }
        });
    }

    /**
     * Lets the host activity route results in the whole code range here.
     */
    static boolean isPickerRequest(int code) {
        return code >= PICK_FIRST && code <= PICK_LAST;
    }

    void picked(int requestCode, int resultCode, Intent data) {
        // Results for an older picker code, such as one issued before a reset, are dropped;
        // clearing the code also ignores a repeated delivery.
        if (requestCode != pickerCode) return;
        pickerCode = -1;
        final String id = pendingId;
        final String token = pendingToken;
        final String slot = pendingSlot;
        final int generation = pendingGeneration;
        final int expected = revision;
        // An empty id means a reset happened after the picker opened.
        if (id.isEmpty() || !current(generation, token)) return;
        Uri uri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            prepared = null;
            try {
                answer(id, status(true).put("cancelled", true), generation);
            } catch (Exception ignored) {}
            return;
        }
        // Only content URIs are read; any other scheme is rejected.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            failure(id, "No se pudo leer esta foto. Elige otra imagen.", generation);
            return;
        }
        io.execute(() -> {
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IllegalArgumentException();
                byte[] bytes = ProfilePhotoCodec.prepare(input);
                // Also dropped if the signed-in profile changed while the image was being decoded.
                if (!current(generation, token) || expected != revision
                    || !slot.equals(slot())) return;
                prepared = bytes;
                answer(id, status(true).put("prepared", true)
                    .put("image", uri(bytes)), generation);
            } catch (OutOfMemoryError ignored) {
                if (current(generation, token) && expected == revision) {
                    failure(id, "No hay memoria suficiente para esta foto. Elige una imagen más pequeña.", generation);
                }
            } catch (Exception ignored) {
                if (current(generation, token) && expected == revision) {
                    failure(id, "No se pudo leer esta foto. Elige una imagen de al menos 64 píxeles y de menor tamaño.", generation);
                }
            }
        });
    }

    void image(String requestId, String photoId) {
        // Invalid ids, or an empty token two lines down, return with no reply.
        if (requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,80}") || !photoId(photoId)) return;
        int generation = session.generation();
        int expected = revision;
        String token = session.viewer();
        if (token.isEmpty()) return;
        // The permit is released in the task's `finally`, or below if the executor has been shut
        // down.
        if (!imageSlots.tryAcquire()) {
            failure(requestId, "Foto no disponible.", generation);
            return;
        }
        try {
            imageIo.execute(() -> {
            try {
                if (!current(generation, token) || expected != revision) return;
                // Including the generation keeps one session's images from answering another's
                // requests.
                String key = generation + ":" + photoId;
                String cached;
                synchronized (images) {
                    cached = images.get(key);
                }
                if (cached == null) {
                    byte[] bytes = ProfilePhotoCodec.thumbnail(download(photoId, token));
                    if (!current(generation, token) || expected != revision) return;
                    cached = uri(bytes);
                    // Small insertion-ordered cache: drop the oldest entry once full.
                    synchronized (images) {
                        // At 24 entries, the first-inserted key is removed before the new one is
                        // added, keeping 24; `get` does not change the order.
                        if (images.size() >= 24) {
                            images.remove(images.keySet().iterator().next());
                        }
                        images.put(key, cached);
                    }
                }
                if (current(generation, token) && expected == revision) {
                    answer(requestId, status(true).put("image", cached), generation);
                }
            } catch (OutOfMemoryError ignored) {
                if (current(generation, token) && expected == revision) {
                    failure(requestId, "Foto no disponible.", generation);
                }
            } catch (Unauthorized ignored) {
                if (current(generation, token)) expire(generation);
            } catch (Exception ignored) {
                if (current(generation, token) && expected == revision) {
                    failure(requestId, "Foto no disponible.", generation);
                }
            } finally {
                imageSlots.release();
            }
            });
        } catch (RejectedExecutionException ignored) {
            imageSlots.release();
        }
    }

    /**
     * Returns if another task already moved the generation on. The new generation is read under
     * the same lock, while `reset` and the callback run after it is released.
     */
    private void expire(int generation) {
        final int next;
        synchronized (session) {
            if (!session.matches(generation)) return;
            session.clearIfCurrent(generation);
            next = session.generation();
        }
        reset();
        listener.expired(next);
    }

    /**
     * Registered in `downloads` for the whole request so `reset` can disconnect it. Redirects are
     * off, the timeouts are 5 s to connect and 8 s to read, and the body is capped at `MAX_JPEG`.
     */
    private byte[] download(String id, String token) throws Exception {
        if (!photoId(id)) throw new IllegalArgumentException();
        HttpsURLConnection connection = (HttpsURLConnection)
            new URL("https://owner-api.example/api/profile/photos/" + id).openConnection();
        downloads.add(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "image/jpeg");
            int status = connection.getResponseCode();
            if (status == 401) throw new Unauthorized();
            if (status != 200) throw new IllegalArgumentException("Photo unavailable");
            String type = connection.getContentType();
            // Parameters are ignored, so "image/JPEG; charset=x" passes.
            if (type == null || !"image/jpeg".equalsIgnoreCase(type.split(";", 2)[0].trim())) {
                throw new IllegalArgumentException("Photo unavailable");
            }
            try (InputStream input = connection.getInputStream()) {
                return ProfilePhotoCodec.read(input, ProfilePhotoCodec.MAX_JPEG);
            }
        } finally {
            connection.disconnect();
            downloads.remove(connection);
        }
    }

    /**
     * Marker exception that lets callers tell a 401 from other failures.
     */
    private static final class Unauthorized extends Exception {}
}

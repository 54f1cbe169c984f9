/*
 * Handles one WebView geolocation request at a time. It shows a secured dialog, asks Android for
 * location permission when needed, and then answers the callback. Each stored request lives in a
 * Pending object, and answer clears the slot, dismisses the dialog and invokes the callback at
 * most once. A request is granted only if the user allowed it, the activity is live and not
 * paused, Host.current still accepts the origin, and fine or coarse permission is held. The
 * activity must forward onPause, resume and onRequestPermissionsResult so the flow survives
 * Android's permission sheet.
 */
package com.minotor.tuvision.owner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;

/** Android location gate for Hulu's geolocation API. */
final class HuluLocationAccess {
    interface Host {
        boolean current(String origin);
        String text(String spanish, String english);
    }

    static final int REQUEST_CODE = 4821;

    private final Activity activity;
    private final Host host;
    /**
     * Object identity, not content, decides whether a dialog click or permission result still
     * belongs to the live request.
     */
    private Pending pending;
    private AlertDialog dialog;
    private boolean paused;

    private static final class Pending {
        final String origin;
        final GeolocationPermissions.Callback callback;
        /**
         * requestingOs marks that Android's permission sheet is up for this request; resultReady
         * marks that its result arrived and awaits an unpaused activity.
         */
        boolean requestingOs;
        boolean resultReady;

        Pending(String origin, GeolocationPermissions.Callback callback) {
            this.origin = origin;
            this.callback = callback;
        }
    }

    HuluLocationAccess(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    private boolean current(Pending value) {
        // A throw from Host.current counts as not current, so the request is denied rather than
        // crashing.
        if (value == null || pending != value || paused || activity.isFinishing()
                || activity.isDestroyed()) return false;
        try {
            return host.current(value.origin);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean granted() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void answer(Pending value, boolean allow) {
        if (value == null || pending != value) return;
        // Rechecks permission at the end, so pressing Allow and then denying the Android prompt
        // still answers false.
        boolean result = allow && current(value) && granted();
        // Pending is cleared before the dismiss and the callback, so a cancel listener firing
        // during dismiss finds nothing to answer twice.
        pending = null;
        AlertDialog alert = dialog;
        dialog = null;
        if (alert != null) alert.dismiss();
        try {
            value.callback.invoke(value.origin, result, false);
        } catch (RuntimeException ignored) {}
    }

    void request(String origin, GeolocationPermissions.Callback callback) {
        // Starting a new request denies any older one first.
        cancel();
        if (callback == null) return;
        // Null or over-long origins are denied at once, and a null origin is reported to the
        // callback as an empty string.
        if (origin == null || origin.length() > 8192) {
            try {
                callback.invoke(origin == null ? "" : origin, false, false);
            } catch (RuntimeException ignored) {}
            return;
        }

        Pending value = new Pending(origin, callback);
        pending = value;
        if (!current(value)) {
            answer(value, false);
            return;
        }
        try {
            // The one-element array lets the dismiss listener compare against this dialog
            // instance, because the field may already hold a newer one.
            final AlertDialog[] currentDialog = new AlertDialog[1];
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(host.text("Ubicación para Hulu", "Location for Hulu"))
                    .setMessage(host.text("Hulu puede necesitar tu ubicación real para verificar "
                            + "el acceso. Tu Visión solicitará el permiso de Android; puedes elegir "
                            + "ubicación aproximada o denegarlo.",
                            "Hulu may need your real location to verify access. Tu Visión will "
                                    + "request Android permission; you can choose approximate "
                                    + "location or deny access."))
                    .setPositiveButton(host.text("Permitir", "Allow"), (clicked, which) -> {
                        if (!current(value)) {
                            answer(value, false);
                            return;
                        }
                        // Skips the Android prompt when permission is already held.
                        if (granted()) {
                            answer(value, true);
                            return;
                        }
                        value.requestingOs = true;
                        value.resultReady = false;
                        try {
                            activity.requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            }, REQUEST_CODE);
                        } catch (RuntimeException ignored) {
                            value.requestingOs = false;
                            answer(value, false);
                        }
                    })
                    .setNegativeButton(host.text("Denegar", "Deny"),
                            (clicked, which) -> answer(value, false))
                    .setOnCancelListener(clicked -> answer(value, false));
            AlertDialog created = builder.create();
            dialog = currentDialog[0] = created;
            created.setOnDismissListener(clicked -> {
                if (dialog == currentDialog[0]) dialog = null;
            });
            created.show();
            if (created.getWindow() != null) {
                // FLAG_SECURE keeps the dialog out of screenshots and the recent-apps preview.
                created.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (RuntimeException ignored) {
            answer(value, false);
        }
    }

    void cancel() {
        Pending value = pending;
        if (value != null) {
            answer(value, false);
        } else {
            AlertDialog alert = dialog;
            dialog = null;
            if (alert != null) alert.dismiss();
        }
    }

    /**
     * Cancels the pending request on pause, unless Android's permission sheet was shown for it.
     */
    void onPause() {
        paused = true;
        Pending value = pending;
        // A pause caused by the permission sheet keeps the request; any other pause denies it.
        if (value == null || !value.requestingOs) cancel();
    }

    void resume() {
        paused = false;
        Pending value = pending;
        // Applies a result that arrived while paused; answer still rechecks granted, so a denial
        // in the sheet yields false.
        if (value != null && value.resultReady) answer(value, true);
    }

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != REQUEST_CODE) return false;
        Pending value = pending;
        // Returns true for this request code even when nothing is waiting, telling the caller the
        // result was consumed.
        if (value == null || !value.requestingOs) return true;
        value.requestingOs = false;
        value.resultReady = true;
        // allow is passed as true here; granted() inside answer decides the outcome from the
        // actual permission state.
        if (!paused) answer(value, true);
        return true;
    }
}

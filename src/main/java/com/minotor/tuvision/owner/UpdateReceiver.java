package com.minotor.tuvision.owner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.lang.ref.WeakReference;

/**
 * Receives the package installer's result for the session MobileUpdater committed.
 */
public final class UpdateReceiver extends BroadcastReceiver {
    static WeakReference<MobileUpdater> listener = new WeakReference<>(null);
    /**
     * The installer's confirmation Intent for confirmationSession. A new process starts without
     * it, and MobileUpdater.confirm then prepares the installation again.
     */
    static Intent confirmation;
    static int confirmationSession = -1;

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("mobile-updates-v1", Context.MODE_PRIVATE);
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // Only the result for the stored callback token and session counts.
        if (intent.getData() == null || !intent.getData().toString().equals(prefs.getString("callback", ""))
                || session != prefs.getInt("session", -1)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            confirmationSession = session;
        }
        prefs.edit().putInt("result", status).commit();
        MobileUpdater updater = listener.get();
        if (updater != null) updater.onInstallerResult();
    }
}

/*
 * Opens the app for a service id and returns 0 when nothing opened, 1 when an installed app
 * launched, or 2 when a store page or store website opened. ServiceAppPolicy supplies the
 * candidate packages, tried in order, then the store URI and the website; a finishing or destroyed
 * activity gets 0 with no attempt made.
 */
package com.minotor.tuvision.owner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class NativeServiceApps {
    private NativeServiceApps() {}

    static int open(Activity activity, String serviceId, boolean isTv) {
        String[] packages = ServiceAppPolicy.packages(serviceId, isTv);
        if (packages.length == 0 || activity.isFinishing() || activity.isDestroyed()) {
            return 0;
        }
        for (String packageName : packages) {
            try {
                // On TV the leanback launch intent comes first, with the regular launcher intent
                // as fallback when it is null.
                Intent launch = isTv ? activity.getPackageManager()
                        .getLeanbackLaunchIntentForPackage(packageName) : null;
                if (launch == null) {
                    launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
                }
                if (launch == null) continue;
                // Only the new-task bit is cleared; any other flags on the launch intent stay.
                launch.setFlags(launch.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(launch);
                return 1;
            } catch (ActivityNotFoundException ignored) {
                // Try the next known package, then store fallbacks.
            } catch (SecurityException ignored) {
                // Continue to the next safe fallback.
            }
        }
        String storeUri = ServiceAppPolicy.storeUri(serviceId, isTv);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
        try {
            // Pinned to one store package, so when that store is missing or refuses, the plain
            // website is tried instead.
            activity.startActivity(store.setPackage(
                    isTv ? "com.amazon.venezia" : "com.android.vending"));
            return 2;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            String website = ServiceAppPolicy.storeWebsite(serviceId, isTv);
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(website)));
                return 2;
            } catch (ActivityNotFoundException | SecurityException websiteIgnored) {
                return 0;
            }
        }
    }
}

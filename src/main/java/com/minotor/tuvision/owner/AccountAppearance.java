/*
 * Loads appearance options from a bundled JSON asset once and caches them in a static field. Every
 * other method goes through options, so the first caller pays for the asset read and later callers
 * share the same object. Lookups cover default avatar and theme ids, whether an id is listed under
 * a field, and a named color for the theme stored in the session. A failed read or parse caches an
 * empty object, so every lookup then falls back to its default.
 */
package com.minotor.tuvision.owner;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountAppearance {
    /**
     * Null only until the first load attempt; after that it is never reassigned, so a changed
     * asset is picked up only by a new process.
     */
    private static JSONObject options;

    static synchronized JSONObject options(Context context) {
        if (options == null) {
            try (InputStream stream = context.getAssets().open("appearance.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = stream.read(buffer)) != -1; ) {
                    // Caps the asset at 65536 bytes; for example 61,440 bytes already read plus a
                    // 4,096-byte read gives 65,536, which passes, and one more byte throws and
                    // caches an empty object.
                    if (output.size() + read > 65536) throw new Exception();
                    output.write(buffer, 0, read);
                }
                options = new JSONObject(output.toString("UTF-8"));
            } catch (Exception exception) {
                options = new JSONObject();
            }
        }
        return options;
    }

    static String defaultAvatar(Context context) {
        return options(context).optString("defaultAvatar", "luna");
    }

    static String defaultTheme(Context context) {
        return options(context).optString("defaultTheme", "purple");
    }

    static boolean valid(Context context, String field, String id) {
        // Ids must start with a lowercase letter and have 1 to 32 characters of lowercase letters,
        // digits or hyphens, so a malformed id is rejected before the list is searched.
        if (id == null || !id.matches("[a-z][a-z0-9-]{0,31}")) return false;
        JSONArray choices = options(context).optJSONArray(field);
        if (choices == null) return false;
        for (int index = 0; index < choices.length(); index++) {
            JSONObject choice = choices.optJSONObject(index);
            if (choice != null && id.equals(choice.optString("id"))) return true;
        }
        return false;
    }

    static boolean asset(String value) {
        return value != null && value.matches(
                "avatars/(luna|sol|coral|oceano|bosque|nube|cosmos|cereza|mango|noche)\\.png");
    }

    static int color(Context context, String name, int fallback) {
        // A session with no stored theme uses the asset's default theme, which itself falls back
        // to "purple".
        String theme = SessionStore.get(context).appearanceProfile().optString(
                "theme", defaultTheme(context));
        JSONArray themes = options(context).optJSONArray("themes");
        if (themes == null) return fallback;
        for (int index = 0; index < themes.length(); index++) {
            JSONObject item = themes.optJSONObject(index);
            // Falls back when the theme list is missing, the theme id is not listed, or the
            // matching theme lacks the color or holds a value Color.parseColor cannot read.
            if (item != null && theme.equals(item.optString("id"))) {
                try {
                    return Color.parseColor(item.getJSONObject("colors").getString(name));
                } catch (Exception ignored) {
                    return fallback;
                }
            }
        }
        return fallback;
    }
}

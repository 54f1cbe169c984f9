/*
 * Turns a bundled avatar PNG into a small base64 PNG data URI. It returns an empty string for
 * names outside the fixed avatar list, or when decoding or encoding fails. Results are cached in
 * memory by avatar name, up to ten entries. The method is synchronized, so the cache and the
 * decoding run for one caller at a time.
 */
package com.minotor.tuvision.owner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;

final class AvatarImages {
    /**
     * Insertion order is kept, so removing the first key evicts the oldest stored avatar; a cache
     * hit does not change its position.
     */
    private final LinkedHashMap<String, String> cache = new LinkedHashMap<>();

    synchronized String data(Context context, String avatar) {
        if (avatar == null || !AccountAppearance.asset("avatars/" + avatar + ".png")) {
            return "";
        }
        String cached = cache.get(avatar);
        if (cached != null) return cached;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at one eighth of the width and height, for example a 512x512 asset becomes
        // 64x64.
        options.inSampleSize = 8;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = context.getAssets().open("avatars/" + avatar + ".png");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            Bitmap thumbnail = BitmapFactory.decodeStream(input, null, options);
            if (thumbnail == null) throw new IllegalStateException("Missing bitmap");
            try {
                if (!thumbnail.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IllegalStateException("PNG encoding failed");
                }
            } finally {
                // The bitmap is recycled even when compression fails, since its pixels are no
                // longer needed once encoded.
                thumbnail.recycle();
            }
            byte[] encoded = output.toByteArray();
            // Results under 8 bytes or over 262,144 bytes are treated as a failed decode and are
            // not cached.
            if (encoded.length < 8 || encoded.length > 256 * 1024) {
                throw new IllegalStateException("Invalid thumbnail size");
            }
            String result = "data:image/png;base64,"
                    + Base64.encodeToString(encoded, Base64.NO_WRAP);
            if (cache.size() >= 10) {
                cache.remove(cache.keySet().iterator().next());
            }
            cache.put(avatar, result);
            return result;
        } catch (Exception exception) {
            Log.w("TuVision", "Bundled avatar could not be decoded: " + avatar);
            return "";
        }
    }
}

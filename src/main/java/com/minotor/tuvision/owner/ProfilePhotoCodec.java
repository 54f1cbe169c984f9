/*
 * Turns a picked image into an upright, centre-cropped 512x512 JPEG of at most MAX_JPEG bytes, and
 * makes a smaller thumbnail from such a JPEG. prepare() reads the bytes under a heap-based cap,
 * checks dimensions with a bounds-only decode, decodes with power-of-two subsampling, applies the
 * EXIF orientation, crops onto a white square, then lowers the JPEG quality until the result fits.
 * orientation() uses the platform ExifInterface on Android 7 and later, and jpegOrientation() in
 * all other cases. All members are static and no state is kept.
 */
package com.minotor.tuvision.owner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

final class ProfilePhotoCodec {
    /**
     * 200 KiB (204,800 bytes) is the size cap for stored photos, checked in both prepare() and
     * thumbnail().
     */
    static final int MAX_JPEG = 200 * 1024;
    static final int MAX_DECODE_EDGE = 1024;
    static final int MAX_INPUT = 32 * 1024 * 1024;

    /**
     * The size is checked before each write, so input of exactly max bytes passes and one byte
     * more fails. An interrupted thread stops reading at the next chunk. The stream is not closed
     * here.
     */
    static byte[] read(InputStream in, int max) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] data = new byte[8192]; int read;
        while ((read = in.read(data)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (output.size() + read > max) throw new IllegalArgumentException("Image too large");
            output.write(data, 0, read);
        }
        return output.toByteArray();
    }

    static int sample(int width, int height) {
        // Doubles the sample size until the longest side fits: 4000x3000 gives 4000, then 2000,
        // then 1000, so the result is 4.
        int sample = 1; while (Math.max(width, height) / sample > MAX_DECODE_EDGE) sample *= 2; return sample;
    }

    static int inputLimit(long maxMemory) {
        // One eighth of the heap, clamped to the range 1 MiB to 32 MiB. A 4 MiB heap gets the 1
        // MiB floor, and a 512 MiB heap gets the 32 MiB cap.
        return (int)Math.max(1024 * 1024, Math.min(MAX_INPUT, maxMemory / 8));
    }

    static byte[] prepare(InputStream input) throws Exception {
        byte[] source = read(input, inputLimit(Runtime.getRuntime().maxMemory()));
        BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
        // Reads only the header. If the data cannot be decoded, outWidth and outHeight are -1, and
        // the check below rejects that.
        BitmapFactory.decodeByteArray(source, 0, source.length, probe);
        // Each side must be between 64 and 40000 pixels, and the pixel count at most 400 million.
        if (probe.outWidth < 64 || probe.outHeight < 64 || probe.outWidth > 40000 ||
                probe.outHeight > 40000 || (long)probe.outWidth * probe.outHeight > 400_000_000L) {
            throw new IllegalArgumentException("Invalid image dimensions");
        }
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample(probe.outWidth, probe.outHeight);
        options.inScaled = false; options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A set is used because createBitmap can return its source bitmap, so each bitmap is
        // recycled once in finally, whether the method returns or throws.
        Set<Bitmap> owned = new HashSet<>();
        try {
            Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options); if (decoded == null) throw new IllegalArgumentException("Unsupported image"); owned.add(decoded);
        // Normal or unknown orientations leave the matrix as the identity.
        Matrix matrix = new Matrix(); switch (orientation(source)) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(270); matrix.postScale(-1, 1); break;
        }
        Bitmap normalized = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true); owned.add(normalized);
        Bitmap square = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888); owned.add(square);
        // The white fill shows through any transparent pixels, because JPEG has no alpha.
        Canvas canvas = new Canvas(square); canvas.drawColor(Color.WHITE);
        // Takes the largest centred square: 1000x750 gives edge 750, left 125 and top 0.
        int edge = Math.min(normalized.getWidth(), normalized.getHeight()); int left = (normalized.getWidth() - edge) / 2, top = (normalized.getHeight() - edge) / 2;
        canvas.drawBitmap(normalized, new Rect(left, top, left + edge, top + edge), new Rect(0, 0, 512, 512), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Tries qualities 88, 78, 68, 58, 48 and 38 and returns the first result within MAX_JPEG.
        for (int quality = 88; quality >= 38; quality -= 10) { ByteArrayOutputStream out = new ByteArrayOutputStream(); if (!square.compress(Bitmap.CompressFormat.JPEG, quality, out)) throw new IllegalArgumentException("JPEG encoding failed"); if (out.size() <= MAX_JPEG) return out.toByteArray(); }
        throw new IllegalArgumentException("JPEG too large");
        } finally { for (Bitmap bitmap : owned) if (!bitmap.isRecycled()) bitmap.recycle(); }
    }

    static byte[] thumbnail(byte[] jpeg) throws Exception {
        // Requires the JPEG start-of-image bytes and the same size cap that prepare() produces.
        if (jpeg.length < 4 || jpeg.length > MAX_JPEG || jpeg[0] != (byte)0xFF || jpeg[1] != (byte)0xD8) throw new IllegalArgumentException("Invalid JPEG");
        BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, probe);
        if (probe.outWidth < 64 || probe.outWidth > 512 || probe.outHeight != probe.outWidth) throw new IllegalArgumentException("Invalid photo dimensions");
        // A sample size of 4 turns a 512x512 photo into 128x128, and a 64x64 one into 16x16.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 4; options.inScaled = false;
        Bitmap source = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        if (source == null) throw new IllegalArgumentException("Invalid photo");
        try { ByteArrayOutputStream output = new ByteArrayOutputStream(); if (!source.compress(Bitmap.CompressFormat.JPEG, 85, output)) throw new IllegalArgumentException("Invalid photo"); return output.toByteArray(); }
        finally { source.recycle(); }
    }

    static int orientation(byte[] jpeg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // ExifInterface can read from a stream only from Android 7; failures fall through to
            // the manual parser.
            try { return new ExifInterface(new ByteArrayInputStream(jpeg)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
            catch (Exception ignored) {}
        }
        return jpegOrientation(jpeg);
    }

    // Walks the JPEG segments to read the EXIF orientation tag directly.
    static int jpegOrientation(byte[] data) {
        try {
        // Data that does not start with the JPEG start-of-image marker is treated as normal.
        if (data.length < 4 || (data[0] & 255) != 0xFF || (data[1] & 255) != 0xD8) return ExifInterface.ORIENTATION_NORMAL;
        int offset = 2;
        while (offset + 4 <= data.length) {
            if ((data[offset] & 255) != 255) return ExifInterface.ORIENTATION_NORMAL;
            int marker = data[offset + 1] & 255;
            offset += 2;
            // Stops at start-of-scan or end-of-image, since EXIF data comes before the image data.
            if (marker == 0xDA || marker == 0xD9) return ExifInterface.ORIENTATION_NORMAL;
            // TEM and the RST0 to RST7 markers have no length field, so the scan moves straight to
            // the next marker.
            if (marker == 1 || marker >= 0xD0 && marker <= 0xD7) continue;
            // The big-endian length counts its own two bytes, so the segment ends at offset +
            // length.
            int segmentLength = ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
            if (segmentLength < 2 || offset + segmentLength > data.length) return ExifInterface.ORIENTATION_NORMAL;
            int segmentEnd = offset + segmentLength;
            // An APP1 segment that starts with "Exif" and two zero bytes has a TIFF header right
            // after it.
            if (marker == 0xE1 && segmentLength >= 16 && data[offset + 2] == 'E' && data[offset + 3] == 'x' &&
                    data[offset + 4] == 'i' && data[offset + 5] == 'f' && data[offset + 6] == 0 && data[offset + 7] == 0) {
                // "II" means little-endian and "MM" big-endian; anything else is rejected.
                int tiff = offset + 8; boolean little = data[tiff] == 'I' && data[tiff + 1] == 'I';
                if (!little && !(data[tiff] == 'M' && data[tiff + 1] == 'M')) return ExifInterface.ORIENTATION_NORMAL;
                // 42 is the fixed TIFF identifier that follows the byte-order mark.
                if (number(data, tiff + 2, 2, little, segmentEnd) != 42) return ExifInterface.ORIENTATION_NORMAL;
                // The first IFD's offset is relative to the TIFF header and must leave room for
                // the two-byte entry count.
                long relative = number(data, tiff + 4, 4, little, segmentEnd);
                if (relative < 8 || relative > segmentEnd - tiff - 2) return ExifInterface.ORIENTATION_NORMAL;
                int entry = tiff + (int)relative;
                long entries = number(data, entry, 2, little, segmentEnd);
                // Each IFD entry is 12 bytes; at most 512 entries are scanned.
                for (int i = 0; i < entries && i < 512; i++) {
                    int tag = entry + 2 + i * 12;
                    if (tag + 12 > segmentEnd) return ExifInterface.ORIENTATION_NORMAL;
                    // Tag 274 is Orientation, stored as type 3 (SHORT) with a count of 1. Its
                    // value sits in the first two bytes of the value field.
                    if (number(data, tag, 2, little, segmentEnd) == 274 && number(data, tag + 2, 2, little, segmentEnd) == 3 &&
                            number(data, tag + 4, 4, little, segmentEnd) == 1) {
                        int value = (int)number(data, tag + 8, 2, little, segmentEnd);
                        // Values outside the eight defined orientations count as normal.
                        return value >= ExifInterface.ORIENTATION_NORMAL && value <= ExifInterface.ORIENTATION_TRANSVERSE ? value : ExifInterface.ORIENTATION_NORMAL;
                    }
                }
            }
            offset = segmentEnd;
        }
        } catch (Exception ignored) {}
        return ExifInterface.ORIENTATION_NORMAL;
    }

    private static long number(byte[] data, int offset, int bytes, boolean little, int limit) {
        if (offset < 0 || offset + bytes > limit) throw new IllegalArgumentException();
        // Reads an unsigned integer in the given byte order; little-endian 0x2A 0x00 gives 42.
        // Reads past the limit throw, and jpegOrientation()'s catch turns that into normal
        // orientation.
        long value = 0; for (int i = 0; i < bytes; i++) value |= (long)(data[offset + i] & 255) << (little ? 8 * i : 8 * (bytes - 1 - i));
        return value;
    }
}

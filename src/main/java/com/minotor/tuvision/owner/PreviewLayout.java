package com.minotor.tuvision.owner;

final class PreviewLayout {
    /**
     * Side by side only in landscape and at least 600 dp wide. The preview takes half the width,
     * leaving the page at least 320 dp.
     */
    static int sideWidth(int width, int height, float density) {
        if (width <= height || width < 600 * density) return 0;
        return Math.min(width / 2, width - (int) (320 * density));
    }

    /**
     * Stacked: 16:9 of the width, capped so the page keeps at least 320 dp or half the height,
     * whichever leaves the preview more room.
     */
    static int height(int width, int height, float density) {
        int room = Math.max(height / 2, height - (int) (320 * density));
        return Math.max(0, Math.min((int) Math.floor(width * 9d / 16d), room));
    }
}

/*
 * Keeps at most one resumable page and its history bytes in a static field, tied to a profile name
 * and a generation number. remember stores a snapshot only when the page reduces to a resumable
 * content page and the history is 1 byte to 1 MiB. restore returns a copy only for the same
 * profile and generation, and clears the stored snapshot on a mismatch. Nothing is written to
 * disk, so the snapshot ends with the process.
 */
package com.minotor.tuvision.owner;

/** Memory-only snapshot of the latest resumable Disney Plus page and history. */
final class DisneyPlusResume {
    static final int MAX_STATE_BYTES = 1024 * 1024;

    private static Snapshot latest;

    private DisneyPlusResume() {}

    private static boolean validProfile(String profile) {
        // Profile names are 1 to 128 characters of letters, digits, underscore, dot or hyphen.
        return profile != null && profile.matches("[A-Za-z0-9_.-]{1,128}");
    }

    static boolean matches(String memoryProfile, int memoryGeneration,
                           String restoredProfile, int restoredGeneration) {
        return validProfile(memoryProfile)
                && memoryGeneration >= 0
                && memoryProfile.equals(restoredProfile)
                && memoryGeneration == restoredGeneration;
    }

    static synchronized boolean remember(String profile, int generation,
                                         String page, byte[] history) {
        String resumablePage = DisneyPlusPolicy.resumePage(page);
        if (!validProfile(profile) || generation < 0 || resumablePage == null || history == null
                || history.length == 0
                || history.length > MAX_STATE_BYTES) return false;
        // Replaces any earlier snapshot, whatever profile it belonged to.
        latest = new Snapshot(profile, generation, resumablePage, history);
        return true;
    }

    static synchronized Snapshot restore(String profile, int generation) {
        if (latest == null) return null;
        // A mismatch clears the snapshot, so it cannot be restored later under another profile or
        // generation.
        if (!matches(latest.profile, latest.generation, profile, generation)) {
            latest = null;
            return null;
        }
        return new Snapshot(latest.profile, latest.generation, latest.page, latest.history);
    }

    static synchronized void discard(String profile, int generation) {
        // Clears only on an exact profile and generation match, and leaves the snapshot in place
        // otherwise.
        if (latest != null && latest.profile.equals(profile)
                && latest.generation == generation) latest = null;
    }

    static final class Snapshot {
        final String profile;
        final int generation;
        final String page;
        private final byte[] history;

        private Snapshot(String profile, int generation, String page,
                         byte[] history) {
            this.profile = profile;
            this.generation = generation;
            this.page = page;
            // The bytes are copied here and again in history(), so no caller shares the stored
            // array.
            this.history = history.clone();
        }

        byte[] history() {
            return history.clone();
        }
    }
}

/*
 * Keeps one resume snapshot in a static slot: profile id, non-negative generation, a page rebuilt
 * by NetflixPolicy.resumePage and a state blob of 1 to MAX_STATE_BYTES bytes. remember overwrites
 * the slot, restore returns a copy only for a matching id and generation and otherwise empties the
 * slot, and discard clears it on an exact match; all three lock on the class.
 */
package com.minotor.tuvision.owner;

final class NetflixResume {
    static final int MAX_STATE_BYTES = 1024 * 1024;
    private static Snapshot latest;

    private NetflixResume() {}

    private static boolean validProfile(String id) {
        return id != null && id.matches("[A-Za-z0-9_.-]{1,128}");
    }

    static boolean matches(String retainedId, int retainedGeneration,
            String id, int generation) {
        return validProfile(retainedId) && retainedGeneration >= 0
                && retainedId.equals(id) && retainedGeneration == generation;
    }

    static synchronized boolean remember(String id, int generation,
            String page, byte[] state) {
        String safePage = NetflixPolicy.resumePage(page);
        // The stored page is the rebuilt URL, not the caller's string, so a query string never
        // reaches the snapshot.
        if (!validProfile(id) || generation < 0 || safePage == null
                || state == null || state.length == 0
                || state.length > MAX_STATE_BYTES) return false;
        latest = new Snapshot(id, generation, safePage, state);
        return true;
    }

    static synchronized Snapshot restore(String id, int generation) {
        if (latest == null) return null;
        if (!matches(latest.profile, latest.generation, id, generation)) {
            latest = null;
            return null;
        }
        return new Snapshot(latest.profile, latest.generation, latest.page,
                latest.history);
    }

    static synchronized void discard(String id, int generation) {
        // Compares ids directly without the format check, so a null id never matches and leaves
        // the slot intact.
        if (latest != null && latest.profile.equals(id)
                && latest.generation == generation) latest = null;
    }

    static final class Snapshot {
        final String profile;
        final int generation;
        final String page;
        private final byte[] history;

        private Snapshot(String profile, int generation, String page,
                byte[] state) {
            this.profile = profile;
            this.generation = generation;
            this.page = page;
            this.history = state.clone();
        }

        byte[] history() { return history.clone(); }
    }
}

package com.minotor.tuvision.owner;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counters for the YouTube blocking report. Native events are counted directly; the filter's
 * counters arrive as per-page snapshots and are added to the totals when the next page starts.
 */
final class YouTubeDiagnostics {
    /** Counters the filter script's snapshot() returns for the current page. */
    private static final String[] FILTER = {"hiddenElements", "skippedAds"};
    private static final String[] NATIVE = {"pages", "blockedRequests", "blockingChanges",
        "pageErrors", "tlsErrors", "rendererExits"};

    private final Map<String, Long> totals = new HashMap<>();
    private final Map<String, Long> current = new HashMap<>();
    private int revision;

    // Synchronized because blocked requests are counted on the WebView's request thread.
    synchronized void increment(String name, long n) {
        totals.merge(name, n, Long::sum);
    }

    /** A new document: its filter starts from zero, so the last snapshot joins the totals. */
    synchronized void page() {
        for (Map.Entry<String, Long> entry : current.entrySet()) {
            increment(entry.getKey(), entry.getValue());
        }
        current.clear();
        revision++;
        increment("pages", 1);
    }

    synchronized int revision() {
        return revision;
    }

    /** A snapshot taken before the latest page() belongs to an older page and is ignored. */
    synchronized void sample(int revision, JSONObject snapshot) {
        if (revision != this.revision) return;
        for (String name : FILTER) current.put(name, Math.max(0, snapshot.optLong(name)));
    }

    synchronized JSONObject report(boolean blocking, String app, String platform, int sdk,
                                   String webView) throws JSONException {
        JSONObject counters = new JSONObject();
        for (String name : NATIVE) counters.put(name, totals.getOrDefault(name, 0L));
        for (String name : FILTER) {
            counters.put(name, totals.getOrDefault(name, 0L) + current.getOrDefault(name, 0L));
        }
        return new JSONObject().put("blocking", blocking).put("app", app)
            .put("platform", platform).put("sdk", sdk).put("webView", webView)
            .put("counters", counters);
    }
}

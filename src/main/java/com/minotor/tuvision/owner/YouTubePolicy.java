package com.minotor.tuvision.owner;

import java.net.URI;
import java.util.Locale;

/** URL checks for the YouTube browser: allowed pages and blocked ad and tracking requests. */
final class YouTubePolicy {
    private static final String[] AD_HOSTS = {"doubleclick.net", "googlesyndication.com",
        "googleadservices.com", "googletagservices.com", "google-analytics.com",
        "adservice.google.com"};
    private static final String[] AD_PATHS = {"/api/stats/ads", "/pagead/", "/ptracking",
        "/get_midroll_info"};

    private YouTubePolicy() {}

    /** Accepts only https URLs on the default port or 443 with no user info; else null. */
    private static URI secure(String url) {
        if (url == null || url.length() > 16384) return null;
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** True for the domain itself or one of its subdomains, never for "notdomain". */
    private static boolean under(URI uri, String domain) {
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    static boolean youtube(String url) {
        URI uri = secure(url);
        return uri != null && under(uri, "youtube.com");
    }

    static boolean page(String url) {
        URI uri = secure(url);
        return uri != null && (under(uri, "youtube.com")
            || uri.getHost().equalsIgnoreCase("accounts.google.com"));
    }

    static boolean blocked(String url, boolean blocking) {
        URI uri = blocking ? secure(url) : null;
        if (uri == null) return false;
        for (String domain : AD_HOSTS) if (under(uri, domain)) return true;
        String path = uri.getRawPath();
        if (!under(uri, "youtube.com") || path == null) return false;
        for (String prefix : AD_PATHS) if (path.startsWith(prefix)) return true;
        return false;
    }
}

/*
 * Checks URLs against one service domain and rewrites a browser user-agent string. page,
 * resumePage and mediaOrigin all start from secure, which demands an https URL of at most 16384
 * characters, a host, no user info, no port but 443, and a host equal to the domain or a subdomain
 * of it. resumePage then narrows to the bare or www host and a fixed path set, and mediaOrigin to
 * a bare origin on the page's own host.
 */
package com.minotor.tuvision.owner;

import java.net.URI;
import java.util.Locale;

final class NetflixPolicy {
    private NetflixPolicy() {}

    private static URI secure(String rawUrl) {
        if (rawUrl == null || rawUrl.length() > 16384) return null;
        try {
            URI uri = new URI(rawUrl);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return null;
            host = host.toLowerCase(Locale.ROOT);
            // The dot in the suffix test means a host that only ends in the same letters, without
            // a dot before them, fails.
            return host.equals("netflix.com") || host.endsWith(".netflix.com") ? uri : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean page(String rawUrl) { return secure(rawUrl) != null; }

    static String resumePage(String rawUrl) {
        URI uri = secure(rawUrl);
        if (uri == null) return null;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath();
        if (!host.equals("www.netflix.com") && !host.equals("netflix.com") || path == null) {
            return null;
        }
        // Locale prefixes must be lowercase, e.g. /en-us/watch/81234 and /browse/my-list/ pass,
        // while /EN/browse, /watch/abc and /browse/kids fail.
        if (!path.matches("/(?:[a-z]{2}(?:-[a-z]{2})?/)?"
                + "(?:browse(?:/(?:genre/[0-9]{1,20}|my-list|originals"
                + "|recently-added|popular))?|watch/[0-9]{1,20}"
                + "|title/[0-9]{1,20}|search)/?")) return null;
        // Rebuilt from the lowercased host and raw path only, so any query, fragment or explicit
        // :443 is dropped.
        return "https://" + host + path;
    }

    static String desktopAgent(String original) {
        if (original == null) return "";
        if (original.length() > 2048) return original;
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("(?:^| )Chrome/([0-9]+(?:\\.[0-9]+){0,3})(?: |$)")
                .matcher(original);
        if (!matcher.find()) return original;
        // Everything but the captured version is replaced, e.g. a mobile agent carrying
        // Chrome/120.0.6099.230 becomes this fixed desktop string with that version.
        return "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 "
                + "(KHTML, like Gecko) Chrome/" + matcher.group(1)
                + " Safari/537.36";
    }

    static boolean mediaOrigin(String originUrl, String pageUrl) {
        URI origin = secure(originUrl);
        URI page = secure(pageUrl);
        if (origin == null || page == null || origin.getRawQuery() != null
                || origin.getRawFragment() != null) {
            return false;
        }
        String path = origin.getRawPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) return false;
        String host = origin.getHost().toLowerCase(Locale.ROOT);
        return (host.equals("www.netflix.com") || host.equals("netflix.com"))
                && host.equals(page.getHost().toLowerCase(Locale.ROOT));
    }
}

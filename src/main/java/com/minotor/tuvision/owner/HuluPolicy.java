/*
 * Checks URLs for the streaming service using its own host set. secure parses a URL and accepts it
 * only if it is https on the default port or 443, has no user info, is up to 16384 characters, and
 * is on a fixed list of service, help and sign-in hosts. page tests only that. resumePage narrows
 * to the two main hosts and a fixed set of content paths, and media and location origins share one
 * rule in contentOrigin.
 */
package com.minotor.tuvision.owner;

import java.net.URI;
import java.util.Locale;

/** URL checks for Hulu pages and media/location origins. */
final class HuluPolicy {
    private HuluPolicy() {}

    private static URI secure(String url) {
        if (url == null || url.length() > 16384) return null;
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // Help and sign-in hosts count as pages, but never as resumable pages or content
            // origins.
            if (!host.equals("hulu.com") && !host.equals("www.hulu.com")
                    && !host.equals("auth.hulu.com") && !host.equals("help.hulu.com")
                    && !host.equals("my.disney.com") && !host.equals("login.disney.com")) {
                return null;
            }
            return uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean page(String url) {
        return secure(url) != null;
    }

    /**
     * Returns the https Hulu content page to resume, or null for any other page.
     */
    static String resumePage(String url) {
        URI uri = secure(url);
        if (uri == null) return null;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath();
        if ((!host.equals("www.hulu.com") && !host.equals("hulu.com")) || path == null) {
            return null;
        }
        // Accepts the root, a hub slug, a watch id in 8-4-4-4-12 hex form, a movie or series slug
        // up to 220 characters, or search, each with an optional trailing slash. For example
        // /watch/0123abcd-0000-0000-0000-00000000abcd/ passes while /watch/123 does not.
        if (!path.matches("/|/(?:hub/[a-z0-9-]{1,80}|"
                + "watch/[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}|"
                + "(?:movie|series)/[A-Za-z0-9-]{1,220}|search)/?")) {
            return null;
        }
        // The rebuilt URL keeps only the lowercased host and raw path, dropping any port, query
        // and fragment.
        return "https://" + host + path;
    }

    static String desktopAgent(String current) {
        return NetflixPolicy.desktopAgent(current);
    }

    /**
     * Media and location share contentOrigin, so a change there changes both checks.
     */
    static boolean mediaOrigin(String originUrl, String pageUrl) {
        return contentOrigin(originUrl, pageUrl);
    }

    static boolean locationOrigin(String originUrl, String pageUrl) {
        return contentOrigin(originUrl, pageUrl);
    }

    /**
     * Requires a bare origin with no path beyond /, no query and no fragment, on one of the two
     * main hosts and equal to the page's host. The bare and www forms do not match each other.
     */
    private static boolean contentOrigin(String originUrl, String pageUrl) {
        URI origin = secure(originUrl);
        URI page = secure(pageUrl);
        if (origin == null || page == null || origin.getRawQuery() != null
                || origin.getRawFragment() != null) return false;
        String path = origin.getRawPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) return false;
        String host = origin.getHost().toLowerCase(Locale.ROOT);
        return (host.equals("www.hulu.com") || host.equals("hulu.com"))
                && host.equals(page.getHost().toLowerCase(Locale.ROOT));
    }
}

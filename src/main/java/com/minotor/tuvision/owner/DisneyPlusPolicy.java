/*
 * Checks URLs against a fixed set of the streaming service's https hosts. From them it derives a
 * resumable page and decides whether a media origin belongs to the current page. Every check
 * starts in secure, which returns null for a null or unparsable URL, one longer than 16384
 * characters, or one that is not https. It also returns null for a port other than the default or
 * 443, any user info, or a host off the list.
 */
package com.minotor.tuvision.owner;

import java.net.URI;
import java.util.Locale;

final class DisneyPlusPolicy {
    private DisneyPlusPolicy() {}

    private static URI secure(String url) {
        if (url == null || url.length() > 16384) return null;
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) return null;
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // Sign-in hosts pass here, so page accepts them, while resumePage and mediaOrigin
            // narrow the set to the two main hosts.
            if (!host.equals("disneyplus.com") && !host.equals("www.disneyplus.com")
                    && !host.equals("my.disney.com") && !host.equals("login.disney.com")) {
                return null;
            }
            return uri;
        } catch (Exception exception) {
            return null;
        }
    }

    static boolean page(String url) {
        return secure(url) != null;
    }

    /**
     * Returns the https Disney Plus content page to resume, or null for any other page.
     */
    static String resumePage(String url) {
        URI uri = secure(url);
        if (uri == null) return null;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getRawPath();
        if ((!host.equals("www.disneyplus.com") && !host.equals("disneyplus.com")) || path == null) {
            return null;
        }
        // Accepts the root, or an optional locale prefix such as /es-mx/ followed by home, browse,
        // search, a single id under play, watch, video, entity or browse, or a two-part movies or
        // series path. One trailing slash is allowed.
        if (!path.matches("/|/(?:[a-z]{2}(?:-[a-z]{2})?/)?(?:home|browse|search|"
                + "(?:play|watch|video|entity|browse)/(?:entity-)?[A-Za-z0-9-]{1,100}|"
                + "(?:movies|series)/[A-Za-z0-9-]{1,120}/[A-Za-z0-9-]{1,100})/?")) {
            return null;
        }
        // The rebuilt URL drops any port, query and fragment, keeping only the lowercased host and
        // raw path.
        return "https://" + host + path;
    }

    static String desktopAgent(String current) {
        return NetflixPolicy.desktopAgent(current);
    }

    /**
     * Port 443 is accepted in both URLs, but the origin must be bare, with no path beyond /, no
     * query and no fragment. Its host must equal the page's host, so the bare and www forms never
     * match each other.
     */
    static boolean mediaOrigin(String originUrl, String pageUrl) {
        URI origin = secure(originUrl);
        URI page = secure(pageUrl);
        if (origin == null || page == null || origin.getRawQuery() != null
                || origin.getRawFragment() != null) return false;
        String path = origin.getRawPath();
        if (path != null && !path.isEmpty() && !path.equals("/")) return false;
        String host = origin.getHost().toLowerCase(Locale.ROOT);
        return (host.equals("www.disneyplus.com") || host.equals("disneyplus.com"))
                && host.equals(page.getHost().toLowerCase(Locale.ROOT));
    }
}

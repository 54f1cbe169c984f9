/*
 * Allow-list for owner API calls: a method and path pair passes only for the exact collection
 * paths, one account or channel item, or an account's favorites, and account names must decode to
 * 3 to 64 characters.
 */
package com.minotor.tuvision.owner;

final class OwnerRoutes {
    // Only these bounded owner API paths, each with its own set of methods,
    // are allowed.
    static boolean allows(String method, String path) {
        if (method == null || path == null) return false;
        boolean mutating = method.equals("PATCH") || method.equals("POST");
        if (path.equals("/releases")) {
            return method.equals("GET") || method.equals("POST") || method.equals("DELETE");
        }
        if (path.equals("/accounts")) {
            return method.equals("GET") || method.equals("POST");
        }
        if (path.equals("/channels")) return method.equals("GET");
        if (path.endsWith("/favorites")
                && accountPath(path.substring(0, path.length() - "/favorites".length()))) {
            return method.equals("GET") || method.equals("POST");
        }
        // PATCH, POST and DELETE on one account; favorites paths were already decided above.
        if ((mutating || method.equals("DELETE")) && accountPath(path)) return true;
        return mutating && path.matches("/channels/[A-Za-z0-9_.-]{1,128}");
    }

    private static boolean accountPath(String path) {
        if (!path.startsWith("/accounts/")) return false;
        String encodedName = path.substring("/accounts/".length());
        if (!encodedName.matches("(?:[A-Za-z0-9_.@-]|%20|%40){1,256}")) return false;
        // Example: /accounts/%20ab%20 decodes to " ab ", trims to "ab" and fails the 3-character
        // minimum.
        String name = encodedName.replace("%20", " ").replace("%40", "@")
                .replaceAll(" +", " ").trim();
        return name.length() >= 3 && name.length() <= 64;
    }
}

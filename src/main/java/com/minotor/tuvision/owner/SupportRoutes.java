package com.minotor.tuvision.owner;

final class SupportRoutes {
    /**
     * Maps the page's support paths to the server's; ticket ids are 32 lowercase hex characters.
     * Anything else gives null.
     */
    static String route(String method, String path) {
        if (method == null || path == null) return null;
        boolean ok = path.equals("/support/tickets") ? method.equals("GET") || method.equals("POST")
                : path.matches("/support/tickets/[a-f0-9]{32}") ? method.equals("GET") || method.equals("DELETE")
                : path.matches("/support/tickets/[a-f0-9]{32}/messages") ? method.equals("POST")
                : path.equals("/support/notifications") ? method.equals("GET")
                : path.equals("/support/notifications/clear") && method.equals("POST");
        return ok ? "/api" + path : null;
    }
}

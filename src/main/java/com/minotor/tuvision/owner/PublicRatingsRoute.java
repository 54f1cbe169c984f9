/*
 * Allows only GET on /ratings-summary, optionally with a limit of 1 to 20 and a cursor.
 */
package com.minotor.tuvision.owner;

final class PublicRatingsRoute {
    static boolean allows(String method, String path) {
        return "GET".equals(method) && path != null && path.matches(
            "/ratings-summary(?:\\?limit=(?:[1-9]|1[0-9]|20)(?:&cursor=r1\\.[a-f0-9]{64}\\.[1-9][0-9]{0,2})?)?"
        );
    }
}

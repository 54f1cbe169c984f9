/*
 * Maps a service id to the app packages to look for, the package to open in a store, and a store
 * deep link or web page, choosing between the `amazonDevice` variant and the default. Unknown ids
 * yield an empty array or "".
 */
package com.minotor.tuvision.owner;

final class ServiceAppPolicy {
    private ServiceAppPolicy() {}

    /**
     * On `amazonDevice`, two of the ids list a device-specific package first, then the common one.
     */
    static String[] packages(String serviceId, boolean amazonDevice) {
        if ("Netflix".equals(serviceId)) {
            return amazonDevice
                ? new String[] {"com.netflix.ninja", "com.netflix.mediaclient"}
                : new String[] {"com.netflix.mediaclient"};
        }
        if ("Hulu".equals(serviceId)) {
            return amazonDevice
                ? new String[] {"com.hulu.livingroomplus", "com.hulu.plus"}
                : new String[] {"com.hulu.plus"};
        }
        if ("DisneyPlus".equals(serviceId)) {
            return new String[] {"com.disney.disneyplus"};
        }
        return new String[0];
    }

    /**
     * For one id the store package stays the common one even on `amazonDevice`, though `packages`
     * lists a second one there.
     */
    static String storePackage(String serviceId, boolean amazonDevice) {
        if ("Netflix".equals(serviceId)) {
            return amazonDevice ? "com.netflix.ninja" : "com.netflix.mediaclient";
        }
        if ("Hulu".equals(serviceId)) return "com.hulu.plus";
        if ("DisneyPlus".equals(serviceId)) return "com.disney.disneyplus";
        return "";
    }

    /**
     * That same id on `amazonDevice` links by search term (s=) instead of package (p=); otherwise
     * it is an amzn: link on the device flag and a market: link without it.
     */
    static String storeUri(String serviceId, boolean amazonDevice) {
        String packageName = storePackage(serviceId, amazonDevice);
        if (packageName.isEmpty()) return "";
        if (amazonDevice && "Hulu".equals(serviceId)) return "amzn://apps/android?s=Hulu";
        return amazonDevice
            ? "amzn://apps/android?p=" + packageName
            : "market://details?id=" + packageName;
    }

    /**
     * Mirrors `storeUri` with https web pages, including the same search-term case.
     */
    static String storeWebsite(String serviceId, boolean amazonDevice) {
        String packageName = storePackage(serviceId, amazonDevice);
        if (packageName.isEmpty()) return "";
        if (amazonDevice && "Hulu".equals(serviceId)) {
            return "https://www.amazon.com/gp/mas/dl/android?s=Hulu";
        }
        return amazonDevice
            ? "https://www.amazon.com/gp/mas/dl/android?p=" + packageName
            : "https://play.google.com/store/apps/details?id=" + packageName;
    }
}

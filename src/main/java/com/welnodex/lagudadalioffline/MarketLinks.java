/*
 * Reads the target store name lazily from a string resource, turns Play-style "details?id=" links
 * into another store's link, and starts a VIEW intent with a fallback.
 */
package com.welnodex.lagudadalioffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for the store the app ships for, set by R.string.market_store: Google Play, Amazon,
 * or another store given by its app link.
 */
final class MarketLinks {

    private static final String GOOGLE_PLAY = "google_play";
    private static final String AMAZON = "amazon";

    // Read from the resource on first use.
    static String store;

    private MarketLinks() {
    }

    private static String store() {
        if (store == null) {
            store = AndromoApplication.getAppContext().getString(R.string.market_store);
        }
        return store;
    }

    static boolean isAmazon() {
        return AMAZON.equals(store());
    }

    static boolean isAlternateStore() {
        // Any store value other than the two names, such as a link pattern, counts as alternate.
        return !GOOGLE_PLAY.equals(store()) && !AMAZON.equals(store());
    }

    /**
     * Amazon's path for a Play "details?id=<package>" link, or "" for a link that has no app page
     * there.
     */
    static String amazonPath(String link) {
        String packageName = packageName(link);
        // Example: "details?id=com.example.app" gives "android?p=com.example.app".
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /**
     * The other store's app link, its setting with the package of a Play "details?id=" link filled
     * in for %1$s, or "" for a link that has no app page there.
     */
    static String resolveLink(Context context, String link) {
        String packageName = packageName(link);
        // The store value itself is the format pattern, so it must hold %1$s for the package to
        // appear.
        return packageName.length() > 0 ? String.format(store(), packageName) : "";
    }

    private static String packageName(String link) {
        // Uri.parse takes the relative link as it is, so getQueryParameter finds id; an empty or
        // missing id, or any other link, gives "".
        String packageName = link.startsWith("details?") ? Uri.parse(link).getQueryParameter("id") : null;
        return packageName != null ? packageName : "";
    }

    /**
     * Opens link, or fallbackLink where no app takes link (a store app that isn't installed).
     */
    static void open(Context context, String link, String fallbackLink) {
        try {
            context.startActivity(view(link));
        } catch (ActivityNotFoundException e) {
            // If no app takes the fallback either, this second ActivityNotFoundException reaches
            // the caller.
            context.startActivity(view(fallbackLink));
        }
    }

    private static Intent view(String link) {
        // The context may be the application, which can only start an activity in a new task.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

}

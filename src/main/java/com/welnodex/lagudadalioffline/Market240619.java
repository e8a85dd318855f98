/*
 * Opens a store link taken from a string resource in whichever store the build targets: Amazon, an
 * alternate store, or Google Play otherwise. Each store is opened with an app URI and a web
 * fallback.
 */
package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.widget.Toast;

public class Market240619 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market240619_sublink);

        if (MarketLinks.isAmazon()) {
            String sku = MarketLinks.amazonPath(link);
            // An empty SKU leaves nothing to open, so a toast is shown instead.
            if (sku.length() > 0) {
                MarketLinks.open(context, "amzn://apps/" + sku, "http://www.amazon.com/gp/mas/dl/" + sku);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinks.isAlternateStore()) {
            String storeLink = MarketLinks.resolveLink(context, link);
            // A null or empty resolved link does nothing, and unlike the Amazon branch it shows no
            // toast.
            if (storeLink != null && !storeLink.equals("")) {
                MarketLinks.open(context, storeLink, storeLink);
            }
        } else { // GooglePlay
            MarketLinks.open(context, "market://" + link,
                    (link.startsWith("details?") || link.startsWith("developer?")) ? "http://play.google.com/store/apps/" + link
                    : (link.startsWith("dev?") ? "https://play.google.com/store/apps/" + link
                    : "http://play.google.com/store/" + link));
        }
    }
}

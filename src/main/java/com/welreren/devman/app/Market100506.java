package com.welreren.devman.app;

import android.content.Context;
import android.widget.Toast;

public class Market100506 {

    public void runIntent(Context ctx) {

        String sublink = ctx.getApplicationContext().getResources().getString(R.string.Market100506_sublink);
        String link = null;
        String amazonId = null;

        if (MarketLauncher.isAmazonStore()) {
            amazonId = MarketLauncher.getAmazonAppId(sublink);
            // An empty Amazon id shows a toast and stops; no other store is tried.
            if (amazonId.length() > 0) {
                MarketLauncher.openLink(ctx, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (MarketLauncher.isMarketInstalled()) {
            String appLink = MarketLauncher.getMarketId(ctx, sublink);
            if (appLink == null || appLink.equals("")) {
                // A null or empty market link returns silently, with no toast.
                return;
            } else {
                MarketLauncher.openLink(ctx, appLink, appLink);
            }
        } else {
            if (!sublink.startsWith("details?") && !sublink.startsWith("developer?")) {
                link = "http://play.google.com/store/" + sublink;
            } else {
                link = "http://play.google.com/store/apps/" + sublink;
            }

            sublink = "market://" + sublink;
            MarketLauncher.openLink(ctx, sublink, link);
        }
    }
}

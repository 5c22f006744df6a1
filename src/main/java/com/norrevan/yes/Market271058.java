package com.norrevan.yes;

import android.content.Context;
import android.widget.Toast;

public class Market271058 {
    public void runIntent(Context context) {
        // sublink has the form of "details?id=<package name>"
        String sublink = context.getApplicationContext().getResources()
                .getString(R.string.Market271058_sublink);
        if (MarketLinks.isAmazonDevice()) {
            // for Amazon Device
            String item = MarketLinks.toAmazonItem(sublink);
            // An empty item means no Amazon item came from the sublink, so the user gets a toast
            // instead.
            if (item.length() > 0) {
                String amazonLink = "amzn://apps/" + item;
                String amazonWebLink = "http://www.amazon.com/gp/mas/dl/" + item;
                MarketLinks.openMarketLink(context, amazonLink, amazonWebLink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
                    .show();
            }
        }
        // alternative store: the same link is used for market and web
        else if(MarketLinks.isAlternativeStore()){
            String item = MarketLinks.getAlternativeStoreLink(context, sublink);
            // A null or empty link opens nothing and shows no message.
            if (item != null && !item.equals("")) {
                MarketLinks.openMarketLink(context, item, item);
            }
        } else {
        String marketLink = "market://" + sublink;
        String webLink = "http://play.google.com/store/";
        if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
            webLink += "apps/";
        }
        else if (sublink.startsWith("dev?")) {
            webLink = "https://play.google.com/store/apps/";
        }
        webLink += sublink;
        MarketLinks.openMarketLink(context, marketLink, webLink);
    }}
}

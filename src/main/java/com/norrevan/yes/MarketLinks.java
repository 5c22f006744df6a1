package com.norrevan.yes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links for Market271058: which store the device or build uses, and opening a link.
 */
public final class MarketLinks {
    private MarketLinks() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * "details?id=com.example.app" gives "android?p=com.example.app"; any other sublink gives "".
     */
    public static String toAmazonItem(String sublink) {
        Uri uri = Uri.parse(sublink);
        String pkg = "details".equals(uri.getPath()) ? uri.getQueryParameter("id") : null;
        return (pkg != null && pkg.length() > 0) ? "android?p=" + pkg : "";
    }

    /**
     * True only in builds published in a store other than Google Play and Amazon's; the link then
     * comes from R.string.alternative_store_link.
     */
    public static boolean isAlternativeStore() {
        return false;
    }

    /**
     * @return R.string.alternative_store_link followed by the sublink, "" when that base is empty
     */
    public static String getAlternativeStoreLink(Context ctx, String sublink) {
        String base = ctx.getString(R.string.alternative_store_link);
        return base.length() > 0 ? base + sublink : "";
    }

    /**
     * Views the market link, or the web link when no app takes the market link.
     */
    public static void openMarketLink(Context ctx, String marketLink, String webLink) {
        if (!view(ctx, marketLink) && !view(ctx, webLink)) {
            Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context ctx, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

/*
 * Opens market: intents, either a store's details page for a package or an intent the caller
 * built, optionally pinned to one store app.
 */
package com.valtebex.ibxmodule.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class MarketUtils {
    private static final MarketUtils TOOLS = new MarketUtils();

    public static MarketUtils getTools() {
        return TOOLS;
    }

    /**
     * The market page of appPackage, in the market app marketPackage when one is named.
     */
    public void startMarket(Context context, String appPackage, String marketPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage));
        startInMarket(context, intent, marketPackage);
    }

    static void startInMarket(Context context, Intent intent, String marketPackage) {
        // With an empty or null marketPackage, the system picks the handler. A named store that is
        // not installed makes startActivity throw ActivityNotFoundException.
        if (!TextUtils.isEmpty(marketPackage)) {
            intent.setPackage(marketPackage);
        }
        // Lets callers pass a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

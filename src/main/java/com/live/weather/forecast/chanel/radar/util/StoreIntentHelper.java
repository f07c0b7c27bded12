/*
 * Opens store pages and the share sheet through ACTION_VIEW and ACTION_SEND intents. Each store
 * method tries the market URI scheme first and falls back to the web page only when no app handles
 * that scheme; a second failure is ignored. shareApp asks createShareIntent for one share intent
 * per app keyword and offers the results in a single chooser.
 */
package com.live.weather.forecast.chanel.radar.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StoreIntentHelper {

    /**
     * To open the market page of this app
     * @param context
     */
    public static void openInMarket(Context context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context such as the
        // application context.
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            goToMarket.setData(Uri.parse("market://details?id="+ "com.live.weather.forecast.chanel.radar"));
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id="+ "com.live.weather.forecast.chanel.radar"));
                context.startActivity(goToMarket);
            } catch (Exception ee) {

            }
        }
    }

    /**
     * To open the developer page in the market
     * @param context
     */
    public static void openDeveloperPage(Context context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            goToMarket.setData(Uri.parse("market://developer?id=Example+Apps"));
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                goToMarket.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps"));
                context.startActivity(goToMarket);
            } catch (Exception ee) {

            }
        }
    }

    /**
     * To open market page of pro app
     * @param context
     */
    public static void openProVersion(Context context) {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            goToMarket.setData(Uri.parse("market://details?id="+ "com.live.weather.forecast.chanel.radar.pro"));
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id="+ "com.live.weather.forecast.chanel.radar.pro"));
                context.startActivity(goToMarket);
            } catch (Exception ee) {

            }
        }
    }

    public static void shareApp(Context mContext) {
        if(mContext == null){
            return;
        }
        // Keyword order decides which target becomes the chooser's main intent: the first keyword
        // that finds an app.
        List<Intent> targets = new ArrayList<>();
        List<String> filters = new ArrayList<>();
        filters.add("facebook");
        filters.add("twitter");
        filters.add("plus");
        filters.add("line");
        filters.add("zalo");
        filters.add("gmail");
        Intent intent;
        for(String keyword: filters){
            intent = createShareIntent(mContext, keyword);
            if(intent != null) {
                targets.add(intent);
            }
        }

        if(!targets.isEmpty()){
            try {
                // The first target becomes the chooser's base intent and the rest are added as
                // initial options. With three matches, for example, one is the base and two are
                // extra options. When no keyword matches any app, nothing is shown.
                Intent chooser = Intent.createChooser(targets.remove(0), "Share app");
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[targets.size()]));
                mContext.startActivity(chooser);
            } catch (Exception e) {
            }
        }
    }

    private static Intent createShareIntent(Context context, String keyword) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The "gmail" keyword searches apps that accept any MIME type; the others search only apps
        // that accept plain text.
        if(keyword.equals("gmail")){
            shareIntent.setType("*/*");
        }else{
            shareIntent.setType("text/plain");
        }
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        boolean isFound = false;
        if (!resolveInfos.isEmpty()) {
            for (ResolveInfo info : resolveInfos) {
                // Matching is a lower-case substring test on the package or activity name. The
                // first resolved activity whose name contains the keyword anywhere is chosen, and
                // the intent is pinned to its package.
                if (info.activityInfo.packageName.toLowerCase().contains(keyword) ||
                        info.activityInfo.name.toLowerCase().contains(keyword)) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    shareIntent.putExtra(Intent.EXTRA_TEXT,
                            "http://play.google.com/store/apps/details?id=" + "com.live.weather.forecast.chanel.radar");
                    shareIntent.setPackage(info.activityInfo.packageName);
                    isFound = true;
                    break;
                }
            }
            // Null means no installed app matched, and shareApp then skips this keyword.
            if(!isFound){
                return null;
            }
        }else{
            return null;
        }
        return shareIntent;
    }
}

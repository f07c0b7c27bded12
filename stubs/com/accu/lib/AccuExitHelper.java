// Stand-in for com.accu.lib.AccuExitHelper, an outside exit-ad and feedback helper that no
// registry serves. The exit ad is a service of its own: this stand-in shows no ad.
package com.accu.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AccuExitHelper {

    private static boolean exitReady = false;

    /**
     * True once a shown exit ad has finished and the caller may close.
     */
    public static boolean isExitReady() {
        return exitReady;
    }

    public static void setExitReady(boolean ready) {
        exitReady = ready;
    }

    /**
     * Would show the exit ad with the given id; no ad is shown, so it answers false and the caller
     * exits its own way.
     */
    public static boolean showExitAd(Activity activity, int type, String adId, String appInfo) {
        return false;
    }

    /**
     * Opens a mail app with the address, subject and body filled in. Without a mail app nothing
     * opens.
     */
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}

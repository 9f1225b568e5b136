/*
 * A stand-in for com.kobakei.ratethisapp.RateThisApp (the RateThisApp library, which no registry
 * here serves), not the real library: only the one member the app calls.
 */
package com.kobakei.ratethisapp;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {

    /**
     * Counts each call in the preferences "rate_this_app". From the fifth call on, until the user
     * answers, shows a dialog in the given theme asking to rate the app.
     */
    public static void showRateDialogIfNeeded(final Context context, int themeId) {
        final SharedPreferences prefs = context.getSharedPreferences("rate_this_app", Context.MODE_PRIVATE);
        int launchTimes = prefs.getInt("launch_times", 0) + 1;
        prefs.edit().putInt("launch_times", launchTimes).apply();
        if (launchTimes < 5 || prefs.getBoolean("answered", false)) {
            return;
        }
        new AlertDialog.Builder(context, themeId)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you take a moment to rate it?")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("answered", true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("answered", true).apply();
                    }
                })
                .show();
    }
}

/*
 * Sends debug text to Android's debug log, with one tag for service events and another for player
 * events.
 */
package fi.fenrotec.mobile.android.tempo.service;

import android.util.Log;

public class DebugLog {
    public static void log(String txt) {
        Log.d("hxnx", txt);
    }

    public static void logPlayer(String event) {
        Log.d("exop", event);
    }
}

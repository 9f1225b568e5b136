/*
 * Holds an HTTP request's outcome in public fields, with empty callback methods that do nothing
 * unless a subclass overrides them.
 */
package fi.fenrotec.mobile.android.tempo.util;

import org.json.JSONObject;

public class HttpResulter {

    public String result = null;
    public int statusCode = -1;
    public void resultLoaded(int responseCode) {
    }

    public void resultCodeError(int code) {

    }

    public void networkError(String errorMessage) {

    }
    public void resultCode200() {

    }


    public JSONObject json = null;

}

/*
 * Broadcast receiver that, on every broadcast it gets, checks the active network and reports
 * online or offline to the listener given at construction.
 */
package fi.fenrotec.mobile.android.tempo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.fenrotec.mobile.android.tempo.listener.NetworkChangedListener;
import fi.fenrotec.mobile.android.tempo.util.Log;

public class NetworkChangedReceiver extends BroadcastReceiver{

	  public static final String TAG = "NetworkChangedReceiver";
	  private NetworkChangedListener networkListener;
	  
	  public NetworkChangedReceiver (NetworkChangedListener networkListener) 
	  {
	    this.networkListener = networkListener;
	  }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	// The boolean result is dropped; the listener call made inside isOnline is what
	    	// carries the state.
	    	isOnline(context);
	        Log.d(TAG, "network state changed");
	    }

	    /**
	     * Reports through the listener as well as returning, so any direct call also fires
	     * stateChanged. A null active network counts as offline, the same as one that is not
	     * connected.
	     */
	    public boolean isOnline(Context context) {
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnected()) {
	        	Log.d(TAG, "isOnline");
	        	networkListener.stateChanged(true);
	            return true;
	        }
	        Log.d(TAG, "not online");
	        networkListener.stateChanged(false);
            return false;
	    }
}

/*
 * Callback that receives a connectivity flag, true when an active network is connected.
 */
package fi.fenrotec.mobile.android.tempo.listener;

public interface NetworkChangedListener {
	public void stateChanged(boolean online);
}

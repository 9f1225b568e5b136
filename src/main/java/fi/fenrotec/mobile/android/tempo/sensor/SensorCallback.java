/*
 * Declares a no-argument notification, eventNow, for implementers.
 */
package fi.fenrotec.mobile.android.tempo.sensor;

public interface SensorCallback {

	public void eventNow();
	
}

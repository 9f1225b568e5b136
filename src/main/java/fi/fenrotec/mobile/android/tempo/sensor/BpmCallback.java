/*
 * Gets a beats-per-minute value and extra text; SensorBridge calls it on a worker thread.
 */
package fi.fenrotec.mobile.android.tempo.sensor;

public interface BpmCallback {
	public void newBpm(int bpm, String extra);
}

/*
 * Holds a BPM value, which is -1 until set, and extra text.
 */
package fi.fenrotec.mobile.android.tempo.sensor;

public class BpmResults {
	public int BPM = -1;
	public String extra = "";
}

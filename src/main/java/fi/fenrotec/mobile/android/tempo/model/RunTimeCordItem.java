package fi.fenrotec.mobile.android.tempo.model;

/**
 * Timestamped location point of a run.
 */
public class RunTimeCordItem {
	public long time;
	public double lat;
	public double lon;
	
	/**
	 * Constructor
	 * @param lat latitude
	 * @param lon longitude
	 * @param time timestamp
	 */
	public RunTimeCordItem(double lat, double lon, long time) {
		// Parameters come in the order lat, lon, time, which differs from the field order.
		this.time = time;
		this.lat = lat;
		this.lon = lon;
	}
}

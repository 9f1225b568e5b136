/*
 * One motion sample. Instances sort by timestamp, so Arrays.sort in BpmFinder puts them in time
 * order.
 */
package fi.fenrotec.mobile.android.tempo.sensor;

class SensorEvent implements Comparable {
	float x;
	float y;
	float z;
	float timestamp;
	public float sum;
	public double angle2;
	@Override
	public int compareTo(Object o) {
		SensorEvent other = (SensorEvent) o;
		if (this.timestamp == other.timestamp) {
			return 0;
		}

		if (this.timestamp < other.timestamp) {
			return -1;
		}

		return 1;

	}
}

package fi.fenrotec.mobile.android.tempo.sensor;

import fi.fenrotec.mobile.android.tempo.util.Log;

import java.util.Arrays;
import java.util.Vector;

class BpmFinder {

	/**
	 * data is packed as groups of four floats: x, y, z, timestamp. Leftover floats are ignored, so
	 * 10 floats give 2 events.
	 */
	public static BpmResults findBpmFromSamples(float[] data,
			int interpolationSteps, float mLowPeakDetection,
			int noOfSamples, int mSmoothAmount) {
		SensorEvent[] array = new SensorEvent[data.length / 4];
		
		for (int i = 0; i < array.length; i++) {
			float x = data[i * 4];
			float y = data[i * 4 + 1];
			float z = data[i * 4 + 2];
			float time = data[i * 4 + 3];
			SensorEvent item = new SensorEvent();

			item.x = x;
			item.y = y;
			item.z = z;
			// Together with the next line, sum becomes the squared magnitude, so (3, 4, 0) gives
			// 25.
			item.sum = (float) Math.sqrt(x * x + y * y + z * z);
			item.sum *= item.sum;

			item.timestamp = time;
			array[i] = item;
		}
		// Events must be in time order before interpolation, because it blends each event with the
		// next one.
		array = arrangeEvents(array);
		array = interpolarate(array, interpolationSteps);
		// Smoothing runs after interpolation, so the window of 200 counts interpolated slots, not
		// raw events.
		array = smooth(array, mSmoothAmount);

		// The mean of all processed samples is the baseline. Subtracting it centres the signal so
		// findZeroPoints can find upward crossings.
		float avr = 0;
		float sum = 0;
		for (int i = 0; i < array.length; i++) {
			avr += array[i].sum;
			sum += 1;
		}
		avr /= sum;

		Log.d("TAG", "baseline " + avr);
		
		// Remove baseline..
		for (int i=interpolationSteps; i < array.length; i++) {
			array[i].sum -= avr;
		}

		double BPM = runBpmAnalysis2(array, mLowPeakDetection, noOfSamples);
		BpmResults result = new BpmResults();
		// The cast truncates, so 123.9 becomes 123. A NaN estimate from too few crossings becomes
		// 0.
		result.BPM = (int) BPM;
		result.extra = "  new " + BPM;
		return result;
	}
	
	
	/**
	 * Sorts all x,y,z data by the time.
	 * 
	 * @param data non-sorted data
	 */
	private static SensorEvent[] arrangeEvents(SensorEvent[] data) {
		Arrays.sort(data);
		return data;
	}

	/**
	 * Calculate running average.
	 * 
	 * @param newData
	 *            Input data
	 * @param smooth
	 *            Smooth amount
	 * @return Smoothed data
	 */
	private static SensorEvent[] smooth(SensorEvent[] newData, int smooth) {
		SensorEvent[] data = new SensorEvent[newData.length];

		// Prefill data with objects so it won't crash..
		for (int i = 0; i < data.length; i++) {
			data[i] = new SensorEvent();
		}

		// Calculate running avr
		for (int j = 0; j < data.length; j++) {
			// This is a trailing average of up to smooth samples, including the current one. With
			// smooth 200, sample j=2 averages only 3 values. smooth must be at least 1, or count
			// stays 0.
			float sum = 0f;
			float count = 0f;
			for (int i = 0; i < smooth; i++) {
				if (j - i > -1) {
					count++;
					sum += newData[j - i].sum;
				}
			}

			data[j] = new SensorEvent();
			// Only timestamp and sum are carried over, so x, y and z stay 0.
			data[j].timestamp = newData[j].timestamp;
			data[j].sum = sum / count;
		}

		return data;
	}

	/**
	 * Find peaks from the data
	 * 
	 * @param data
	 *            Input datas (time and z axis value)
	 * 
	 */
	private static double runBpmAnalysis(SensorEvent[] data, float zAxisFactor,
			int averageWindow) {

		// Take z axis values and find peaks from them
		float[] zValues = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			zValues[i] = data[i].sum;
		}

		// Lets find z axis peaks!
		PeakDetector pd = new PeakDetector(zValues);
		int[] index = pd.process(averageWindow, zAxisFactor);

		// Using indexes get times from peaks
		Vector<Float> steps = new Vector<Float>();

		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < index.length; j++) {
				if (index[j] == i) {
					steps.add(data[i].timestamp);
					Log.d("tag", "peaks " + i + " " + data[i].timestamp);
				}
			}
		}
		Log.d("TAG", "steps times: " + index.length);

		// Go through steps and calculate avr step times
		float avr = 0;
		float count = 0;
		if (steps.size() > 1)
			for (int j = 1; j < steps.size(); j++) {
				if (j > 1) {
					avr += steps.elementAt(j) - steps.elementAt(j - 1);
					count++;
				}
			}

		avr /= count;
		Log.d("TAG", "avg Time " + avr);
		return 60000f / avr;
	}

	private static double runBpmAnalysis2(SensorEvent[] data, float zAxisFactor,
			int averageWindow) {

		// Take z axis values and find peaks from them
		float[] zValues = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			zValues[i] = data[i].sum;
		}
		int[] tempPeaks = findZeroPoints(zValues);
		// Keeps every other crossing: crossings a, b, c, d, e give [a, c], and an unpaired last
		// crossing is dropped.
		int[] index = new int[tempPeaks.length / 2];

		for (int p = 0; p < tempPeaks.length; p += 2) {
			if ((p / 2) < index.length) {
				index[p / 2] = tempPeaks[p];
			}
		}

		// Using indexes get times from peaks
		Vector<Float> steps = new Vector<Float>();

		// Maps kept indexes to timestamps. findZeroPoints returns ascending indexes, so steps come
		// out in time order.
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < index.length; j++) {
				if (index[j] == i) {
					steps.add(data[i].timestamp);
					Log.d("tag", "peaks " + i + " " + data[i].timestamp);
				}
			}
		}
		Log.d("TAG", "steps times: " + index.length);

		Float longestTime = 0.0f;
		Float shortestTime = 0.0f;
		int longest = 0;
		int shorts = 0;
		// Holds gaps between consecutive steps, so steps 0, 1000, 2100 give 1000 and 1100.
		Vector<Float> times = new Vector<Float>();
		// Collect the times between consecutive steps
		if (steps.size() > 1)
			for (int j = 1; j < steps.size(); j++) {
				Float before = steps.elementAt(j - 1);
				Float after = steps.elementAt(j);

				Float timeDeviding = after - before;

				times.add(new Float(timeDeviding));
			}

		if (steps.size() > 1)
			for (int k = 0; k < times.size(); k++) {
				if (times.elementAt(k) > times.elementAt(longest)) {
					longest = k;
				}
			}

		// longestTime and shortestTime only feed the log line below.
		if (times.size() > 0) {
			longestTime = times.elementAt(longest);
		}

		for (int k = 0; k < times.size(); k++) {
			if (times.elementAt(k) < times.elementAt(shorts)) {
				shorts = k;
			}

			shortestTime = times.elementAt(shorts);
		}

		Log.d("TAG ", "lowvalue " + shortestTime + "  highvalue " + longestTime);

		// Go through steps and calculate avr step times
		float avr = 0;
		float count = 0;
		for (int j = 0; j < times.size(); j++) {
			avr += times.elementAt(j);
			count++;
		}

		// With fewer than two steps, times is empty and avr becomes 0/0, which is NaN.
		avr /= count;
		Vector<Float> values = new Vector<Float>();
		for (int k = 0; k < times.size(); k++) {

			Log.d("ave", "average deviation " + times.elementAt(k) / avr);
			float value = times.elementAt(k) / avr;
			float highPeakFactor = (float) 1.5;
			float lowPeakFactor = (float) 0.8;

			// Keeps gaps strictly between 0.8 and 1.5 times the mean. With mean 1000, a gap of 900
			// stays, while 800 and 1600 are dropped.
			if (value < highPeakFactor && value > lowPeakFactor) {

				values.add(times.elementAt(k));
			}
		}

		float avr2 = 0;
		float count2 = 0;
		for (int j = 0; j < values.size(); j++) {
			avr2 += values.elementAt(j);
			count2++;
		}

		avr2 /= count2;
		Log.d("TAG", "avg2:" + avr2);
		Log.d("TAG", "avg Time " + avr);
		double bpm1 = 60000f / avr;
		// Each kept gap spans two crossings, hence 120000 rather than 60000. A mean kept gap of
		// 1000 gives 120.
		double bpm2 = 120000f / avr2;
		Log.d("TOK", "aver bpm1  " + bpm1);
		Log.d("TOK", "aver bpm2   " + bpm2);

		return bpm2;
	}

	/**
	 * 
	 * @param data
	 * @return list of indexes where graph crosses the x axis from below
	 */
	private static int[] findZeroPoints(float[] data) {
		// The first and last samples are never reported. A sample of exactly 0 breaks a crossing,
		// so -1, 0, 2 yields none.
		Vector<Integer> zeros = new Vector<Integer>();

		for (int i = 1; i < (data.length - 1); i++) {
			float point = data[i];
			if (point > 0 && data[i - 1] < 0) {
				zeros.add(new Integer(i));
			}
		}

		int[] zeroarray = new int[zeros.size()];
		for (int ii = 0; ii < zeroarray.length; ii++) {
			zeroarray[ii] = zeros.elementAt(ii).intValue();
		}
		return zeroarray;
	}

	/**
	 * Function for doing linear interpolation 
	 * to data between x,y,z values.
	 * 
	 * @param rawData
	 *            X,y,z data values
	 * @param interpolarator
	 *            1/times added to data
	 * @return Modified data
	 */
	private static SensorEvent[] interpolarate(SensorEvent[] rawData,
			int interpolarator) {
		// Step i from event k towards event k+1 goes to slot k*interpolarator+i, so the output
		// ends with the last pair at (rawData.length-1)*interpolarator slots: 100 events with 35
		// steps give 3465. k starts at 1, so the first interpolarator slots are not written; the
		// baseline removal skips them.
		SensorEvent[] data = new SensorEvent[Math.max(0, rawData.length - 1)
				* interpolarator];

		// Prefilled so that slots the loop does not write hold zero-valued events instead of null.
		for (int i = 0; i < data.length; i++) {
			data[i] = new SensorEvent();
		}

		// Calculate avr point from the linear line to 2 or more points
		for (int k = 1; k < (rawData.length - 1); k++) {
			// calculate avr between two point when we step towards other
			// point
			for (int i = 0; i < interpolarator; i++) {
				int index2 = (k * interpolarator) + i;
				if (index2 < data.length) {

					SensorEvent blended = new SensorEvent();

					// Linear blend between events k and k+1. With 4 steps, i=1 takes 3/4 of k and
					// 1/4 of k+1, and i=0 copies k exactly.
					blended.sum = rawData[k].sum * (interpolarator - i)
							/ interpolarator;
					blended.sum += rawData[k + 1].sum * i / interpolarator;

					blended.timestamp = rawData[k].timestamp
							* (interpolarator - i) / interpolarator;
					blended.timestamp += rawData[k + 1].timestamp * i
							/ interpolarator;

					data[index2] = blended;
				}
			}
		}

		return data;
	}

}

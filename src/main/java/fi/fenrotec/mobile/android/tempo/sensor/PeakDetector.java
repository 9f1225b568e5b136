/*
 * Finds peak indexes in a float series. Each sample gets a score from its largest rise over up to
 * delay neighbours on each side. Scores more than threshold standard deviations above their mean
 * are kept. When two kept indexes are closer than delay, the one with the lower value is dropped.
 */
package fi.fenrotec.mobile.android.tempo.sensor;

import java.util.ArrayList;

public class PeakDetector {
	private float[] T;

	public PeakDetector(float[] t) {
		this.T = t;
	}

	public int[] process(int delay, float threshold) {
		// delay = number of samples placed in moving average
		// threshold = number of stdev per step from the mean

		float[] S = new float[T.length];

		float posDif;
		float negDif;
		float dif;

		float avg;
		float sum;
		float variance;
		float std;
		int num;

		// Skips the first and last delay samples so that i-j and i+j stay in bounds. Their scores
		// stay 0 but still count toward the mean and deviation.
		for (int i = delay; i < S.length - delay; i++) {
			posDif = T[i] - T[i - 1];
			negDif = T[i] - T[i + 1];
			for (int j = 2; j <= delay; j++) {
				if (T[i] - T[i - j] > posDif) {
					posDif = T[i] - T[i - j];
				}
				if (T[i] - T[i + j] > negDif) {
					negDif = T[i] - T[i + j];
				}
			}
			S[i] = (posDif + negDif) * 0.5f;
		}

		avg = 0;
		sum = 0;
		variance = 0;
		std = 0;
		num = 0;

		// Welford's running update: avg ends as the mean of all scores and sum as the sum of
		// squared deviations.
		for (int i = 0; i < S.length; i++) {
			num++;
			dif = S[i] - avg;
			avg = avg + (dif / num);
			sum = sum + (dif * (S[i] - avg));
		}
		variance = sum / (num - 1);
		std = (float) Math.sqrt(variance);

		ArrayList<Integer> bigS = new ArrayList<Integer>();
		for (int i = 0; i < S.length; i++) {
			if (S[i] > 0 && S[i] - avg > threshold * std) {
				bigS.add(i);
			}
		}

		ArrayList<Integer> tossThese = new ArrayList<Integer>();
		for (int i = 0; i < bigS.size() - 1; i++) {
			int i0 = bigS.get(i);
			int i1 = bigS.get(i + 1);

			// For example, kept indexes 10 and 12 with delay 5 drop whichever has the smaller T
			// value, and on a tie drop 12.
			if (i1 - i0 < delay) {
				if (T[i1] > T[i0])
					tossThese.add(i0);
				else
					tossThese.add(i1);
			}
		}

		bigS.removeAll(tossThese);

		int[] result = new int[bigS.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = bigS.get(i);
		}

		return result;

	}
}

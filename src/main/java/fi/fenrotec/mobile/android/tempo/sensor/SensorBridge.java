/*
 * Lazily creates one shared instance that loads the native sensorinterface library and starts its
 * monitor. It then turns the native sample buffer into a BPM through BpmFinder.
 */
package fi.fenrotec.mobile.android.tempo.sensor;

import android.content.Context;

import fi.fenrotec.mobile.android.tempo.util.Log;

public class SensorBridge {


	public static SensorBridge instance;
	public static void init(){
		instance = new SensorBridge();
	}
	
	/**
	 * Returns at once. A new thread sleeps 9000 ms, reads the BPM, and calls the callback on that
	 * thread rather than the caller's.
	 */
	public static void giveBPM(final BpmCallback cb, Context c){
		if (instance == null){
			init();
		}
		// Start the worker..
		
		new Thread(new Runnable(){

			public void run() {
				try {
					Thread.sleep(9000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int bpm = getBPMinstantly();
				cb.newBpm(bpm, "");
			}
			
		}).start();
				
	}
	
	
	
	/**
	 * Needs instance to have been set by init or giveBPM first.
	 */
	public static int getBPMinstantly(){
		return instance.getBPMfromNdk();
	}

	
	
	public static String TAG = "SENSORBRIDGE";

	SensorBridge(){
		Log.d(TAG, "SensorBridge construction");

		Log.d("JNI","trying library load");
		System.loadLibrary("sensorinterface");
		Log.d("JNI","tried library load");
		Log.d("JNI","starting monitor");
		startMonitor();
	}
	
	public native float[] getSamples();
	public native void startMonitor();
	public native void stop();
	public native String getMessageJNI();
	public native void reportLoop();

	public int getBPMfromNdk() {
		float[] samples = getSamples();
		
		// Samples come as flat groups of four floats: x, y, z and time. Each pair of samples is
		// interpolated in 35 steps, and the running average spans 200 samples.
		BpmResults results = BpmFinder.findBpmFromSamples(samples, 35, (float) 1.5, 50, 200);
				
		Log.d("TAGTAG", "bpm " + results.BPM);

		return results.BPM;
	}
	
}

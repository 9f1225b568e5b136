/*
 * Runs StartRunActivity's quick run with the tempo measured from a sensor data file instead of
 * typed in, and checks what the detection sends. Both tests go through detectAndRun, which must
 * point the tempo.sensor.file property at the file and clear SensorBridge.instance before the
 * screen is built. It then presses the buttons in screen order, waits for PlayerActivity to be
 * started, and returns the single bpm that the app posted to the backend's temporary_playlists
 * call.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import fi.fenrotec.mobile.android.tempo.sensor.SensorBridge;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Quick run with the tempo measured by the sensor stand-in (a real 9 s wait each). */
public class SensorBridgeTest extends TempoTestBase {

	/** Quick run with manual tempo off and the detection started; returns the bpm sent. */
	private static int detectAndRun(String sensorFile) throws Exception {
		// The property is set before the static instance is cleared, so the next SensorBridge the
		// screen uses is made for this test's file rather than kept from an earlier test in the
		// same JVM.
		System.setProperty("tempo.sensor.file", new File("stubs/sensor/" + sensorFile).getAbsolutePath());
		SensorBridge.instance = null;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		signIn();
		Activity run = Robolectric.buildActivity(StartRunActivity.class).setup().get();
		run.findViewById(R.id.switch_manual).performClick();
		run.findViewById(R.id.btn_quick_run).performClick();
		// The newest dialog right after the quick-run click is the tempo dialog that the click
		// opened.
		Dialog tempo = ShadowDialog.getLatestDialog();
		tempo.findViewById(R.id.tempo_dialog_start_btn).performClick();
		// Pressing start must close the tempo dialog and open another one. It becomes the latest
		// dialog, and it must be closed again once the player starts.
		assertTrue(!tempo.isShowing() && ShadowDialog.getLatestDialog().isShowing());

		// The 40 s limit leaves room for the real 9 s measurement plus the request. Each pass runs
		// 10 ms of main-looper tasks and also sleeps 10 ms of real time, so the sensor and HTTP
		// threads can progress. Unlike TempoTestBase.waitFor, a timeout here does not throw: the
		// next call then gives null and the assertion after it fails.
		long end = System.currentTimeMillis() + 40000;
		while (shadowOf(run).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			Thread.sleep(10);
		}
		Intent player = shadowOf(run).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertTrue(player.getStringExtra("data").contains("\"songs\""));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// lastBody gives the most recent body posted to that path, which is this run's request
		// because it is read only after the player was started.
		JSONObject sent = new JSONObject(backend.lastBody("/api/v1/temporary_playlists")).getJSONObject("playlist");
		assertTrue(sent.getBoolean("quick_run"));
		assertEquals(1, sent.getJSONArray("bpm").length());
		return sent.getJSONArray("bpm").getInt(0);
	}

	@Test
	public void stepsAt160AMinuteAskForA160PlaylistAndStartThePlayer() throws Exception {
		assertEquals(160, detectAndRun("steps160.txt"));
	}

	/** No steps: BpmFinder's NaN becomes 0, which the screen sends as the tempo like any other. */
	@Test
	public void noStepsSendTempo0AndStillStartThePlayer() throws Exception {
		assertEquals(0, detectAndRun("still.txt"));
	}
}

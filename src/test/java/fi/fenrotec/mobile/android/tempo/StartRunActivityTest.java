/*
 * Checks the quick run on StartRunActivity for a freshly signed-in account that is not premium.
 * The seek bar's tempo must reach the backend as the only bpm, and the player must open with the
 * returned songs. When the server no longer knows the session, the loading dialog must close and
 * the server's error text must be shown instead of starting the player.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A quick run with a manual tempo, from a free account. */
public class StartRunActivityTest extends TempoTestBase {

	@Test
	public void quickRunSendsTheSeekBarTempoAndStartsThePlayerWithItsSongs() throws Exception {
		signIn();
		StartRunActivity screen = Robolectric.buildActivity(StartRunActivity.class).setup().get();
		// a free account may only quick-run
		assertFalse(screen.findViewById(R.id.btn_new_playlist).isEnabled());
		assertFalse(screen.findViewById(R.id.btn_saved_playlists).isEnabled());

		((SeekBar) screen.findViewById(R.id.seek_bar)).setProgress(95);
		screen.findViewById(R.id.btn_quick_run).performClick();
		// The request runs off the main thread. waitFor runs the main looper in 10 ms steps until
		// the player intent appears, and fails after 20 s.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

		JSONObject sent = new JSONObject(backend.lastBody("/api/v1/temporary_playlists")).getJSONObject("playlist");
		assertTrue(sent.getBoolean("quick_run"));
		assertEquals("[145]", sent.getJSONArray("bpm").toString());
		// With range_of_tempos false, BackendServer matches songs within 3 bpm of 145 before it
		// widens the search.
		assertFalse(sent.getBoolean("range_of_tempos"));

		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		JSONArray songs = new JSONObject(player.getStringExtra("data")).getJSONArray("songs");
		assertTrue(songs.length() > 0);
		// The tempo sent must also be the first tempo of the playlist that TempoApplication keeps
		// for the player.
		assertEquals(145, TempoApplication.getPlaylist().getTempos().get(0).intValue());
	}

	@Test
	public void failedQuickRunClosesTheLoadingDialogAndSaysWhy() throws Exception {
		signIn();
		StartRunActivity screen = Robolectric.buildActivity(StartRunActivity.class).setup().get();
		// the session has ended on the server, e.g. by a logout on another phone
		send("DELETE", "api/v1/sessions", null, 200);
		screen.findViewById(R.id.btn_quick_run).performClick();
		// The dialog is read before any looper idling, so it is the loading dialog that the click
		// opened.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		waitFor(() -> !loading.isShowing());
		assertEquals("You need to sign in or sign up before continuing.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}

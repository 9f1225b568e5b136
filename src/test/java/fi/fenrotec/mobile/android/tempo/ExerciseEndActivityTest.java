/*
 * Drives ExerciseEndActivity under Robolectric after a simulated run. endRun sets
 * TempoApplication's playlist, starts the run and appends the route points before it builds the
 * screen, so each test's starting state sits in TempoApplication's static fields and must be set
 * in that order. The tests save a new playlist through the name dialog, share a run with and
 * without a route, and leave the screen three ways. Saved playlists and shared runs are read back
 * from backend's records, and share takes the posted text out of the chooser intent the screen
 * starts.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import fi.fenrotec.mobile.android.tempo.model.Artist;
import fi.fenrotec.mobile.android.tempo.model.Genre;
import fi.fenrotec.mobile.android.tempo.model.Playlist;
import fi.fenrotec.mobile.android.tempo.model.RunTimeCordItem;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The run's end screen saves the playlist and shares the run. */
public class ExerciseEndActivityTest extends TempoTestBase {

	/** A run as the player leaves it: started, with the given route points (lat, lon pairs) recorded. */
	private static ExerciseEndActivity endRun(Playlist playlist, double... route) {
		TempoApplication.setPlaylist(playlist);
		TempoApplication.startRun();
		// Steps two at a time over the flat lat, lon array, so route must hold whole pairs: with
		// an odd count, route[i + 1] throws ArrayIndexOutOfBoundsException. The even index is
		// passed as each point's third argument, so four pairs give 0, 2, 4 and 6.
		for (int i = 0; i < route.length; i += 2) {
			TempoApplication.lastRoutePoints.add(new RunTimeCordItem(route[i], route[i + 1], i));
		}
		// setup() runs create, start and resume, so the screen has already read the run state set
		// above when it is returned.
		return Robolectric.buildActivity(ExerciseEndActivity.class).setup().get();
	}

	/** A playlist as the new-playlist screen builds it: no name, not a quick run. */
	private static Playlist newPlaylist() {
		// The single genre has id 3, and the saved playlist's genre_ids is later expected to hold
		// that 3.
		return new Playlist("", false, false, false, new ArrayList<Integer>(),
				Arrays.asList(new Genre("rock", 3)), new ArrayList<Artist>(), Arrays.asList("en"), Arrays.asList(1990, 1999));
	}

	/** Shares and waits for the share sheet; returns its text. */
	private static String share(Activity end, int button) {
		end.findViewById(button).performClick();
		// The chooser may start after the click returns, so the test polls with peek, which leaves
		// the intent queued, and only then takes it with getNextStartedActivity.
		waitFor(() -> shadowOf(end).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(end).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text travels inside the chooser as its EXTRA_INTENT, and that inner intent's
		// EXTRA_TEXT is what the tests compare.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void newPlaylistIsSavedWithTheDialogsNameAndManualTempo() throws Exception {
		String email = signIn();
		// The user is made premium before endRun builds the screen. The next assertions then
		// expect the save button shown and the single share button hidden.
		backend.users().get(email).premium = true;
		ExerciseEndActivity end = endRun(newPlaylist());
		assertEquals(View.VISIBLE, end.findViewById(R.id.btn_save_playlist).getVisibility());
		assertEquals(View.GONE, end.findViewById(R.id.btn_share_facebook_single).getVisibility());
		// timed from TempoApplication.getRunStartTime(): a second at most here, not the hours since 1970
		assertTrue(((TextView) end.findViewById(R.id.tv_run_duration_val)).getText().toString().startsWith("00:00:0"));

		end.findViewById(R.id.btn_save_playlist).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_text_playlist_name)).setText("Evening run");
		// The manual switch and the seek bar feed the saved tempo: progress 100 is checked below
		// as a bpm of 150.
		dialog.findViewById(R.id.switch_manual).performClick();
		((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(100);
		dialog.findViewById(R.id.button_accept).performClick();
		// The save is known to be done only once its toast shows, so the backend is read after
		// this wait.
		waitFor(() -> end.getString(R.string.playlist_saved_toast).equals(ShadowToast.getTextOfLatestToast()));

		// Takes the first playlist stored for the user, and relies on the save above being the
		// only one.
		JSONObject saved = backend.users().get(email).playlists.values().iterator().next();
		assertEquals("Evening run", saved.getString("name"));
		assertTrue(saved.getBoolean("is_manual_tempo"));
		// With manual tempo a single bpm is kept, so range_of_tempos is expected to be false.
		assertFalse(saved.getBoolean("range_of_tempos"));
		assertEquals(150, saved.getJSONArray("bpm").getInt(0));
		assertEquals(3, saved.getJSONArray("genre_ids").getInt(0));
	}

	@Test
	public void runOverARouteIsSharedWithItsDistanceAndPolyline() throws Exception {
		// The third flag is true and every list is null, the shape used here for a quick run.
		Playlist quickRun = new Playlist("", false, true, false, null, null, null, null, null);
		// four points 0.0036 degrees of latitude apart: about 1.2 km along a meridian
		ExerciseEndActivity end = endRun(quickRun, 60.0, 25.0, 60.0036, 25.0, 60.0072, 25.0, 60.0108, 25.0);
		assertEquals(View.GONE, end.findViewById(R.id.share_save_layout).getVisibility());
		// Kilometres are chosen so that the title and description read "1.2 km".
		Utils.setMiles(end, false);
		// Counting the shared runs first lets the test find its own entry at index before and
		// expect id before + 1 in the link. For example, with 2 earlier shares the new entry is at
		// index 2 and the link ends in runs/3.
		int before = backend.sharedRuns().size();

		String text = share(end, R.id.btn_share_facebook_single);
		Map<String, String> run = backend.sharedRuns().get(before);
		assertEquals(backend.getBaseUrl() + "runs/" + (before + 1), text);
		// Three gaps of 0.0036 degrees make 0.0108 degrees of latitude. At about 111 km per degree
		// that is 1.2 km, shown to one decimal.
		assertEquals("I just ran for 1.2 km Yomping with music!", run.get("share_data[title]"));
		assertTrue(run.get("share_data[description]").contains("margin-left:1%;text-align:left"));
		// The run lasted under a minute, so the duration reads 0 minutes.
		assertTrue(run.get("share_data[description]").contains("DISTANCE: 1.2 km</left><br>DURATION: 0 minutes"));
		// The polyline must be in Google's encoded-polyline format for PolyUtil to decode it. All
		// four recorded points come back, the last at 60.0108 within 1e-5.
		List<LatLng> route = PolyUtil.decode(run.get("share_data[polyline]"));
		assertEquals(4, route.size());
		assertEquals(60.0108, route.get(3).latitude, 1e-5);
		assertTrue(run.get("share_data[mapurl]").contains("enc:"));
		assertTrue(run.get("share_data[imageurl]").startsWith("https://api.mapbox.com/"));
	}

	@Test
	public void runWithoutARouteSharesTheSiteAddress() {
		// A saved playlist with id 5 and no route points.
		ExerciseEndActivity end = endRun(new Playlist("Saved one", 5L, false));
		assertEquals(View.VISIBLE, end.findViewById(R.id.btn_share_facebook_single).getVisibility());
		int before = backend.sharedRuns().size();
		assertEquals("https://runapp.example/", share(end, R.id.btn_share_facebook_single));
		// With no route nothing is posted: the share text is the site address, and the shared-run
		// count is unchanged.
		assertEquals(before, backend.sharedRuns().size());
	}

	@Test
	public void screenWithoutARunClosesItself() {
		// The run is ended before the screen is built, so setup finds no run and the screen is
		// expected to finish at once.
		TempoApplication.endRun();
		assertTrue(Robolectric.buildActivity(ExerciseEndActivity.class).setup().get().isFinishing());
	}

	@Test
	public void leavingEndsTheRunAndGoesHome() {
		ExerciseEndActivity end = endRun(newPlaylist());
		end.findViewById(R.id.btn_next_playlist).performClick();
		// A start time of 0 means the run has been ended.
		assertEquals(0, TempoApplication.getRunStartTime());
		assertEquals(QuickStartActivity.class.getName(), nextStarted(end));
		assertTrue(end.isFinishing());

		// Each exit path starts from a fresh run with no playlist, because the previous path has
		// already ended its run.
		end = endRun(null);
		end.onBackPressed();
		assertEquals(0, TempoApplication.getRunStartTime());
		assertEquals(QuickStartActivity.class.getName(), nextStarted(end));

		end = endRun(null);
		shadowOf(end).clickMenuItem(android.R.id.home);
		assertEquals(0, TempoApplication.getRunStartTime());
		assertEquals(QuickStartActivity.class.getName(), nextStarted(end));
	}
}

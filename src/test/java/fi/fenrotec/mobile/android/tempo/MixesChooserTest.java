/*
 * Walks from ChooseMixCategory to MixesChooser by tapping the Workouts category. It checks each of
 * the four mix rows against the server's own JSON for that category, fetched with the same
 * session. The backend's list of received requests shows which paths the screen fetched, cover
 * images included. Playing one mix starts PlayerActivity with that mix's JSON, and playing the
 * warm-up fetches two mixes and passes both. After a failed warm-up fetch, the next mix played
 * must carry only its own data.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.stubs.BackendServer;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A mix category lists the server's mixes, one expands and plays; the paired mixes play together. */
public class MixesChooserTest extends TempoTestBase {

	/** What the server answers to the signed-in user at the path (to compare with the screen). */
	private static String get(String path) throws Exception {
		// Asks for status 200 and returns the body, which the tests compare with rows and intents.
		return send("GET", path, null, 200);
	}

	private static boolean requested(String path) {
		// Iterates over a copy, so the loop does not read the list while new requests are added to
		// it.
		for (BackendServer.Received r : new ArrayList<>(backend.received())) {
			// Requests are recorded by path with a leading slash, unlike the paths given to send.
			if (r.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Picks the "Workouts" category as a user would and opens the mix list it leads to. */
	private static ViewGroup openWorkouts() {
		ChooseMixCategory categories = Robolectric.buildActivity(ChooseMixCategory.class).setup().get();
		ArrayList<View> found = new ArrayList<View>();
		// Finds the category by its visible text, not by its position.
		categories.findViewById(R.id.categories).findViewsWithText(found, "Workouts", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// The category screen finishes as it opens the chooser.
		assertTrue(categories.isFinishing());
		Intent next = shadowOf(categories).getNextStartedActivity();
		assertEquals(MixesChooser.class.getName(), next.getComponent().getClassName());
		MixesChooser chooser = Robolectric.buildActivity(MixesChooser.class, next).setup().get();
		ViewGroup list = (ViewGroup) chooser.findViewById(R.id.mixList);
		// Workouts is expected to hold four mixes, and rows are added only after the load.
		waitFor(() -> list.getChildCount() == 4);
		return list;
	}

	@Test
	public void categoryListsTheServersMixesAndOneExpandsAndPlays() throws Exception {
		signIn();
		ViewGroup list = openWorkouts();
		JSONArray mixes = new JSONArray(get("api/v1/mixes/workouts"));
		assertTrue(requested("/api/v1/mixes/workouts"));
		for (int i = 0; i < mixes.length(); i++) {
			JSONObject mix = mixes.getJSONObject(i);
			View row = list.getChildAt(i);
			assertEquals(mix.getString("title"), text(row, R.id.textView));
			assertEquals(mix.getString("title"), text(row, R.id.contentMixName));
			assertEquals(mix.getString("genres"), text(row, R.id.contentGenres));
			assertEquals(mix.getString("tempo"), text(row, R.id.contentTempo));
			assertEquals(mix.getString("description"), text(row, R.id.contentDescription));
			assertEquals(mix.getBoolean("outdoor_only") ? View.VISIBLE : View.GONE, row.findViewById(R.id.outdoorOnly).getVisibility());
			// Every row starts collapsed, with its details hidden.
			assertEquals(View.GONE, row.findViewById(R.id.mixContent).getVisibility());
		}
		// covers come through Picasso from the server
		View first = list.getChildAt(0);
		// Only the cover URL's path is kept, since requests are matched by path.
		String cover = new URL(mixes.getJSONObject(0).getString("mix_image_cover_url")).getPath();
		waitFor(() -> ((ImageView) first.findViewById(R.id.imageView2)).getDrawable() != null
				&& ((ImageView) first.findViewById(R.id.contentImageView)).getDrawable() != null);
		assertTrue(requested(cover));

		// a tap swaps the header for the details; play fetches the mix and starts the player with it
		first.performClick();
		assertEquals(View.VISIBLE, first.findViewById(R.id.mixContent).getVisibility());
		// A tap hides the header and shows the details.
		assertEquals(View.GONE, first.findViewById(R.id.mixHead).getVisibility());
		first.findViewById(R.id.bottomPlayBtn).performClick();
		MixesChooser chooser = (MixesChooser) list.getContext();
		waitFor(() -> shadowOf(chooser).peekNextStartedActivity() != null);
		Intent player = shadowOf(chooser).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		int id = mixes.getJSONObject(0).getInt("id");
		assertTrue(requested("/api/v1/mix/" + id));
		// The player's data extra must be exactly the server's JSON for that mix.
		assertEquals(get("api/v1/mix/" + id), player.getStringExtra("data"));
		assertEquals("workouts", player.getStringExtra("category_id"));
		assertTrue(Utils.getPlayingFromMix(chooser));
	}

	@Test
	public void warmUpFetchesTheCoolDownTooAndThePlayerGetsBoth() throws Exception {
		signIn();
		ViewGroup list = openWorkouts();
		View warmUp = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// The warm-up is found by its title. If no row has that title, warmUp stays null and
			// the click below throws NullPointerException.
			if (text(list.getChildAt(i), R.id.textView).equals("Warm-up")) {
				warmUp = list.getChildAt(i);
			}
		}
		warmUp.performClick();
		warmUp.findViewById(R.id.bottomPlayBtn).performClick();
		MixesChooser chooser = (MixesChooser) list.getContext();
		// With two mixes, the chooser finishes after it starts the player.
		waitFor(chooser::isFinishing);
		assertTrue(requested("/api/v1/mix/43"));
		// Both ids, 43 for the warm-up and 42, must have been fetched; the player receives them as
		// data1 and data2 in that order.
		assertTrue(requested("/api/v1/mix/42"));
		Intent intent = shadowOf(chooser).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(get("api/v1/mix/43"), intent.getStringExtra("data1"));
		assertEquals(get("api/v1/mix/42"), intent.getStringExtra("data2"));
		assertEquals("heat", intent.getStringExtra("startMixType"));
	}

	@Test
	public void afterAFailedWarmUpFetchAnotherMixPlaysAlone() throws Exception {
		signIn();
		ViewGroup list = openWorkouts();
		MixesChooser chooser = (MixesChooser) list.getContext();
		// Row 0 is played below and fetched as id 40; row 3 is the warm-up.
		View interval = list.getChildAt(0), warmUp = list.getChildAt(3);
		assertEquals("Warm-up", text(warmUp, R.id.textView));
		// the session ends on the server, so the warm-up's fetch fails; the user signs in again
		send("DELETE", "api/v1/sessions", null, 200);
		warmUp.findViewById(R.id.bottomPlayBtn).performClick();
		// The fetch fails once the session has ended, and the wait watches for the token to become
		// n/a.
		waitFor(() -> "n/a".equals(Utils.getAuthenticationToken(chooser)));
		signIn();

		interval.findViewById(R.id.bottomPlayBtn).performClick();
		waitFor(() -> shadowOf(chooser).peekNextStartedActivity() != null);
		Intent player = shadowOf(chooser).getNextStartedActivity();
		assertEquals(get("api/v1/mix/40"), player.getStringExtra("data"));
		// The second play carries data and no data1, so nothing from the failed paired fetch is
		// passed on.
		assertNull(player.getStringExtra("data1"));
	}
}

/*
 * Exercises the playlist builder. A premium user goes from QuickStartActivity to StartRunActivity
 * to NewPlaylistActivity, dismisses the welcome dialog, and waits for six genre tiles. The main
 * test picks genres (one of them through its sub-genre dialog), an artist, decades and languages,
 * sets the tempo and starts. It then checks the body posted to temporary_playlists and the player
 * intent. startRunAsPremium, open and pause are package-visible. The @Before reset of
 * TempoApplication's static playlist runs before each test. Other tests cover more than twenty
 * genres, a reversed year range and a failed settings load.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.stubs.BackendServer;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new playlist from genres, artists, decades or a year range, languages and a tempo. */
public class NewPlaylistActivityTest extends TempoTestBase {

	/**
	 * TempoApplication's playlist is static, so a playlist left by an earlier test would otherwise
	 * still be set when this one starts.
	 */
	@Before
	public void freshStart() {
		// as after a fresh start of the app: no playlist built yet
		TempoApplication.setPlaylist(null);
	}

	/** A premium user's home screen (which loads the profile) and its button to StartRunActivity. */
	static StartRunActivity startRunAsPremium(String email) throws Exception {
		BackendServer.User user = backend.users().get(email);
		user.premium = true;
		// The expiry is 30 days ahead in milliseconds: 30 × 24 × 3600 × 1000 = 2,592,000,000,
		// which does not fit in an int, hence 30L.
		user.expiresAt = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
		QuickStartActivity home = Robolectric.buildActivity(QuickStartActivity.class).setup().get();
		// The button is pressed only once Utils.isPremium reports the loaded premium state.
		waitFor(() -> Utils.isPremium(home));
		home.findViewById(R.id.btn_create_own_playlist).performClick();
		return (StartRunActivity) Robolectric.buildActivity(StartRunActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();
	}

	/** Follows the button to the activity it starts. */
	static <T extends Activity> T open(Activity from, int button, Class<T> type) {
		from.findViewById(button).performClick();
		// getNextStartedActivity takes and removes the oldest intent started by from, and its
		// target class must be type.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Lets a second pass, as a user does between two dialogs (the screen ignores quicker taps). */
	static void pause() {
		// Advances the main looper's clock by two seconds without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static NewPlaylistActivity openNewPlaylist() throws Exception {
		StartRunActivity startRun = startRunAsPremium(signIn());
		assertTrue(startRun.findViewById(R.id.btn_new_playlist).isEnabled());
		NewPlaylistActivity screen = open(startRun, R.id.btn_new_playlist, NewPlaylistActivity.class);
		// the welcome dialog of the screen (under the loading dialog)
		Dialog welcome = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		welcome.findViewById(R.id.button_ok_dialog).performClick();
		// Six laid-out genre tiles mark the settings as loaded.
		waitFor(() -> grid(screen) != null && grid(screen).getChildCount() == 6);
		return screen;
	}

	private static GridView grid(Activity screen) {
		return (GridView) screen.findViewById(R.id.gridview_genres);
	}

	private static void clickRow(AbsListView list, int position) {
		// Uses the laid-out child at position, so the row must be visible and already laid out.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	private static Dialog openDialog(NewPlaylistActivity screen, int button, String tag) {
		pause();
		screen.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment exists only after the idle has run its pending transaction.
		return ((DialogFragment) screen.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void chosenCriteriaAreSentAndThePlayerStarts() throws Exception {
		NewPlaylistActivity screen = openNewPlaylist();
		GridView genres = grid(screen);
		assertEquals(screen.getString(R.string.rock),
				((TextView) genres.getChildAt(0).findViewById(R.id.grid_item_picture_maingenre_text)).getText().toString());

		// rock opens its sub-genres; indie rock is picked there
		genres.getChildAt(0).performLongClick();
		Dialog subGenres = ShadowDialog.getLatestDialog();
		GridView subGrid = (GridView) subGenres.findViewById(R.id.gridview_favourites);
		// The idle lays out the sub-genre grid so that getChildAt returns its tiles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.indie_rock),
				((TextView) subGrid.getChildAt(1).findViewById(R.id.grid_item_picture_subgenre_text)).getText().toString());
		clickRow(subGrid, 1);
		subGenres.findViewById(R.id.dialog_btn_ok).performClick();
		assertFalse(subGenres.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		// pop with all its sub-genres
		clickRow(genres, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Each chosen tile shows a number: rock reads 1 and pop 2.
		assertEquals("1", ((TextView) grid(screen).getChildAt(0).findViewById(R.id.grid_item_picture_number)).getText().toString());
		assertEquals("2", ((TextView) grid(screen).getChildAt(1).findViewById(R.id.grid_item_picture_number)).getText().toString());

		// an artist from the search's suggestions
		screen.findViewById(R.id.tab_artist_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.artist_search_edit_text)).setText("vega");
		ListView suggestions = (ListView) screen.findViewById(R.id.artist_suggestion_list);
		waitFor(() -> suggestions.getCount() == 1 && suggestions.getChildCount() == 1);
		// The search is sent as the query name=vega, and it must be the newest request received.
		assertEquals("name=vega", backend.received().get(backend.received().size() - 1).query);
		assertEquals("Luna Vega", ((TextView) suggestions.getChildAt(0)).getText().toString());
		clickRow(suggestions, 0);
		// Chosen artists are shown joined, each followed by a comma and a space.
		assertEquals("Luna Vega, ", ((TextView) screen.findViewById(R.id.selected_artists_text_view)).getText().toString());
		screen.findViewById(R.id.tab_genre_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the 1980s and 1990s
		Dialog years = openDialog(screen, R.id.btn_choose_decades, "decadedialog");
		ListView decades = (ListView) years.findViewById(R.id.list);
		assertEquals("1980's", ((TextView) decades.getChildAt(4).findViewById(R.id.listrow_textview)).getText().toString());
		decades.getChildAt(4).performClick();
		decades.getChildAt(5).performClick();
		years.findViewById(R.id.list_ok_button).performClick();
		// The chosen decades are stored as their start years, each followed by a comma.
		assertEquals("1980,1990,", Utils.getChosenYears(screen));

		// English and Finnish, from the languages of the settings
		Dialog languages = openDialog(screen, R.id.btn_choose_languages, "languagedialog");
		ListView languageList = (ListView) languages.findViewById(R.id.list);
		// The list holds the four languages from the settings.
		assertEquals(4, languageList.getCount());
		assertEquals("English", ((TextView) languageList.getChildAt(0).findViewById(R.id.listrow_textview)).getText().toString());
		languageList.getChildAt(0).performClick();
		languageList.getChildAt(1).performClick();
		languages.findViewById(R.id.list_ok_button).performClick();
		assertEquals("en,fi,", Utils.getChosenGenreLanguages(screen));

		((SeekBar) screen.findViewById(R.id.seek_bar)).setProgress(100);
		// Progress 100 is sent as a bpm of 150 below.
		screen.findViewById(R.id.btn_start).performClick();
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

		JSONObject sent = new JSONObject(backend.lastBody("/api/v1/temporary_playlists")).getJSONObject("playlist");
		// No quick_run key is sent for a built playlist.
		assertFalse(sent.has("quick_run"));
		// The rock and pop choices above come out as four genre ids.
		assertEquals("[3,4,5,6]", sent.getJSONArray("genre_ids").toString());
		assertEquals("[4]", sent.getJSONArray("artist_ids").toString());
		assertEquals("[\"en\",\"fi\"]", sent.getJSONArray("language_codes").toString());
		// The adjacent 1980s and 1990s are sent as one range, 1980 to 1999.
		assertEquals("[[1980,1999]]", sent.getJSONArray("years").toString());
		assertEquals("[150]", sent.getJSONArray("bpm").toString());
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		// The player receives the server's answer with a non-empty songs list.
		assertTrue(new JSONObject(player.getStringExtra("data")).getJSONArray("songs").length() > 0);
	}

	@Test
	public void moreThanTwentyGenresAreShown() throws Exception {
		String email = signIn();
		JSONObject settings = new JSONObject(send("GET", "api/v1/settings", null, 200));
		JSONArray genres = settings.getJSONArray("genres");
		// the settings' genres and copies of them under new ids, 21 in all
		for (int i = 0; genres.length() < 21; i++) {
			genres.put(new JSONObject(genres.getJSONObject(i).toString()).put("id", 100 + i));
		}
		StartRunActivity startRun = startRunAsPremium(email);
		// The edited settings are handed to answerNext for /api/v1/settings just before the screen
		// that fetches them is opened.
		backend.answerNext("/api/v1/settings", 200, settings.toString());
		NewPlaylistActivity screen = open(startRun, R.id.btn_new_playlist, NewPlaylistActivity.class);
		waitFor(() -> grid(screen) != null && grid(screen).getCount() == 21);
		GridView grid = grid(screen);
		// Scrolls to position 20, the last one. The last visible tile is then the 21st, and its
		// text is expected to be the hiphop string.
		grid.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20, grid.getLastVisiblePosition());
		assertEquals(screen.getString(R.string.hiphop), ((TextView) grid.getChildAt(grid.getChildCount() - 1)
				.findViewById(R.id.grid_item_picture_maingenre_text)).getText().toString());
	}

	@Test
	public void yearRangeEndingBeforeItsStartIsRefusedAndTheDialogStaysOpen() throws Exception {
		NewPlaylistActivity screen = openNewPlaylist();
		Dialog years = openDialog(screen, R.id.btn_choose_decades, "decadedialog");
		((CheckBox) years.findViewById(R.id.switch_range)).performClick();
		((EditText) years.findViewById(R.id.edittext_year_from)).setText("2000");
		((EditText) years.findViewById(R.id.edittext_year_to)).setText("1990");
		// A range from 2000 back to 1990 is refused with the check-input toast, and the dialog
		// stays open.
		years.findViewById(R.id.list_ok_button).performClick();
		assertEquals(screen.getString(R.string.toast_tempo_check_input), ShadowToast.getTextOfLatestToast());
		assertTrue(years.isShowing());
		// Nothing is stored after the refusal.
		assertEquals("", Utils.getChosenYears(screen));

		((EditText) years.findViewById(R.id.edittext_year_from)).setText("1990");
		((EditText) years.findViewById(R.id.edittext_year_to)).setText("2000");
		years.findViewById(R.id.list_ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(years.isShowing());
		// A range is stored as from, to and the word range.
		assertEquals("1990,2000,range", Utils.getChosenYears(screen));
	}

	@Test
	public void failedSettingsCloseTheLoadingDialogAndSayWhy() throws Exception {
		StartRunActivity startRun = startRunAsPremium(signIn());
		// the session has ended on the server, e.g. by a logout on another phone
		send("DELETE", "api/v1/sessions", null, 200);
		NewPlaylistActivity screen = open(startRun, R.id.btn_new_playlist, NewPlaylistActivity.class);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog);
		// The loading dialog must close even though the fetch fails, and the toast must show the
		// server's sign-in message.
		waitFor(() -> !loading.isShowing());
		assertEquals("You need to sign in or sign up before continuing.", ShadowToast.getTextOfLatestToast());
		// with no settings there are no decades or languages to open
		assertFalse(screen.findViewById(R.id.btn_choose_decades).isEnabled() || screen.findViewById(R.id.btn_choose_languages).isEnabled());
	}
}

/*
 * Takes a new user from the profile to the favourites and checks what gets saved. Age is entered
 * on ProfileActivity, FavoritesActivity opens from the intent it starts, then a genre, an artist
 * suggestion, a language and two decades are picked, and saving leads to QuickStartActivity. The
 * backend's user record is then checked, edited, and read back through fresh screens to show the
 * values survive a load and an unchanged save. open() must finish loading before pick() is used,
 * since the pager and the dialog fragments exist only after the load. Other tests cover a load
 * that fails after the session ends, the info link, a year too long for a number, and rotation.
 */
package fi.fenrotec.mobile.android.tempo;

import static fi.fenrotec.mobile.android.tempo.ProfileActivityTest.age;
import static fi.fenrotec.mobile.android.tempo.ProfileActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fi.fenrotec.mobile.android.tempo.stubs.BackendServer;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new user goes on from the profile to the favourites, which are saved and read back. */
public class FavoritesActivityTest extends TempoTestBase {

	private static FavoritesActivity open(Intent intent) {
		FavoritesActivity favorites;
		// a tab tapped before the profile has come does nothing (the stand-in answers once let go)
		synchronized (backend) {
			favorites = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
			favorites.findViewById(R.id.tab_artist_button).performClick();
		}
		// A non-null adapter on the pager is taken as the sign that loading is done.
		waitFor(() -> ((ViewPager) favorites.findViewById(R.id.fragment_pager)).getAdapter() != null);
		return favorites;
	}

	/** Opens the dialog of the button, picks the rows and presses OK. */
	private static void pick(FavoritesActivity favorites, int button, String tag, int... rows) {
		// Advances the main looper by a second before the click, so the click does not come
		// straight after a previous dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		favorites.findViewById(button).performClick();
		// A DialogFragment is added only when the looper runs its pending transaction, so
		// findFragmentByTag would return null without this idle.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) favorites.getFragmentManager().findFragmentByTag(tag);
		ListView list = (ListView) dialog.getDialog().findViewById(R.id.list);
		for (int row : rows) {
			// Each row is built fresh from the adapter and clicked directly, so the pick goes
			// through the row's own click listener and not through the ListView's item click.
			list.getAdapter().getView(row, null, list).performClick();
		}
		dialog.getDialog().findViewById(R.id.list_ok_button).performClick();
		// Lets the work posted by OK, including closing the dialog, finish before the caller goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void saveAndWait(FavoritesActivity favorites) {
		favorites.findViewById(R.id.btn_save).performClick();
		// A save ends by starting QuickStartActivity. The test waits for that start, then checks
		// it and takes it off the queue.
		waitFor(() -> shadowOf(favorites).peekNextStartedActivity() != null);
		assertEquals(QuickStartActivity.class.getName(), nextStarted(favorites));
	}

	@Test
	public void newUserSavesFavouritesAndGetsThemBack() throws Exception {
		String email = signIn();
		// With CAME_FROM set to login, Next is expected to lead on to FavoritesActivity.
		Intent fromLogin = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("CAME_FROM", "login");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, fromLogin).setup().get();
		// The age field is filled only after the profile has loaded, so a non-empty age marks the
		// load as done.
		waitFor(() -> age(profile).length() > 0);
		age(profile).setText("30");
		click(profile, R.string.label_next);
		waitFor(profile::isFinishing);
		// Once the profile has finished, its loading dialog must already be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(FavoritesActivity.class.getName(), next.getComponent().getClassName());

		FavoritesActivity favorites = open(next);
		GridView genres = (GridView) favorites.findViewById(R.id.gridview_genres);
		// One tap on the first tile; the saved genre ids later read [1,2,3].
		genres.performItemClick(genres.getAdapter().getView(0, null, genres), 0, 0);
		((EditText) favorites.findViewById(R.id.artist_search_edit_text)).setText("Luna");
		ListView artists = (ListView) favorites.findViewById(R.id.artist_suggestion_list);
		// The suggestion list fills once the search answers, and its first row is saved as artist
		// id 4.
		waitFor(() -> artists.getAdapter().getCount() > 0);
		artists.performItemClick(artists.getAdapter().getView(0, null, artists), 0, 0);
		// Language row 1 is saved as fi. Decade rows 2 and 4 are saved as the ranges [1960,1969]
		// and [1980,1989].
		pick(favorites, R.id.btn_choose_languages, "languagedialog", 1);
		pick(favorites, R.id.btn_choose_decades, "decadedialog", 2, 4);
		saveAndWait(favorites);

		BackendServer.User user = backend.users().get(email);
		assertEquals("[1,2,3]", user.favoriteGenreIds.toString());
		assertEquals("[\"fi\"]", user.favoriteLanguageCodes.toString());
		assertEquals("[4]", user.favoriteArtistIds.toString());
		assertEquals("[[1960,1969],[1980,1989]]", user.favoriteYears.toString());

		// a new screen reads them from the server and keeps them when saved unchanged
		user.favoriteYears = new org.json.JSONArray("[[1980,1989]]");
		saveAndWait(open(new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class)));
		assertEquals("[1,2,3]", user.favoriteGenreIds.toString());
		assertEquals("[\"fi\"]", user.favoriteLanguageCodes.toString());
		assertEquals("[4]", user.favoriteArtistIds.toString());
		assertEquals("[[1980,1989]]", user.favoriteYears.toString());

		// a single favourite year is read as a range of that year
		user.favoriteYears = new org.json.JSONArray("[[2000]]");
		saveAndWait(open(new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class)));
		assertEquals("[[2000,2000]]", user.favoriteYears.toString());
	}

	@Test
	public void failedLoadClosesTheDialog() throws Exception {
		signIn();
		// Once the session has ended on the server, the screen's load fails. The wait then watches
		// for the token to become n/a.
		send("DELETE", "api/v1/sessions", null, 200);
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		waitFor(() -> Utils.getAuthenticationToken(favorites).equals("n/a"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The genre info links to its page; the decade dialog takes a year too long for a number; the list dialogs close when rotated. */
	@Test
	public void genreInfoLinksAndDialogsTakeBadYearsAndRotation() throws Exception {
		signIn();
		ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
		FavoritesActivity favorites = controller.get();
		waitFor(() -> ((ViewPager) favorites.findViewById(R.id.fragment_pager)).getAdapter() != null);
		shadowOf(favorites).clickMenuItem(R.id.menu_button_info);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TextView info = (TextView) ((DialogFragment) favorites.getFragmentManager().findFragmentByTag("info_dialog")).getDialog().findViewById(R.id.text_info);
		// The info text must carry exactly one link, and it must end in the genres PDF path.
		URLSpan[] links = ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertTrue(links[0].getURL().endsWith("/Genres%20explained%20for%20website.pdf"));

		favorites.findViewById(R.id.btn_choose_decades).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog decades = ((DialogFragment) favorites.getFragmentManager().findFragmentByTag("decadedialog")).getDialog();
		// The range switch is turned on so that the two year fields are used.
		decades.findViewById(R.id.switch_range).performClick();
		((EditText) decades.findViewById(R.id.edittext_year_from)).setText("1990");
		((EditText) decades.findViewById(R.id.edittext_year_to)).setText("19999999999");
		decades.findViewById(R.id.list_ok_button).performClick();
		assertEquals(favorites.getString(R.string.toast_tempo_check_input), ShadowToast.getTextOfLatestToast());
		assertTrue(decades.isShowing());

		// Rotated with the decade and language dialogs open: the system makes them anew without their data, and they close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		favorites.findViewById(R.id.btn_choose_languages).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// recreate() rebuilds the activity as a rotation does, and the new activity's fragment
		// manager must hold neither dialog.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(controller.get().getFragmentManager().findFragmentByTag("decadedialog"));
		assertNull(controller.get().getFragmentManager().findFragmentByTag("languagedialog"));
	}
}

/*
 * Drives the profile screen against the backend the tests sign in to, then reads back the user
 * record that `backend.users()` keeps under the email `signIn` returns. `openProfile` builds the
 * screen and blocks until the profile has been applied. `click` presses buttons found by their
 * label. `changePassword` runs the password dialog from opening to OK, idling the main looper so
 * the fragment and its results exist before the caller checks them.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import fi.fenrotec.mobile.android.tempo.stubs.BackendServer;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile is loaded, edited and saved, and the password changed. */
public class ProfileActivityTest extends TempoTestBase {

	/** Starts the profile screen and waits until the profile has come from the server. */
	static ProfileActivity openProfile() {
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// The age field gaining text is taken as the sign that the server's profile answer has
		// reached the screen.
		waitFor(() -> age(profile).length() > 0);
		return profile;
	}

	static EditText age(Activity activity) {
		return (EditText) activity.findViewById(R.id.et_age);
	}

	/** Clicks the button showing the given text (the layout's onClick buttons have no id). */
	static void click(Activity activity, int label) {
		ArrayList<View> found = new ArrayList<View>();
		// Matches every view in the window whose text contains the label, ignoring case. If no
		// view matches, `get(0)` below throws; if several match, only the first one found is
		// pressed.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void editedProfileIsSavedToTheServer() throws Exception {
		String email = signIn();
		ProfileActivity profile = openProfile();
		age(profile).setText("34");
		// One click on each switch flips it from the state the loaded profile gave it. The checks
		// below expect gender to end as "m" and explicit lyrics to end on.
		profile.findViewById(R.id.switch_gender).performClick();
		profile.findViewById(R.id.switch_explisit_content).performClick();
		click(profile, R.string.label_save);
		// Waiting for the screen to finish is what lets the checks below see the values the save
		// sent.
		waitFor(profile::isFinishing);

		BackendServer.User user = backend.users().get(email);
		assertEquals(Integer.valueOf(34), user.age);
		assertEquals("m", user.gender);
		assertTrue(user.explicitLyrics);
		assertEquals(profile.getString(R.string.profileactivity_toast_updated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyAgeIsRefused() throws Exception {
		String email = signIn();
		ProfileActivity profile = openProfile();
		age(profile).setText("");
		// With the age empty, the save is refused before anything is sent. The toast appears and
		// the screen stays open.
		click(profile, R.string.label_save);
		assertEquals(profile.getString(R.string.profileactivity_dialog_toast_textfields_fillall), ShadowToast.getTextOfLatestToast());
		assertFalse(profile.isFinishing());
		// The record's age is still null, so no update reached the server.
		assertNull(backend.users().get(email).age);
	}

	@Test
	public void profileThatCannotLoadClosesTheDialog() throws Exception {
		signIn();
		// the session has ended elsewhere
		send("DELETE", "api/v1/sessions", null, 200);
		// Built directly rather than through `openProfile`, because the profile never loads here
		// and the age wait would not end.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		// The failed load resets the stored token to "n/a"; that reset is the event this waits
		// for.
		waitFor(() -> Utils.getAuthenticationToken(profile).equals("n/a"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(profile.getString(R.string.profileactivity_toast_not_logged_in), ShadowToast.getTextOfLatestToast());
	}

	private static DialogFragment changePassword(ProfileActivity profile, String password) {
		click(profile, R.string.label_change_password);
		// Idling runs the fragment transaction so the dialog can be found by its tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The password dialog is expected under the tag "dialog".
		DialogFragment dialog = (DialogFragment) profile.getFragmentManager().findFragmentByTag("dialog");
		((EditText) dialog.getDialog().findViewById(R.id.et_newuserpass1)).setText(password);
		((EditText) dialog.getDialog().findViewById(R.id.et_newuserpass2)).setText(password);
		dialog.getDialog().findViewById(R.id.btn_ok).performClick();
		// Idling again lets the OK click's toast and any dismissal happen before the caller
		// asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void changedPasswordLogsIn() throws Exception {
		String email = signIn();
		ProfileActivity profile = openProfile();
		// Both password fields get the same value, so only the server-side rules decide the
		// outcome.
		changePassword(profile, "newsecret9");
		assertEquals(profile.getString(R.string.profileactivity_dialog_toast_save), ShadowToast.getTextOfLatestToast());
		click(profile, R.string.label_save);
		waitFor(profile::isFinishing);

		// A fresh login screen proves the server stored the new password, since the old one is no
		// longer used.
		TempoLoginRegisterActivity login = Robolectric.buildActivity(TempoLoginRegisterActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_login_password)).setText("newsecret9");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		// A successful login opens the home screen.
		assertEquals(QuickStartActivity.class.getName(), nextStarted(login));
	}

	@Test
	public void tooShortPasswordIsRefused() throws Exception {
		String email = signIn();
		ProfileActivity profile = openProfile();
		// A seven-character password is refused. The dialog stays up, and the account keeps the
		// password it was created with.
		DialogFragment dialog = changePassword(profile, "1234567");
		assertEquals(profile.getString(R.string.passwordchangedialogfragment_too_short), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.getDialog().isShowing());
		assertEquals("secret123", backend.users().get(email).password);
	}
}

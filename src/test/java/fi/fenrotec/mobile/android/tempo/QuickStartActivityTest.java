/*
 * Exercises the home screen by setting fields on the server's user record before the screen loads
 * its profile. Each test then checks which dialogs, ads and stored flags follow. `open` clears the
 * stored "new_user" preference and waits for it to reappear, which marks the profile answer as
 * handled. `profileRequests` counts profile GETs sent with the current token, so reloads on resume
 * can be tracked. `shown` finds the newest showing dialog that holds a given text; tests press its
 * buttons and read the flags back through `Utils`.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.stubs.BackendServer;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The home screen, its profile load, its dialogs, its ads and its buttons. */
public class QuickStartActivityTest extends TempoTestBase {

	/**
	 * One hour in milliseconds, used to place `expiresAt` relative to now. For example, 36 * HOUR
	 * = 129,600,000 ms ahead.
	 */
	private static final long HOUR = 3600 * 1000L;

	/** How many times the signed-in user's profile was asked for. */
	private static int profileRequests() {
		int count = 0;
		// Iterates over a copy of the received list, because the app's requests may still be
		// arriving while this counts.
		for (BackendServer.Received r : new ArrayList<>(backend.received())) {
			// Only GETs carrying the current token are counted, so requests made under an earlier
			// sign-in are left out.
			if (r.path.equals("/api/v1/profile") && r.method.equals("GET")
					&& Utils.getAuthenticationToken(RuntimeEnvironment.getApplication()).equals(r.headers.getFirst("X-User-Token"))) {
				count++;
			}
		}
		return count;
	}

	/** Starts the home screen and waits until the profile it asked for has been handled. */
	private static ActivityController<QuickStartActivity> open() {
		// Removed first so the wait below cannot be satisfied by a value left over from an earlier
		// start.
		RuntimeEnvironment.getApplication().getSharedPreferences("fi.fenrotec.mobile.android.tempo", 0).edit().remove("new_user").commit();
		ActivityController<QuickStartActivity> home = Robolectric.buildActivity(QuickStartActivity.class).setup();
		waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("fi.fenrotec.mobile.android.tempo", 0).contains("new_user"));
		return home;
	}

	/** The latest showing dialog holding a view with the given text, or null. */
	private static Dialog shown(CharSequence text) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from newest to oldest, so a dialog from the latest start wins over older ones
		// still in the list.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Dialog dialog = dialogs.get(i);
			ArrayList<View> found = new ArrayList<View>();
			// Dismissed dialogs and dialogs without a window are skipped, so null means the text
			// is on no showing dialog.
			if (dialog.isShowing() && dialog.getWindow() != null) {
				dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
				if (!found.isEmpty()) {
					return dialog;
				}
			}
		}
		return null;
	}

	@Test
	public void newFreeUserIsWelcomedSeesAdsAndTheRateDialogAndTheButtonsLeadOn() throws Exception {
		signIn();
		ActivityController<QuickStartActivity> controller = open();
		QuickStartActivity home = controller.get();
		// The first start asks for the profile exactly once.
		assertEquals(1, profileRequests());
		assertFalse(Utils.isPremium(home));
		assertTrue(Utils.isNewUser(home));

		Dialog welcome = shown(home.getString(R.string.label_dialog_welcome_text));
		assertNotNull(welcome);
		TextView ok = (TextView) welcome.findViewById(R.id.button_ok_dialog);
		assertEquals(home.getString(R.string.welcome_dialog_button_text), ok.getText().toString());
		ok.performClick();
		assertFalse(welcome.isShowing());
		// Pressing OK stores the flag that keeps the welcome from showing again.
		assertTrue(Utils.getNotShowWelcomeDialog(home));
		// a free account: the ad banner is shown (the ad service can't be reached, so it loads nothing)
		assertEquals(View.VISIBLE, home.findViewById(R.id.ads_placeholder).getVisibility());

		home.findViewById(R.id.btn_play_mixes).performClick();
		assertEquals(ChooseMixCategory.class.getName(), nextStarted(home));
		home.findViewById(R.id.btn_create_own_playlist).performClick();
		assertEquals(StartRunActivity.class.getName(), nextStarted(home));

		// every return reloads the profile; the welcome stays away; the fifth asks for a rating
		assertNull(shown("Rate this app"));
		// Each pause and resume must add exactly one profile request. After i = 5 there have been
		// five, counting the first start.
		for (int i = 2; i <= 5; i++) {
			controller.pause().resume();
			// Copied into an effectively final local so the lambda can read it.
			int requests = i;
			waitFor(() -> profileRequests() == requests);
		}
		// Lets anything posted to the main looper, such as a dialog, run before the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shown(home.getString(R.string.label_dialog_welcome_text)));
		assertNotNull(shown("Rate this app"));
	}

	@Test
	public void premiumAccountIsNotWelcomedAndLaterStartsShowNoAds() throws Exception {
		String email = signIn();
		// Set on the record before `open`, so the profile answer carries the premium state.
		backend.users().get(email).premium = true;
		open();
		assertTrue(Utils.isPremium(RuntimeEnvironment.getApplication()));
		assertNull(shown(RuntimeEnvironment.getApplication().getString(R.string.label_dialog_welcome_text)));

		// The second start happens with premium already stored, and it hides the ad placeholder.
		QuickStartActivity later = open().get();
		assertEquals(View.GONE, later.findViewById(R.id.ads_placeholder).getVisibility());
	}

	@Test
	public void expiryDialogsFollowExpiresAt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// a day and a half left: the reminder, once
		String email = signIn();
		// Thirty-six hours ahead is inside the reminder window but not yet expired.
		backend.users().get(email).expiresAt = System.currentTimeMillis() + 36 * HOUR;
		open();
		Dialog reminder = shown(app.getString(R.string.label_dialog_reminder_text));
		assertNotNull(reminder);
		reminder.findViewById(R.id.button_ok_dialog).performClick();
		assertFalse(reminder.isShowing());
		assertTrue(Utils.getReminderAccount(app));
		// The stored reminder flag keeps the second start from showing the reminder again.
		open();
		assertNull(shown(app.getString(R.string.label_dialog_reminder_text)));

		// expired: the after-expiry dialog, whose subscribe button leads to the profile
		email = signIn();
		// Twenty-four hours in the past counts as expired.
		backend.users().get(email).expiresAt = System.currentTimeMillis() - 24 * HOUR;
		QuickStartActivity home = open().get();
		Dialog expired = shown(app.getString(R.string.label_dialog_expired_text));
		assertNotNull(expired);
		expired.findViewById(R.id.button_subscribe_dialog).performClick();
		assertFalse(expired.isShowing());
		assertTrue(Utils.getReminderExpired(app));
		assertEquals(ProfileActivity.class.getName(), nextStarted(home));
	}

	@Test
	public void mobileDataWarningUntilRememberedAndPromptWhenLocationIsOff() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The active network is a connected mobile one, which triggers the data warning.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS and network location are both switched off, which triggers the location prompt.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		signIn();

		// OK without "remember" lets it come back on the next start
		open();
		Dialog warning = shown(app.getString(R.string.dialog_text_data_warning));
		assertNotNull(warning);
		warning.findViewById(R.id.dialog_button_ok).performClick();
		assertFalse(warning.isShowing());
		// OK without "remember" leaves the warning switched on.
		assertTrue(Utils.isShowDatawarn(app));
		QuickStartActivity home = open().get();
		warning = shown(app.getString(R.string.dialog_text_data_warning));
		((CheckBox) warning.findViewById(R.id.dialog_checkbox_remember)).setChecked(true);
		// With "remember" ticked, OK turns the warning off for later starts.
		warning.findViewById(R.id.dialog_button_ok).performClick();
		assertFalse(Utils.isShowDatawarn(app));

		// location off: the prompt opens the location settings
		AlertDialog prompt = (AlertDialog) shown(app.getString(R.string.gps_network_not_enabled));
		assertNotNull(prompt);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

		// A third start after "remember" shows no data warning.
		open();
		assertNull(shown(app.getString(R.string.dialog_text_data_warning)));
	}

	@Test
	public void serverFailureLoadingTheProfileIsShown() throws Exception {
		signIn();
		// Only the next profile request gets this 500 answer with an errors array.
		backend.answerNext("/api/v1/profile", 500, "{\"errors\":[\"Internal server error\"]}");
		// Built without `open`, whose wait depends on "new_user" being stored, which this failure
		// path is not relied on to do.
		Robolectric.buildActivity(QuickStartActivity.class).setup();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast shows the first message from the errors array as it stands.
		assertEquals("Internal server error", ShadowToast.getTextOfLatestToast());
	}
}

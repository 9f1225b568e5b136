/*
 * Tests TempoLoginRegisterActivity against BackendServer: e-mail registration and login, a wrong
 * password, an empty field, Facebook login, and logout from the home and help screens. Most cases
 * open the screen with no token stored through submit. They then use next to wait for the screen
 * to move on, and token to read what the app has stored. The tests expect "n/a" from token when
 * nothing is stored, and a longer string when a login succeeded.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Registration, login with e-mail or Facebook, server errors; logout lands here. */
public class TempoLoginRegisterActivityTest extends TempoTestBase {

	/**
	 * Reads the token from the same Utils storage that TempoTestBase.send puts into the
	 * X-User-Token header.
	 */
	private static String token() {
		return Utils.getAuthenticationToken(RuntimeEnvironment.getApplication());
	}

	/** Opens the screen with no token stored, types the e-mail and password and presses the button. */
	private static Activity submit(String email, String password, int button) {
		// signIn stores a token, so deleting it first makes each case start signed out.
		Utils.deleteAuthenticationToken(RuntimeEnvironment.getApplication());
		Activity login = Robolectric.buildActivity(TempoLoginRegisterActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(button).performClick();
		return login;
	}

	/** Waits for the screen to move on and returns where it went. */
	private static Intent next(Activity activity) {
		// peek leaves the intent in place for the check, and the get that follows removes it from
		// the started list.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertNewUserOnProfile(Activity login) {
		Intent next = next(login);
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		// A new account goes to the profile with CAME_FROM set to "login", and the login screen
		// must finish.
		assertEquals("login", next.getStringExtra("CAME_FROM"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void registeringANewUserStoresTheTokenAndOpensTheProfile() {
		// BackendServer keeps its accounts for the whole JVM and answers 422 to an address it
		// already has. A random address keeps this registration new on every run.
		String email = "new-" + UUID.randomUUID() + "@example.com";
		Activity login = submit(email, "secret123", R.id.btn_register);
		assertNewUserOnProfile(login);
		assertEquals("secret123", backend.users().get(email).password);
		// BackendServer's tokens are UUID strings, 36 characters long, so any saved token passes
		// this check while "n/a" (3) does not.
		assertTrue(token().length() > 10);
	}

	@Test
	public void loggingInWithTheRightPasswordOpensHome() throws Exception {
		// signIn registers with the password secret123, and BackendServer's e-mail login compares
		// it with the X-User-Password header.
		String email = signIn();
		Activity login = submit(email, "secret123", R.id.btn_login);
		// A known account answers 200 rather than 201 and goes to QuickStartActivity, not to the
		// profile as a new one does.
		assertEquals(QuickStartActivity.class.getName(), next(login).getComponent().getClassName());
		assertTrue(token().length() > 10);
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndStoresNoToken() throws Exception {
		String email = signIn();
		Activity login = submit(email, "wrong", R.id.btn_login);
		// "Invalid login" is BackendServer's 401 error text, so the toast shows the server's own
		// message.
		waitFor(() -> "Invalid login".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("n/a", token());
	}

	@Test
	public void anEmptyFieldIsRefusedBeforeAnyRequest() throws Exception {
		// Request count before the clicks; the screen must refuse the empty password without any
		// request reaching the server.
		int requests = backend.received().size();
		Activity login = submit("someone@example.com", "", R.id.btn_login);
		assertEquals(login.getString(R.string.loginregisteractivity_toast_fill_fields), ShadowToast.getTextOfLatestToast());
		// Register is pressed too, and the 500 ms of real time gives any request that either click
		// started time to arrive before the count is compared.
		login.findViewById(R.id.btn_register).performClick();
		Thread.sleep(500);
		assertEquals(requests, backend.received().size());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void facebookHandsItsTokenToTheServerAndANewUserGoesToTheProfile() {
		// The Facebook button needs neither field, so both are left empty.
		Activity login = submit("", "", R.id.btn_login_facebook);
		// The SDK goes as far as its own login screen; Facebook's service can't be reached here.
		assertEquals(FacebookActivity.class.getName(), next(login).getComponent().getClassName());

		// What the SDK does once Facebook answers: it hands the registered callback the token.
		Map<Integer, Object> callbacks = ReflectionHelpers.getField(TempoApplication.getFbCallback(), "callbacks");
		FacebookCallback<LoginResult> callback = ReflectionHelpers.getField(
				callbacks.get(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()), "val$callback");
		// A fresh token gives a new "facebook:" key in BackendServer, so the login answers 201 and
		// the user counts as new.
		String facebookToken = "fb-" + UUID.randomUUID();
		// Only the token string matters to BackendServer; the app id "1000000000000" and user id
		// "42" are fillers for the SDK's constructor.
		callback.onSuccess(new LoginResult(new AccessToken(facebookToken, "1000000000000", "42", null, null, null,
				null, null, null, null), Collections.<String>emptySet(), Collections.<String>emptySet()));

		assertNewUserOnProfile(login);
		assertTrue(backend.users().containsKey("facebook:" + facebookToken));
		assertTrue(token().length() > 10);
	}

	@Test
	public void loggingOutFromHomeOrHelpLandsHereWithTheTokenGone() throws Exception {
		signIn();
		// Only requests after this count are searched below, so a logout from an earlier test
		// cannot satisfy the wait.
		int requests = backend.received().size();
		Activity home = Robolectric.buildActivity(QuickStartActivity.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.menu_button_logout);
		// From home, the intent to the login screen and the removal of the token are both there
		// right after the click, with no waiting.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(TempoLoginRegisterActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("n/a", token());
		// The DELETE of the session is waited for only after the login screen is built from the
		// intent that home started.
		Robolectric.buildActivity(TempoLoginRegisterActivity.class, next).setup();
		waitFor(() -> backend.received().subList(requests, backend.received().size()).stream()
				.anyMatch(r -> r.method.equals("DELETE") && r.path.equals("/api/v1/sessions")));

		// The help screen does the same once the server has ended the session.
		signIn();
		Activity help = Robolectric.buildActivity(InstructionsActivity.class).setup().get();
		shadowOf(help).clickMenuItem(R.id.menu_button_logout);
		// Here the intent is waited for, since the help screen moves on only after the server's
		// answer.
		assertEquals(TempoLoginRegisterActivity.class.getName(), next(help).getComponent().getClassName());
		assertEquals("n/a", token());
	}
}

/*
 * Starts the app the way the launcher does and checks WelcomeActivity's do-not-show-again box and
 * Next button, the terms screen, and the help and privacy menus. Within a test, the choice saved
 * through Utils carries over to a second launch, which the first test relies on. Activity changes
 * are read with nextStarted, which removes the intent it returns, so an intent that is not checked
 * must be drained first.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start from the launcher, the terms, and a privacy page. */
public class WelcomeActivityTest extends TempoTestBase {

	/**
	 * Checks that the manifest's launch intent names WelcomeActivity, then builds the screen with
	 * that intent.
	 */
	private Activity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
	}

	@Test
	public void welcomeShowsAndDontShowAgainSkipsItOnTheNextStart() {
		// Robolectric creates the application class named in the manifest, so the app runs with
		// its own TempoApplication.
		assertTrue(RuntimeEnvironment.getApplication() instanceof TempoApplication);
		Activity welcome = launch();
		CheckBox skip = (CheckBox) welcome.findViewById(R.id.checkbox_skip_welcome);
		assertEquals(welcome.getString(R.string.dialog_text_remember), skip.getText().toString());
		assertEquals(welcome.getString(R.string.label_next),
				((TextView) welcome.findViewById(R.id.btn_next)).getText().toString());

		// The first start asks for two permissions at once; the later launch grants two, storage
		// and location.
		assertEquals(2, shadowOf(welcome).getLastRequestedPermission().requestedPermissions.length);
		skip.setChecked(true);
		welcome.findViewById(R.id.btn_next).performClick();
		assertEquals(TermsAndConditionActivity.class.getName(), nextStarted(welcome));
		// Next with the box ticked must store the choice right away, before any later launch reads
		// it.
		assertTrue(Utils.getDoNotShowWelcome(welcome));

		// The second launch starts with the choice stored and both permissions held. It must
		// finish at once and go straight on to the terms.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		Activity later = launch();
		assertTrue(later.isFinishing());
		assertEquals(TermsAndConditionActivity.class.getName(), nextStarted(later));
	}

	@Test
	public void skipWithoutTheBoxShowsWelcomeAgainAndInstructionsLeadToHelp() {
		Activity welcome = launch();
		welcome.findViewById(R.id.btn_next).performClick();
		assertFalse(Utils.getDoNotShowWelcome(welcome));
		// Removes the terms intent started by Next, so the next nextStarted returns the one from
		// the help menu.
		shadowOf(welcome).getNextStartedActivity();
		shadowOf(welcome).clickMenuItem(R.id.menu_button_help);
		assertEquals(InstructionsActivity.class.getName(), nextStarted(welcome));
	}

	@Test
	public void acceptingTheTermsLeadsToLoginOrHomeWithAToken() throws Exception {
		Activity terms = Robolectric.buildActivity(TermsAndConditionActivity.class).setup().get();
		((TermsAndConditionActivity) terms).acceptTerms(null);
		assertEquals(TempoLoginRegisterActivity.class.getName(), nextStarted(terms));

		signIn();
		terms = Robolectric.buildActivity(TermsAndConditionActivity.class).setup().get();
		terms.findViewById(R.id.btn_accept_terms).performClick();
		// Once signIn has stored a token, the same button goes to QuickStartActivity and closes
		// the terms screen.
		assertEquals(QuickStartActivity.class.getName(), nextStarted(terms));
		assertTrue(terms.isFinishing());
	}

	@Test
	public void privacyMenuOpensThePageInWebViewActivity() {
		Activity welcome = launch();
		shadowOf(welcome).clickMenuItem(R.id.menu_button_privacy);
		Intent page = shadowOf(welcome).getNextStartedActivity();
		Activity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		// The WebView is taken as the first child of the content frame, which is where
		// WebViewActivity's layout is expected to put it.
		WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric's WebView records the URL passed to it without loading it, so no network
		// access is needed.
		assertEquals("http://company.example/en/privacy-policy", shadowOf(view).getLastLoadedUrl());
	}
}

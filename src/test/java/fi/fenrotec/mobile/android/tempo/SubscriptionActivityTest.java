/*
 * Goes from ProfileActivity's subscribe button into SubscriptionActivity and presses subscribe
 * with BillingService set to decline or to pay. A declined purchase must leave the screen open,
 * show the failure text and leave the premium flag false both in the app and in BackendServer's
 * user. A paid one must finish the screen, set premium on both sides, and make a newly built
 * StartRunActivity enable its playlist buttons.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.stubs.BillingService;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Subscription: ProfileActivity's button opens SubscriptionActivity, which buys premium. */
public class SubscriptionActivityTest extends TempoTestBase {

	/**
	 * setPaid is a static call, so the paid state would outlast the test in the same JVM. It is
	 * reset to false after every test.
	 */
	@After
	public void unpaid() {
		BillingService.setPaid(false);
	}

	private static SubscriptionActivity openFromProfile() {
		ProfileActivity profile = ProfileActivityTest.openProfile();
		profile.findViewById(R.id.btn_subcription).performClick();
		// getNextStartedActivity also removes the intent from the started list, and the screen is
		// built from it so that it receives whatever the profile screen put in it.
		Intent intent = shadowOf(profile).getNextStartedActivity();
		assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
	}

	@Test
	public void unpaidPurchaseIsShownAndGivesNoPremium() throws Exception {
		String email = signIn();
		SubscriptionActivity subscription = openFromProfile();
		// No waiting follows the click: the declined purchase must be reported during the click
		// itself.
		subscription.findViewById(R.id.btn_subscribe).performClick();

		assertEquals(subscription.getString(R.string.subscriptionactivity_text_failed, "Payment declined"),
				((TextView) subscription.findViewById(R.id.tv_subscription_status)).getText().toString());
		assertFalse(subscription.isFinishing());
		assertFalse(Utils.isPremium(subscription));
		// BackendServer keys e-mail accounts by address, so this is the user that signIn created.
		assertFalse(backend.users().get(email).premium);
	}

	@Test
	public void paidPurchaseMakesThePlaylistButtonsWork() throws Exception {
		String email = signIn();
		BillingService.setPaid(true);
		SubscriptionActivity subscription = openFromProfile();
		subscription.findViewById(R.id.btn_subscribe).performClick();
		// BackendServer sets premium only when BillingService.isPaidToken accepts the receipt's
		// purchase token. The screen finishes once that answer has arrived.
		waitFor(subscription::isFinishing);

		assertTrue(backend.users().get(email).premium);
		assertTrue(Utils.isPremium(subscription));
		// The screen is built only after premium was granted, so the enabled buttons reflect the
		// new state when the screen is created.
		StartRunActivity startRun = Robolectric.buildActivity(StartRunActivity.class).setup().get();
		assertTrue(startRun.findViewById(R.id.btn_new_playlist).isEnabled());
		assertTrue(startRun.findViewById(R.id.btn_saved_playlists).isEnabled());
	}
}

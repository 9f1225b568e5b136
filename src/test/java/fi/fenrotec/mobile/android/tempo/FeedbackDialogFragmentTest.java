/*
 * Opens the feedback dialog from the home screen's menu, sends a uniquely stamped text, and waits
 * for the thank-you toast. It then checks that the backend's newest feedback is that text and that
 * the fragment is gone. A second round cancels the dialog right after sending and waits for the
 * text to arrive plus another second, so the answer comes back after the fragment has already been
 * removed.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.widget.EditText;

import fi.fenrotec.mobile.android.tempo.fragment.FeedbackDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Feedback from the home screen's menu reaches the server and the user is thanked. */
public class FeedbackDialogFragmentTest extends TempoTestBase {

	@Test
	public void feedbackIsSentAndTheUserThanked() throws Exception {
		signIn();
		QuickStartActivity home = Robolectric.buildActivity(QuickStartActivity.class).setup().get();
		shadowOf(home).clickMenuItem(R.id.menu_button_feedback);
		shadowOf(Looper.getMainLooper()).idle();
		// The menu's dialog fragment is found under the tag "dialog".
		DialogFragment feedback = (DialogFragment) home.getFragmentManager().findFragmentByTag("dialog");
		assertTrue(feedback instanceof FeedbackDialogFragment);
		assertTrue(feedback.getDialog().isShowing());

		// The nanoTime suffix makes the text unique, so the match below finds this run's feedback
		// and not an older one.
		String text = "Great songs, more metal please " + System.nanoTime();
		((EditText) feedback.getDialog().findViewById(R.id.edittext_feedback)).setText(text);
		feedback.getDialog().findViewById(R.id.button_send_feedback).performClick();
		// The toast text is compared only once a toast exists.
		waitFor(() -> ShadowToast.getLatestToast() != null
				&& home.getString(R.string.feedbackdialogfragment_toast_feedback_send).equals(ShadowToast.getTextOfLatestToast()));
		// The newest stored feedback must be exactly the sent text.
		assertEquals(text, backend.feedbacks().get(backend.feedbacks().size() - 1));
		assertFalse(feedback.isAdded());

		// Cancelled while the feedback is on its way: it still arrives, and its answer finds the dialog gone.
		shadowOf(home).clickMenuItem(R.id.menu_button_feedback);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment cancelled = (DialogFragment) home.getFragmentManager().findFragmentByTag("dialog");
		((EditText) cancelled.getDialog().findViewById(R.id.edittext_feedback)).setText(text + " again");
		cancelled.getDialog().findViewById(R.id.button_send_feedback).performClick();
		cancelled.getDialog().findViewById(R.id.button_cancel_feedback_dialog).performClick();
		// The extra second gives the server's answer time to reach the app after the feedback is
		// stored.
		long answered = System.currentTimeMillis() + 1000;
		waitFor(() -> backend.feedbacks().contains(text + " again") && System.currentTimeMillis() > answered);
		assertFalse(cancelled.isAdded());
	}
}

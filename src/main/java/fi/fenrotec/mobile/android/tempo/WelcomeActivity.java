/*
 * Shows the app's first screen, unless storage and fine location permission are both granted and
 * the user has saved the skip choice. In that case it goes straight to TermsAndConditionActivity
 * and finishes. When the screen is shown, it asks for both permissions. The checkbox can save the
 * skip choice before the user moves on to terms or instructions. A one-time guide dialog may open,
 * and its OK button clicks the activity's btn_next view. The options menu depends on whether the
 * stored authentication token differs from "n/a". Logout goes through TempoRequest with this
 * activity as listener, and only the success callback acts: it clears the token and restarts the
 * task at the terms screen.
 */
package fi.fenrotec.mobile.android.tempo;

import android.Manifest;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.fragment.FeedbackDialogFragment;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;

public class WelcomeActivity extends BaseActivity implements TempoRequestListener {

	/**
	 * Bound only when initUI inflates the welcome layout; the skip path finishes before this is
	 * set, so toSkip and toInstructions depend on that layout being shown.
	 */
	private CheckBox checkboxSkipWelcome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TAG", "app  1");

		// onCreate already runs on the UI thread, so runOnUiThread runs this block at once instead
		// of posting it; initUI must run first because the guide's OK button looks up btn_next in
		// the welcome layout.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initUI();
				// initUI finishes the activity when the welcome screen is skipped.
				if (!isFinishing()) {
					checkGuide();
				}

			}
		});

	}

	private void initUI() {
		// The saved skip choice counts only when both permissions are already granted; otherwise
		// the welcome screen is shown and both are requested, even if the flag is set.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (Utils.getDoNotShowWelcome(this)) {
				Intent intent = new Intent(this, TermsAndConditionActivity.class);
				startActivity(intent);
				// finish plus return keeps setContentView from running and makes onCreate's
				// isFinishing check skip the guide dialog.
				finish();
				return;
			}
		}
		Log.d("TAG", "show welcome screen");
		// requestWindowFeature has to come before setContentView; Android throws if it is called
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_welcome);
		checkboxSkipWelcome = (CheckBox) findViewById(R.id.checkbox_skip_welcome);
		// Asks for both permissions with request code 0 each time the welcome screen is shown.
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION }, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The string "n/a" marks a logged-out user, and TempoApiAsyncCall writes it on some 401
		// responses; a logged-in user sees profile and feedback, and logout stays hidden in both
		// branches.
		if (!Utils.getAuthenticationToken(this).equals("n/a")) {
			menu.findItem(R.id.menu_button_logout).setVisible(false);
			menu.findItem(R.id.menu_button_profile).setVisible(true);
			menu.findItem(R.id.menu_button_feedback).setVisible(true);
		} else {
			menu.findItem(R.id.menu_button_logout).setVisible(false);
			menu.findItem(R.id.menu_button_profile).setVisible(false);
			menu.findItem(R.id.menu_button_feedback).setVisible(false);

		}

		// Info is hidden on this screen whatever the login state.
		menu.findItem(R.id.menu_button_info).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After the switch, the superclass result is returned for every item, including the ones
		// handled here.
		switch (item.getItemId()) {

		case R.id.menu_button_feedback:
			FragmentManager fm = getFragmentManager();
			FeedbackDialogFragment feedbackDialogFragment = new FeedbackDialogFragment();
			feedbackDialogFragment.show(fm, "dialog");
			break;

		case R.id.menu_button_help:
			startActivity(new Intent(this, InstructionsActivity.class));
			break;

		case R.id.menu_button_privacy:
			Intent intentPrivacy = new Intent(this, WebViewActivity.class);
			// Privacy and terms open the same WebViewActivity and differ only in the address
			// stored under this one extra key.
			intentPrivacy.putExtra("URL_PRIVACY_TREMS",
					"http://company.example/en/privacy-policy");
			startActivity(intentPrivacy);
			break;
		case R.id.menu_button_terms:
			Intent intentTerms = new Intent(this, WebViewActivity.class);
			intentTerms.putExtra("URL_PRIVACY_TREMS",
					"http://company.example/en/terms-of-services");
			startActivity(intentTerms);
			break;
		case R.id.menu_button_profile:
			startActivity(new Intent(this, ProfileActivity.class));
			break;

		case R.id.menu_button_logout:
			// The activity itself is the listener, so the outcome comes back through the
			// TempoRequestListener methods below.
			TempoRequest.logoutFromTempo(this, this);
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes a View so it can serve as a layout click handler; saving happens only when the box is
	 * ticked, so an unticked box never clears an earlier saved choice, and this activity stays on
	 * the back stack.
	 */
	public void toSkip(View view) {
		if (checkboxSkipWelcome.isChecked()) {
			Utils.saveDoNotShowWelcome(this);
		}
		Intent intent = new Intent(this, TermsAndConditionActivity.class);
		startActivity(intent);
	}

	/**
	 * Same saving rule as toSkip, but it opens the instructions screen instead of terms.
	 */
	public void toInstructions(View view) {
		if (checkboxSkipWelcome.isChecked()) {
			Utils.saveDoNotShowWelcome(this);
		}
		Intent intent = new Intent(this, InstructionsActivity.class);
		startActivity(intent);
	}

	//******************* TempoRequestListener ******************

	@Override
	public void onRequestSucceed(TempoRequestResult result) throws IOException {
		// Clears the stored token first; NEW_TASK with CLEAR_TASK removes every activity in the
		// task, so back cannot return to logged-in screens.
		Utils.deleteAuthenticationToken(this);
		Intent terminate = new Intent(this, TermsAndConditionActivity.class);
		terminate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(terminate);
		finish();
	}

	/**
	 * This and the callbacks below are empty, so logout failures, timeouts and other outcomes
	 * leave the screen unchanged.
	 */
	@Override
	public void onAuthenticationNeeded(TempoRequestResult result) {}

	@Override
	public void onNoInternetOrLocation(TempoRequestResult result) {}

	@Override
	public void onClientErrorCode422(TempoRequestResult result) {}

	@Override
	public void onBackendErrorCode500(TempoRequestResult result) {}

	@Override
	public void onGeneralFailure(TempoRequestResult result) {}

	@Override
	public void onCreationRequestSucceed(TempoRequestResult result) {}

	@Override
	public void onConnectionTimeout(TempoRequestResult result) {}

	@Override
	public void onClientUpdateNeeded(TempoRequestResult result) {}

	/**
	 * Runs only while Utils.showBubbles reports true; the dialog's no button turns it off through
	 * Utils.hideGuide.
	 */
	private void checkGuide() {
		if (!Utils.showBubbles(getApplicationContext())) {
			return;
		}

		final Dialog dialog = new Dialog(WelcomeActivity.this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.first_time_dialog_layout);
		// Dimming is cleared and the background is black at alpha 1 out of 255, so the dialog is
		// almost fully see-through over the welcome screen.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		Drawable colorDrawable = new ColorDrawable(Color.BLACK);
		colorDrawable.setAlpha(1);
		dialog.getWindow().setBackgroundDrawable(colorDrawable);
		// Waits 100 ms off the UI thread, then builds and shows the dialog on the UI thread; an
		// interrupt is only printed, and the dialog is still shown.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The font is loaded from assets each time the dialog is built and applied
						// to both buttons and the explanation text.
						Typeface waffleFont = Typeface.createFromAsset(getAssets(), "fonts/WaffleRegular.otf");
						((TextView) dialog.findViewById(R.id.okshowguidebutton)).setTypeface(waffleFont);
						((TextView) dialog.findViewById(R.id.noshowguidebutton)).setTypeface(waffleFont);
						((TextView) dialog.findViewById(R.id.textViewExplanation)).setTypeface(waffleFont);
						dialog.findViewById(R.id.okshowguidebutton)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										// findViewById here is the activity's, not the dialog's,
										// so this clicks btn_next in the welcome layout and leaves
										// the dialog open.
										findViewById(R.id.btn_next).performClick();
									}
								});
						dialog.findViewById(R.id.noshowguidebutton)
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Stores the opt-out before dismissing, so later launches
										// skip the dialog.
										Utils.hideGuide(getApplicationContext());
										dialog.dismiss();
									}
								});
						dialog.show();
					}
				});
			}
		});
		t.start();
	}

}

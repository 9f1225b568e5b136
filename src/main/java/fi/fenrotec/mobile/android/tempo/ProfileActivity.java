/*
 * Shows and edits the user's backend profile (age, gender, explicit-lyrics flag) plus the locally
 * stored miles/km choice, reloading the profile on every resume. Each backend call first sets
 * mLastRequest, and the single onRequestSucceed callback switches on that field to either fill the
 * UI or move on after a save. mContinueTo, chosen from the launching intent or by saveProfile,
 * decides which screen follows a successful save. A progress dialog covers loading and toNext and
 * is dismissed by the success or failure callbacks. onStop finishes the activity, so leaving it
 * discards it.
 */
package fi.fenrotec.mobile.android.tempo;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.fragment.FeedbackDialogFragment;
import fi.fenrotec.mobile.android.tempo.fragment.PasswordChangeDialogFragment;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Profile;
import fi.fenrotec.mobile.android.tempo.util.Log;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ProfileActivity
	extends BaseActivity
	implements TempoRequestListener
{
	/*
	 * Constants
	 */
	public static final String TAG = "ProfileActivity";

	/*
	 * Variables
	 */
	private Profile mProfile;
	/**
	 * Raw JSON text of the last LOAD_PROFILE answer, forwarded unchanged to FavoritesActivity as
	 * the "profile_data" extra; null until the first load answers.
	 */
	private String profileData;
	/**
	 * Both branches of checkLastActivity assign PROFILE_NORMAL, so initUI wires the subscription
	 * button on every resume.
	 */
	private Layout currentLayout;
	private ProgressDialog progressDialog;

	// Request logic. Set the current request type before calling for a request,
	// and handle the result based on what type the result is.
	private RequestType mLastRequest;
	/**
	 * Set by checkLastActivity on each resume (FAVOURITES after login, otherwise START_RUN) and
	 * replaced by LAST_ACTIVITY in saveProfile; read only in the SAVE_PROFILE result branch.
	 */
	private ContinueTo mContinueTo;

	/*
	 * UI
	 */
	private EditText etAge;
	private Switch switchGender;
	private Switch switchExpl;
	private Switch switchMiKm;
	private Button btnSubscription;

	/*
	 * Enum declarations
	 */
	public enum Layout {
		PROFILE_NORMAL,
		PROFILE_FIRST_TIME
	}

	public enum ContinueTo {
		LAST_ACTIVITY,
		FAVOURITES,
		START_RUN
	}

	public enum RequestType {
		LOGOUT,
		SAVE_PROFILE,
		LOAD_PROFILE
	}

	@Override
	protected void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
	}

	/**
	 * Called on an Activity resume. Checks where the user came from and loads the profile.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Must run before initProfileActivity, because initUI reads currentLayout to decide
		// whether to look up btnSubscription.
		checkLastActivity();

		initProfileActivity();
	}

	/*
	 * Finishes the activity once it is no longer visible.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Because the activity finishes whenever it stops, opening SubscriptionActivity or another
		// screen from here removes it, and coming back means a new instance and a fresh profile
		// load.
		finish();
	}

	private void checkLastActivity()
	{
		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			// String.valueOf turns a missing extra into the text "null", so an absent CAME_FROM
			// compares unequal to "login" instead of throwing.
			String cameFrom = String.valueOf(extras.getString("CAME_FROM"));

			if (cameFrom.equals("login")) {
				currentLayout = Layout.PROFILE_NORMAL;
				mContinueTo = ContinueTo.FAVOURITES;
				return;
			}
		}

		currentLayout = Layout.PROFILE_NORMAL;
		mContinueTo = ContinueTo.START_RUN;
		// Up navigation is enabled only on the non-login path; the login path returns before
		// reaching this.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/*
	 * Menu creation
	 */
	@Override
	public boolean onCreateOptionsMenu(
		Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(
		Menu menu)
	{
		// A stored token equal to "n/a" counts as signed out, hiding logout and feedback; the
		// profile item stays hidden in both cases since this is the profile screen.
		if (!Utils.getAuthenticationToken(this).equals("n/a")) {
			menu.findItem(R.id.menu_button_logout).setVisible(true);
			menu.findItem(R.id.menu_button_profile).setVisible(false);
			menu.findItem(R.id.menu_button_feedback).setVisible(true);
		} else {
			menu.findItem(R.id.menu_button_logout).setVisible(false);
			menu.findItem(R.id.menu_button_profile).setVisible(false);
			menu.findItem(R.id.menu_button_feedback).setVisible(false);
		}
		menu.findItem(R.id.menu_button_info).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Menu button set, when selected various functions are called
	 */
	@Override
	public boolean onOptionsItemSelected(
		MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			// Help button pressed
			case R.id.menu_button_help:
				startActivity(new Intent(this, InstructionsActivity.class));
				break;
			// logout button pressed
			case R.id.menu_button_logout:
				// Marks the pending request so its result takes the LOGOUT branch; the token is
				// deleted and the login screen started without waiting for that result, and the
				// flags clear the task so Back cannot return here.
				mLastRequest = RequestType.LOGOUT;
				TempoRequest.logoutFromTempo(this, this);

				Utils.deleteAuthenticationToken(this);
				intent = new Intent(this, TempoLoginRegisterActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			// profile button pressed
			case R.id.menu_button_profile:
				startActivity(new Intent(this, ProfileActivity.class));
				break;
			case R.id.menu_button_privacy:
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("URL_PRIVACY_TREMS", "http://app-vendor.example/en/privacy-policy");
				startActivity(intent);
				break;
			case R.id.menu_button_terms:
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("URL_PRIVACY_TREMS", "http://app-vendor.example/en/terms-of-services");
				startActivity(intent);
				break;
			case R.id.menu_button_feedback: {
				final FragmentManager fragmentManager = getFragmentManager();
				FeedbackDialogFragment frag = new FeedbackDialogFragment();
				frag.show(fragmentManager, "dialog");
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void initProfileActivity()
	{
		initUI();

		// Set before the request so onRequestSucceed handles the answer as a profile load.
		mLastRequest = RequestType.LOAD_PROFILE;
		TempoRequest.getProfile(this, this);
	}

	private void initUI()
	{
		// A new dialog is created on every resume. It is dismissed when LOAD_PROFILE answers.
		progressDialog = new ProgressDialog(this);
		// Dismissed when LOAD_PROFILE succeeds or when a failure callback runs.
		Utils.showLoadingDialog(progressDialog);

		this.etAge = ((EditText) this.findViewById(R.id.et_age));
		this.switchGender = (Switch) this.findViewById(R.id.switch_gender);
		this.switchExpl = (Switch) this.findViewById(R.id.switch_explisit_content);
		this.switchMiKm = (Switch) this.findViewById(R.id.switch_miles_km);

		// The miles/km choice lives in local settings through Utils, not in mProfile, so toggling
		// takes effect at once without a save.
		this.switchMiKm
				.setChecked(Utils.getMiles(getApplicationContext()));

		this.switchMiKm
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
						CompoundButton buttonView,
						boolean isChecked)
					{
						Utils.setMiles(getApplicationContext(),
								isChecked);
					}
				});

		if (this.currentLayout == Layout.PROFILE_NORMAL) {
			// btnSubscription is only looked up here, and modifyUIForAccountType dereferences it,
			// so that method relies on the PROFILE_NORMAL layout.
			this.btnSubscription = (Button) this.findViewById(R.id.btn_subcription);
			this.btnSubscription.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(
					View v)
				{
					Intent intent = new Intent(ProfileActivity.this, SubscriptionActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	private void setProfileDataToUI()
	{
		if (mProfile != null) {

			etAge.setText(String.valueOf(mProfile.getAge()));

			String gender = mProfile.getGender();
			// "m" checks the switch; any other value, null included, leaves it unchecked.
			// onGenreChanged writes "m" or "f" back.
			if ("m".equals(gender)) {
				this.switchGender.setChecked(true);
			} else {
				this.switchGender.setChecked(false);
			}

			if (mProfile.isExcplicit_lyrics()) {
				this.switchExpl.setChecked(true);
			} else {
				this.switchExpl.setChecked(false);
			}
		}

		this.modifyUIForAccountType();
	}

	private void modifyUIForAccountType()
	{
		// Reads the premium flag that the LOAD_PROFILE branch stores with saveIsPremium.
		if (Utils.isPremium(this)) {
			this.btnSubscription.setVisibility(View.GONE);
		} else {
			this.btnSubscription.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Click handler receiving the gender switch; it requires mProfile to have been loaded by
	 * LOAD_PROFILE.
	 */
	public void onGenreChanged(
		View v)
	{
		boolean isOn = ((Switch) v).isChecked();
		String gender;
		if (isOn) {
			gender = "m";
		} else {
			gender = "f";
		}
		mProfile.setGender(gender);
	}

	public void onExplLyricsChanged(
		View v)
	{
		boolean isOn = ((Switch) v).isChecked();
		mProfile.setExcplicit_lyrics(isOn);
	}

	public void toFavourites(View view)
	{
		Intent intent = new Intent(ProfileActivity.this, FavoritesActivity.class);
		intent.putExtra("profile_data", profileData);
		intent.putExtra("last_activity", "profile");

		startActivity(intent);

	}

	public void toNext(
		View view)
	{
		if (!etAge.getText().toString().isEmpty()) {
			// Only emptiness is checked, so text such as "42" becomes 42 while non-numeric text
			// makes parseInt throw NumberFormatException.
			mProfile.setAge(Integer.parseInt(etAge.getText().toString()));

			mLastRequest = RequestType.SAVE_PROFILE;
			TempoRequest.putProfile(this, mProfile, this);

			// Reassigns progressDialog to a new blocking dialog that the SAVE_PROFILE branch
			// dismisses; mContinueTo keeps the value chosen by checkLastActivity, so success leads
			// to QuickStartActivity or FavoritesActivity.
			progressDialog = ProgressDialog.show(ProfileActivity.this,
					getString(R.string.dialog_loading),
					getResources().getString(R.string.dialog_wait));
		} else {
			String text = (getString(R.string.profileactivity_toast_incomplete));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	public void ChangePass(View view)
	{
		final FragmentManager fragmentManager = getFragmentManager();
		PasswordChangeDialogFragment frag = new PasswordChangeDialogFragment();
		frag.show(fragmentManager, "dialog");

	}

	public void savePasswordFromDialog(String data)
	{
		// The new password is held in mProfile and sent with the next putProfile call.
		mProfile.setPasswd(data);
	}

	public void saveProfile(
		View view)
	{
		if (!etAge.getText().toString().isEmpty()) {
			// LAST_ACTIVITY makes a successful save only show a toast and finish, returning to the
			// previous screen.
			mContinueTo = ContinueTo.LAST_ACTIVITY;

			mProfile.setAge(Integer.parseInt(etAge.getText().toString()));

			mLastRequest = RequestType.SAVE_PROFILE;
			TempoRequest.putProfile(this, mProfile, this);
		} else {
			String text = (getString(R.string.profileactivity_dialog_toast_textfields_fillall));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private String findUserCountry()
	{
		LocationManager locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// Uses the cached network fix only; when there is none the method returns the empty string
		// without asking the geocoder.
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		String place = "";

		if (location != null) {
			Log.d(TAG, "Location: " + location);
			Log.d(TAG, "Location: " + location.getLatitude() + ", " + location.getLongitude());

			Geocoder geocoder = new Geocoder(this, Locale.getDefault());

			try {
				// Asks for at most one address; an IOException is printed and the country stays
				// empty.
				List<Address> addressList = geocoder.getFromLocation(
						location.getLatitude(),
						location.getLongitude(), 1);

				// The geocoder may find no address for the location
				if (addressList != null && !addressList.isEmpty()) {
					place = addressList.get(0).getCountryName();
				}
				Log.d(TAG, "country: " + place);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return place;
	}

	// HERE COMES THE PART FOR THE BACKEND RESPONSE HANDLING
	@Override
	public void onRequestSucceed(
		TempoRequestResult result)
		throws IOException
	{
		Intent intent = null;

		// mLastRequest tells which call this result answers, since all requests share this one
		// callback.
		switch (mLastRequest)
		{
			case LOGOUT:
				// No action needed
				break;

			case SAVE_PROFILE:
				progressDialog.dismiss();
				switch (mContinueTo)
				{
					case START_RUN:
						Toast.makeText(this,
								getString(R.string.profileactivity_toast_updated),
								Toast.LENGTH_LONG).show();
						intent = new Intent(this, QuickStartActivity.class);
						// finish and startActivity are both queued, so calling finish first still
						// opens the next screen.
						this.finish();
						startActivity(intent);
						break;

					case FAVOURITES:
						Toast.makeText(this,
								getString(R.string.profileactivity_toast_updated),
								Toast.LENGTH_LONG).show();
						intent = new Intent(ProfileActivity.this, FavoritesActivity.class);
						intent.putExtra("profile_data", profileData);
						intent.putExtra("last_activity", "profile");

						this.finish();
						startActivity(intent);
						break;

					case LAST_ACTIVITY:
						Toast.makeText(this,
								getString(R.string.profileactivity_toast_updated),
								Toast.LENGTH_LONG).show();
						this.finish();
						break;
				}
				break;

			case LOAD_PROFILE:
				// Order matters: parse the profile, store the premium flag, add the device
				// country, then fill the UI so modifyUIForAccountType sees the fresh flag.
				profileData = result.getData();

				Log.d(TAG, "_LOAD PROFILE" + profileData);

				mProfile = TempoJSONParser.parseProfile(profileData);

				Utils.saveIsPremium(this, mProfile.isPremiumAccount());

				String country = findUserCountry();
				// The country comes from the device location rather than from the server data and
				// is sent with the next save.
				mProfile.setCountry(country);

				setProfileDataToUI();

				Log.d(TAG, "is explicit lyrics: " + mProfile.isExcplicit_lyrics());

				progressDialog.dismiss();

				if (currentLayout == Layout.PROFILE_NORMAL) {
					modifyUIForAccountType();
				}

				break;
		}
	}

	@Override
	public void onCreationRequestSucceed(
		TempoRequestResult result)
	{

	}

	// Authentication failed
	@Override
	public void onAuthenticationNeeded(
		TempoRequestResult result)
	{
		progressDialog.dismiss();
		// Authentication failures go to the two-argument overload, which shows the fixed
		// not-logged-in toast instead of the server message.
		onGeneralFailure(result, result.getData());
	}

	@Override
	public void onClientUpdateNeeded(
		TempoRequestResult result)
	{

	}

	// TempoApiAsyncCall has shown toast_no_internet already.
	@Override
	public void onNoInternetOrLocation(
		TempoRequestResult result)
	{
		progressDialog.dismiss();
	}

	// If the connection times out
	@Override
	public void onConnectionTimeout(
		TempoRequestResult result)
	{
		progressDialog.dismiss();
	}

	@Override
	public void onGeneralFailure(
		TempoRequestResult result)
	{
		progressDialog.dismiss();
		// checkErrorLogin turns the response data into the message shown to the user.
		Toast.makeText(this, TempoJSONParser.checkErrorLogin(this, result.getData()), Toast.LENGTH_LONG).show();
	}

	// Server error
	@Override
	public void onBackendErrorCode500(
		TempoRequestResult result)
	{
		// Server 500 answers are handled like any other general failure, dismissing the dialog and
		// showing the parsed error.
		onGeneralFailure(result);
	}

	// Client error
	@Override
	public void onClientErrorCode422(
		TempoRequestResult result)
	{
		onGeneralFailure(result);
	}

	/**
	 * Ignores both arguments and does not dismiss the dialog, so callers dismiss it before
	 * calling.
	 */
	public void onGeneralFailure(
		TempoRequestResult result,
		String msg)
	{
		String text = this.getString(R.string.profileactivity_toast_not_logged_in);

		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}

/*
 * Shows the end-of-run screen: it formats the elapsed run time, then offers either a
 * save-and-share layout or a share-only layout depending on the current playlist, and lets the
 * user save that playlist with an optional manual tempo. Sharing takes the route points kept by
 * the application, sums their length, encodes them as a polyline and builds map image URLs. With
 * no usable route it asks the fused location provider for the last known position instead. The
 * share data are posted as a form to the application's share endpoint, and the returned post URL
 * goes to a system share chooser. Fields fulldistance, duration_min and gmapUrl, and the static
 * locationName, mapURL and polyline, carry values between these steps, so showDuration runs during
 * setup and createShareIntent sets the distance before fbShareOpenGraph reads it.
 */
package fi.fenrotec.mobile.android.tempo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.fragment.FeedbackDialogFragment;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Playlist;
import fi.fenrotec.mobile.android.tempo.model.RunTimeCordItem;
import fi.fenrotec.mobile.android.tempo.util.FormPair;
import fi.fenrotec.mobile.android.tempo.util.HttpResulter;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TempoRequestListener so the playlist save and logout requests started here report
 * their outcome back to this activity.
 */
public class ExerciseEndActivity extends BaseActivity implements TempoRequestListener {

	public static final String TAG = ExerciseEndActivity.class.getSimpleName();

	private LinearLayout shareSaveLayout;
	private Playlist mPlaylist;
	private Switch mSwitchRangeOfTempo;
	private Switch mSwitchManualTempo;
	private TextView mTextSwitchManual;
	private ImageView turtleImage;
	private ImageView rabbitImage;
	private SeekBar mSeekBar;
	private AdView adView;
	/**
	 * Whole minutes of the run as text, set by showDuration and read by every share text.
	 */
	String duration_min="";
	/**
	 * Static, so the place name from the last geocoding is shared by all instances; set in
	 * createShareIntent or its location fallback.
	 */
	static String locationName="";
	/**
	 * Image URL last passed to fbShareOpenGraph with a route; doTheActualFB reads it back.
	 */
	static String mapURL="";
	CallbackManager callbackManager;
	ShareDialog shareDialog;
	Button saveBtn;
	private RelativeLayout shareToFacebookSingle;

	/**
	 * Set to true when the user taps the save-guide bubble shown by checkBubbles.
	 */
	public static boolean WentToEnd;
	GoogleApiClient mGoogleApiClient;
	/**
	 * Static-map URL built next to the route image; posted as the mapurl form field.
	 */
	String gmapUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_end);

		// Both containers are looked up first because initSaveUI and initNoSaveUI each toggle
		// their visibility.
		shareSaveLayout = (LinearLayout) findViewById(R.id.share_save_layout);
		shareToFacebookSingle = (RelativeLayout) findViewById(R.id.btn_share_facebook_single);

		mFbCallback = TempoApplication.getFbCallback();

		// The SDK is initialised before the callback manager and share dialog are created from it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

		try {
			// The save layout appears only for a playlist with an empty name that is not a quick
			// run; a named playlist or a quick run gets the share-only layout. A null playlist
			// makes the isQuickRun call throw, and the catch then also picks the share-only
			// layout.
			if ((TempoApplication.getPlaylist() != null && TempoApplication.getPlaylist().getName().length() > 0) || TempoApplication.getPlaylist().isQuickRun()) {
				initNoSaveUI();
			} else {
				mPlaylist = TempoApplication.getPlaylist();
				Log.d(TAG, mPlaylist.toString());
				initSaveUI();
			}
		} catch (Exception e) {
			initNoSaveUI();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Ads load only for non-premium accounts. checkBubbles runs after the layout choice
		// because it needs saveBtn, which only initSaveUI assigns.
		modifyUIForAccountType();
		checkBubbles();
	}

	/**
	 * Kilometre radius used by calculateDistance; distFrom declares its own metre value instead.
	 */
	private static final int earthRadius = 6371; // Approx Earth radius in KM


	/**
	 * Haversine great-circle distance in metres between two points given in degrees, returned as a
	 * float. Example: (0,0) to (1,0) gives about 111195 m.
	 */
	public static float distFrom(float lat1, float lng1, float lat2, float lng2) {
		double earthRadius = 6371000; //meters
		double dLat = Math.toRadians(lat2-lat1);
		double dLng = Math.toRadians(lng2-lng1);
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLng/2) * Math.sin(dLng/2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		float dist = (float) (earthRadius * c);
		return dist;
	}

	/**
	 * Same haversine formula as distFrom, but in kilometres through the class constant
	 * earthRadius, so (0,0) to (1,0) gives about 111.19.
	 */
	public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
				Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
						Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = earthRadius * c;
		return distance;
	}
	/**
	 * Haversine again in kilometres with a local radius; it returns the same value as
	 * calculateDistance for the same inputs.
	 */
	public static double haversine(double lat1, double lon1, double lat2, double lon2) {
		int R = 6371; // Radius of the earth

		double latDistance = Math.toRadians(lat2 - lat1);
		double lonDistance = Math.toRadians(lon2 - lon1);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = R * c;

		return distance;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e("FB", "requestCode: " + requestCode);
		Log.e("FB", "resultCode: " + resultCode);
		Log.e("FB", "data: " + data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// adView stays null for premium users because loadAds never runs, hence the null checks
		// here and in onPause and onDestroy.
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A stored token of "n/a" means nobody is signed in, so the account-only items are hidden.
		// The info item is hidden in both cases.
		if(!Utils.getAuthenticationToken(this).equals("n/a")){
			menu.findItem(R.id.menu_button_logout).setVisible(true);
			menu.findItem(R.id.menu_button_profile).setVisible(true);
			menu.findItem(R.id.menu_button_feedback).setVisible(true);
		}else{
			menu.findItem(R.id.menu_button_logout).setVisible(false);
			menu.findItem(R.id.menu_button_profile).setVisible(false);
			menu.findItem(R.id.menu_button_feedback).setVisible(false);
		}
		menu.findItem(R.id.menu_button_info).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Items without a case here fall through to the home check and then to the superclass.
		switch (id) {
			case R.id.menu_button_help:
				Intent instructionsIntent = new Intent(this, InstructionsActivity.class);
				startActivity(instructionsIntent);
				break;
			case R.id.menu_button_feedback:
				FragmentManager fm = getFragmentManager();
				FeedbackDialogFragment feedbackDialog = new FeedbackDialogFragment();
				feedbackDialog.show(fm, "dialog");
				break;
			case R.id.menu_button_profile:
				Intent profileIntent = new Intent(this, ProfileActivity.class);
				startActivity(profileIntent);
				break;
			case R.id.menu_button_privacy: {
				Intent urls_privacy_intent = new Intent(this, WebViewActivity.class);
				urls_privacy_intent.putExtra("URL_PRIVACY_TREMS", "http://runapp.example/en/privacy-policy");
				startActivity(urls_privacy_intent);
				break;
			}
			case R.id.menu_button_terms: {
				Intent urls_terms_intent = new Intent(this, WebViewActivity.class);
				urls_terms_intent.putExtra("URL_PRIVACY_TREMS", "http://runapp.example/en/terms-of-services");
				startActivity(urls_terms_intent);
				break;
			}
			case R.id.menu_button_logout:
				// Logout is requested from the server and the local token is removed. The login
				// screen then starts with CLEAR_TASK and NEW_TASK, which empties the back stack so
				// Back cannot return here.
				TempoRequest.logoutFromTempo(this, this);
				Utils.deleteAuthenticationToken(this);
				Intent intent = new Intent(this, TempoLoginRegisterActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
		}

		// The action-bar up arrow returns to the quick-start screen without finishing this
		// activity.
		if(id == android.R.id.home){
			navigateToQuickStartMenu();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Share-only layout: the save row is hidden, and both the single share button and the regular
	 * share button start createShareIntent. Its end button clears the application's playlist
	 * before leaving; the save layout's end button does not.
	 */
	private void initNoSaveUI() {
		Log.d(TAG, "init NO save UI");

		shareSaveLayout.setVisibility(View.GONE);

		shareToFacebookSingle.setVisibility(View.VISIBLE);
		shareToFacebookSingle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createShareIntent();
			}
		});

		Button endButton = (Button) findViewById(R.id.btn_next_playlist);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TempoApplication.setPlaylist(null);
				navigateToMainMenu();
			}
		});

		Button shareToFaceBook = (Button) findViewById(R.id.btn_share_facebook);

		shareToFaceBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createShareIntent();
			}
		});

		TextView tvRunDuration = (TextView) findViewById(R.id.tv_run_duration_val);
		// Runs during setup of either layout, so duration_min is set before any share text is
		// built.
		showDuration(tvRunDuration);
	}

	/**
	 * Save layout: the save button, the share button and the spacer between them are made visible,
	 * and the save button opens the edit dialog.
	 */
	private void initSaveUI() {
		Log.d(TAG, "init save UI");

		shareToFacebookSingle.setVisibility(View.GONE);

		shareSaveLayout.setVisibility(View.VISIBLE);

		saveBtn = (Button) findViewById(R.id.btn_save_playlist);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the application's playlist at click time rather than mPlaylist, so the
				// dialog edits the object the application holds then.
				openSaveDialog(TempoApplication.getPlaylist());
			}
		});

		View space = findViewById(R.id.btn_spacing);
		space.setVisibility(View.VISIBLE);

		Button shareToFaceBook = (Button) findViewById(R.id.btn_share_facebook);
		shareToFaceBook.setVisibility(View.VISIBLE);
		shareToFaceBook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createShareIntent();
			}
		});

		Button endButton = (Button) findViewById(R.id.btn_next_playlist);
		endButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateToMainMenu();
			}
		});



		TextView tvRunDuration = (TextView) findViewById(R.id.tv_run_duration_val);
		showDuration(tvRunDuration);
	}

	private void modifyUIForAccountType() {
		// Modify the UI based on if premium account or free account
		if(!Utils.isPremium(ExerciseEndActivity.this)){
			// Show ads if not premium
			loadAds();
		}
	}

	double fulldistance = 0;
	int duration_millis=0;
	/**
	 * Elapsed time is the current time minus the application's run start, in milliseconds.
	 * Example: 3725000 ms gives 1 hour; 62 total minutes minus 60 gives 2; 3725 total seconds
	 * minus 3720 gives 5. The text is 01:02:05 and duration_min is "62".
	 */
	private void showDuration(TextView tvRunDuration) {
		long startTime = TempoApplication.getRunStartTime();

		// finish only schedules the activity to close, so the lines below still run with a start
		// time of 0.
		if(startTime == 0){
			ExerciseEndActivity.this.finish();
		}

		Log.d(TAG, "StarTime: " + startTime);
		long endTime = System.currentTimeMillis();
		Log.d(TAG, "EndTime: " + endTime);
		long elapsedTime = endTime - startTime;
		Log.d(TAG, "elapsedTime seconds: " + elapsedTime);


		// The int cast holds the exact value only while the run lasts under about 24.8 days, the
		// Integer.MAX_VALUE count of milliseconds.
		duration_millis = (int)elapsedTime;
		String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(elapsedTime),
				TimeUnit.MILLISECONDS.toMinutes(elapsedTime) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedTime)),
				TimeUnit.MILLISECONDS.toSeconds(elapsedTime) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTime)));
		duration_min= String.format("%d", TimeUnit.MILLISECONDS.toMinutes(elapsedTime));
		tvRunDuration.setText(hms);
	}

	/**
	 * Opens dialog to save playlist
	 * 
	 * @param playlist
	 */
	private void openSaveDialog(final Playlist playlist) {
		// Builds the untitled edit dialog. Its switches, seek bar, text and images are kept in
		// fields so that showDesiredComponentOnSeekBar can toggle them.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_edit_playlist);

		final EditText playlistNameEditText = (EditText) dialog.findViewById(R.id.edit_text_playlist_name);
		playlistNameEditText.setText(playlist.getName());

		mTextSwitchManual = (TextView)dialog.findViewById(R.id.switch_text_manual);
		turtleImage = (ImageView)dialog.findViewById(R.id.image_tortoise);
		rabbitImage = (ImageView)dialog.findViewById(R.id.image_rabbit);
		mSeekBar = (SeekBar)dialog.findViewById(R.id.seek_bar);
		// Tempo is seek bar progress plus 50, so the 0 to 140 range covers 50 to 190 bpm, and the
		// default progress of 70 stands for 120.
		mSeekBar.setProgress(70);
		mSeekBar.setVisibility(View.GONE);
		mSeekBar.setMax(140);//140 displays 190 bpm

		mSwitchRangeOfTempo = (Switch)dialog.findViewById(R.id.switch_range);
		mSwitchManualTempo = (Switch)dialog.findViewById(R.id.switch_manual);


		mSwitchRangeOfTempo.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showDesiredComponentOnSeekBar(mSwitchManualTempo.isChecked(), mSwitchRangeOfTempo.isChecked());
			}
		});

		mSwitchManualTempo.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				showDesiredComponentOnSeekBar(mSwitchManualTempo.isChecked(), mSwitchRangeOfTempo.isChecked());
			}
		});

		Button acceptButton = (Button) dialog.findViewById(R.id.button_accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// On accept, the name and both switch states are written into the playlist. The
				// tempo list is replaced by a single value only when manual tempo is on; otherwise
				// the playlist keeps its existing tempos.
				playlist.setName(playlistNameEditText.getText().toString());
				playlist.setIsRangeTempos(mSwitchRangeOfTempo.isChecked());
				playlist.setIsManualTempo(mSwitchManualTempo.isChecked());

				List<Integer> list = new ArrayList<Integer>();
				if (mSwitchManualTempo.isChecked()) {
					// Example: progress 100 stores a tempo of 150.
					list.add(mSeekBar.getProgress()+50);
					playlist.setTempos(list);
				}
				// The save result comes back through this activity's listener methods, such as
				// onCreationRequestSucceed and onClientErrorCode422.
				TempoRequest.savePlaylist(ExerciseEndActivity.this, ExerciseEndActivity.this, playlist);
				dialog.dismiss();

			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		// Switch states are restored after show. setChecked fires the listeners above, and the
		// explicit call further down covers a playlist with both flags off, where no switch
		// changes.
		dialog.show();

		if (playlist.isRangeOfTempos() && playlist.isManualTempo()) {
			// Needs a non-empty tempo list whenever manual tempo is set; a stored tempo of 150
			// becomes progress 100.
			mSeekBar.setProgress(playlist.getTempos().get(0) - 50);
			mSwitchRangeOfTempo.setChecked(true);
			mSwitchManualTempo.setChecked(true);
		} else if (!playlist.isRangeOfTempos() && playlist.isManualTempo()) {
			mSeekBar.setProgress(playlist.getTempos().get(0) - 50);
			mSwitchManualTempo.setChecked(true);
			mSwitchRangeOfTempo.setChecked(false);
		} else if (playlist.isRangeOfTempos() && !playlist.isManualTempo()) {
			mSwitchRangeOfTempo.setChecked(true);
		}

		showDesiredComponentOnSeekBar(mSwitchManualTempo.isChecked(), mSwitchRangeOfTempo.isChecked());

		Log.d(TAG, "manual tempo: " + mSwitchManualTempo.isChecked());
		Log.d(TAG, "range tempo: " + mSwitchRangeOfTempo.isChecked());
	}

	/**
	 * Arithmetic mean of the route's latitudes and longitudes. The caller must pass a non-empty
	 * vector, since the size is the divisor. Example: (60,24) and (62,26) give (61,25).
	 */
	private LatLng computeCentroid(Vector<RunTimeCordItem> points) {
		double latitude = 0;
		double longitude = 0;
		int n = points.size();
		for (RunTimeCordItem point : points) {
			latitude += point.lat;
			longitude += point.lon;
		}
		return new LatLng(latitude / n, longitude / n);
	}

	static String polyline;
	/**
	 * Builds a map image URL for the last route and hands it to fbShareOpenGraph. When no route
	 * URL results, it falls back to the device's last known location through a Google API client.
	 */
	private void createShareIntent(){

		Vector<RunTimeCordItem> cords = TempoApplication.lastRoutePoints;


		fulldistance=0;
		String url = "";
		polyline = "";

		Log.d("TAG", "");
		if(cords != null){

			// Works on a copy, so changes to the application's shared route vector do not disturb
			// this loop.
			Vector<RunTimeCordItem>   cordcopy = new Vector<RunTimeCordItem>(cords);



			Log.d("TAG", "cords size "+cordcopy.size());


			if(cordcopy.size()>0){


				Log.d("TAG", "filtered locations size: "+cordcopy.size());
				List<LatLng> points;
				points = new  ArrayList<LatLng>();
				LatLng lastpoint = null;
				fulldistance=0;
				LatLng centeron = computeCentroid(cordcopy);
				for (int i = 0; i < cordcopy.size(); i++) {
					LatLng newpoint = new LatLng(cordcopy.elementAt(i).lat, cordcopy.elementAt(i).lon);
					Log.d("TAG","adding point  "+cordcopy.elementAt(i).lat+" "+cordcopy.elementAt(i).lon);
					points.add(newpoint);
					// The first point has no predecessor. Each later point adds its distance in
					// metres from the one before, and the sum is divided by 1000 after the loop to
					// give kilometres.
					if(i!=0){
						// distance in metres from the previous point
						float[] results = new float[3];
						Location.distanceBetween(lastpoint.latitude, lastpoint.longitude, newpoint.latitude, newpoint.longitude, results);
						fulldistance += results[0];
					}


					lastpoint = newpoint;
				}
				fulldistance/=1000;
				String encodedPath = PolyUtil.encode(points);
				Log.d("TAG","polyline "+encodedPath);
				Log.d("TAG","polyline "+encodedPath);
				polyline = encodedPath;
				// The place name comes from the route's first point and goes into the static field
				// that fbShareOpenGraph reads.
				locationName = getLocationName(cordcopy.elementAt(0).lat, cordcopy.elementAt(0).lon);
				// Map URLs are built only for routes longer than 0.3 km. Shorter routes leave url
				// empty and take the last-known-location path below.
				if(fulldistance>0.3) {
					url += "";
					url += "https://api.mapbox.com/v4/mapbox.run-bike-hike/";
					url += "path-5+f44-0.5+f44-0.0(";

					gmapUrl = "";
					gmapUrl += "http://maps.googleapis.com/maps/api/staticmap?zoom=13&markers=color:blue%7Clabel:S%7C";
					gmapUrl+=cordcopy.elementAt(0).lat + "," + cordcopy.elementAt(0).lon;
					gmapUrl+="&size=800x400&path=weight:3%7Ccolor:red%7Cenc:";
					try {
						// The encoded polyline can contain characters that are special in URLs, so
						// it is URL-encoded as UTF-8 before being appended to both URLs.
						url += URLEncoder.encode(encodedPath, "UTF-8");
						gmapUrl += URLEncoder.encode(encodedPath, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The route image is centred on the centroid at zoom 12, with longitude
					// written before latitude.
					url+=")/"+centeron.longitude +","+centeron.latitude+",12/300x300@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";

				}
				else{
					url="";
				}

				Log.d("TAG", "route url "+url);
			}
		}

		// An empty url, from no route, an empty route or a short route, is shorter than 4
		// characters and selects the location fallback.
		if(url.length()<4){

			System.out.println("creating google api client");
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
						@Override
						public void onConnected(Bundle connectionHint) {
							//Called after client gives connection
							Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
							mGoogleApiClient.disconnect();
							if (lastLocation != null) {
								gmapUrl = "";
								locationName = getLocationName(lastLocation.getLatitude(), lastLocation.getLongitude());
								List<LatLng> points;
								points = new  ArrayList<LatLng>();
								// The single position is added twice, so the encoded polyline is a
								// two-point path at one spot.
								points.add(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()));
								points.add(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()));
								String encodedPath = PolyUtil.encode(points);
								Log.d("TAG","polyline "+encodedPath);
								polyline = encodedPath;
								Log.d("TAG","polyline "+encodedPath);
								// The pin image marks the position and is centred there at zoom
								// 12.
								String pinMapUrl = "https://api.mapbox.com/v4/mapbox.run-bike-hike/pin-s-music+13079e(";
								pinMapUrl+=lastLocation.getLongitude()+","+lastLocation.getLatitude()+")";
								pinMapUrl+="/"+lastLocation.getLongitude()+","+lastLocation.getLatitude();
								pinMapUrl+=",12/300x300@2x.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";

								gmapUrl += "http://maps.googleapis.com/maps/api/staticmap?zoom=13&markers=color:blue%7Clabel:S%7C";
								gmapUrl+=lastLocation.getLatitude() + "," + lastLocation.getLongitude();
								gmapUrl+="&size=800x400";
								Log.d("TAG", "route url2 "+pinMapUrl);
								fbShareOpenGraph(pinMapUrl);
							}
							else {
								// With no last location, or on a connection failure below, the
								// site address literal is shared, which fbShareOpenGraph
								// recognises.
								fbShareOpenGraph("https://runapp.example/");
							}
						}
						@Override
						public void onConnectionSuspended(int cause) {
						}
					})
					.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(ConnectionResult result) {

							ExerciseEndActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fbShareOpenGraph("https://runapp.example/");

								}
							});
						}
					})
					.addApi(LocationServices.API)
					.build();


			mGoogleApiClient.connect();


		}else{
			fbShareOpenGraph(url);
		}
	}

	/**
	 * Sends the URL as plain text through the system chooser, with a fixed subject.
	 */
	private void shareWithApps(String url) {


		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);


		share.putExtra(android.content.Intent.EXTRA_SUBJECT, "I just Used Yomp to listen to music while running at");
		share.putExtra(android.content.Intent.EXTRA_TEXT,""+url);

		startActivity(Intent.createChooser(share, "Share map to your run!"));
	}


	/**
	 * Reverse-geocodes for up to 10 results but returns after the first non-null address. A
	 * non-empty admin area becomes the name, with the country appended as "Area, Country". With no
	 * admin area, the country alone is returned. "Not Found" remains when nothing matches, the
	 * list is empty or the lookup throws IOException.
	 */
	public String getLocationName(double latitude, double longitude){
		String locationName = "Not Found";
		Geocoder gcd = new Geocoder(getBaseContext(), Locale.getDefault());

		try {
			List<Address> addresses = gcd.getFromLocation(latitude, longitude, 10);
			// Only the first non-null address is used
			for (Address adrs : addresses) {
				if (adrs != null) {

					String city = adrs.getAdminArea();
					if (city != null && !city.equals("")) {
						System.out.println("city ::  " + city);
						locationName = city;
					}
					String country = adrs.getCountryName();
					if (city != null) {
						locationName = locationName + ", " + country;
					}
					else {
						if (country != null) {
							locationName = country;
							return locationName;
						}
					}
					return locationName;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}


		return locationName;
	}
	private void fbShareOpenGraph(String url){
		Log.d("tag", "tagata "+url);
		// == compares references. It matches here because the fallback calls in createShareIntent
		// pass the same interned literal, and that case skips the form post.
		if(url=="https://runapp.example/"){
			doTheActualFB("https://runapp.example/");
		}
		else {
			ExerciseEndActivity.mapURL = url;
			String description = "";

			// Distance appears only above 0.5 km, converted with 0.621371 when the user prefers
			// miles; for example, 5.0 km shows as 3.1.
			if (fulldistance > 0.5) {
				if (Utils.getMiles(getApplicationContext())) {
					description += "<b>I just covered</b><div style=\"width:100%;margin-left:1%;text-align:left\"><b>" +
							"DISTANCE: " +
							String.format("%.1f", fulldistance * 0.621371) +
							" ml</left><br>";
				} else {
					description += "<b>I just covered</b><div style=\"width:100%;margin-left:1%;" +
							"text-align:left\"><b>" +
							"DISTANCE: " +
							String.format("%.1f", fulldistance) +
							" km</left><br>";
				}
			} else {
				description += "<b>I just covered</b><div style=\"width:100%;margin-left:1%;" +
						"text-align:left;\"><b>";
			}

			description += "DURATION: " + duration_min + " minutes <br>";

			description += "LOCATION: " + locationName + " </b></div>";


			// The form posted to the share endpoint carries both map URLs, the HTML description, a
			// title, a fixed fb_description text and the encoded polyline.
			Vector<FormPair> shareForm = new Vector<FormPair>();
			Log.d("TAG", "res +" + "url " + url);
			Log.d("TAG", "res +" + "gmapurl " + gmapUrl);
			shareForm.add(new FormPair("share_data[mapurl]", gmapUrl));
			shareForm.add(new FormPair("share_data[imageurl]", url));
			shareForm.add(new FormPair("share_data[description]", description));
			Log.d("TAG", "share_data[description]"+description);
			String title = "";
			// Under 0.5 km the title gives minutes. At exactly 0.5 the title shows the distance,
			// while the description above leaves it out.
			if (fulldistance < 0.5) {
				title = "I just ran for " +
						duration_min +
						" mins Yomping with music!";
			} else {
				if (!Utils.getMiles(getApplicationContext())) {
					title = "I just ran for " +
							String.format("%.1f", fulldistance) +
							" km Yomping with music!";
				} else {
					title = "I just ran for " +
							String.format("%.1f", fulldistance * 0.621371) +
							" miles Yomping with music!";
				}
			}
			shareForm.add(new FormPair("share_data[title]", title));
			Log.d("TAG", "share_data[title]  " + title);
			shareForm.add(new FormPair("share_data[mapurl]", gmapUrl));
			shareForm.add(new FormPair("share_data[fb_description]", "Click to see a better map and get App Store download links"));
			Log.d("TAG", "share_data[fb_description]  " + "Click to see a better map and get App Store download links");
			shareForm.add(new FormPair("share_data[polyline]", polyline));
			Log.d("TAG", "share_data[polyline]  " + polyline);
			Log.d("TAG", "loading share result " + shareForm);
			Utils.httpPostForm(TempoApplication.URL_SHARE, shareForm, new HttpResulter() {
				@Override
				public void resultLoaded(int code) {

					super.resultLoaded(code);

					// result and json are read after the superclass call. Only status 200 with a
					// non-null json goes on to doTheActualFB with the returned posturl.
					if (result != null) {
						Log.d("TAG", "result " + result);
					}
					if (code == 200) {
						try {
							if (json != null) {
								String posturl = json.getString("posturl");
								doTheActualFB(posturl);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// Other statuses show a toast through runOnUiThread, so it appears on the
						// UI thread whatever thread delivers the callback.
						ExerciseEndActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {


								Toast.makeText(getBaseContext(), "Problem with share", Toast.LENGTH_SHORT).show();
							}
						});


					}
				}


				@Override
				public void networkError(final String reson) {
					// Network failures show the reason in a toast, also posted to the UI thread.
					Log.d("TAG", "result " + reson);
					super.networkError(reson);
					ExerciseEndActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {


							Toast.makeText(getBaseContext(), "Check network: "+reson, Toast.LENGTH_SHORT).show();
						}
					});
				}
			});

		}



	}




	@SuppressLint("NewApi")
	private void doTheActualFB(String url){


		// == compares references, so only this same interned literal takes the quoted link-share
		// branch.
		if(url=="https://runapp.example"){
			ShareLinkContent content = new ShareLinkContent.Builder().setQuote(
					"I just ran for " +
							duration_min +
							" minutes while listening to music with Yomp!"
			).setContentUrl(Uri.parse("https://runapp.example")).build();
			shareDialog.show(content);
			return;
		}
		String description = "";
		ArrayList<String> current_song = new ArrayList<String>();

		description = "";
		// Below 0.5 km the text gives minutes; otherwise it gives distance in miles or kilometres,
		// as the user prefers. Example: 10 km gives "6.2 miles" or "10.0 kilometers".
		if(fulldistance<0.5){
			description = "I just ran for "+
					duration_min+
					" minutes while listening to music with Yomp!";
		}
		else {
			if (Utils.getMiles(getApplicationContext())) {
				description = "I just ran for "+
						String.format("%.1f", fulldistance * 0.621371) +
						" miles while listening to music with Yomp!";
			} else {
				description = "I just ran for "+
						String.format("%.1f", fulldistance) +
						" kilometers while listening to music with Yomp!";
			}
		}

		// A post URL shorter than 4 characters, such as an empty one, is replaced by the site
		// address.
		if(url.length()<4)
			url = "http://runapp.example";
		ArrayList<String> mapUrls = new ArrayList<String>();
		mapUrls.add(""+mapURL.replace("red", "maroon"));
		Log.d("takaka", "mapurl "+mapURL);
		// d starts in miles and is replaced by the kilometre value unless the miles setting is on.
		double d = fulldistance*0.621371;

		if(Utils.getMiles(getApplicationContext()))
			d = d;
		else
			d = fulldistance;
		String sendfulldistance =String.format("%.1f",d) ;

		ShareOpenGraphObject.Builder object = new ShareOpenGraphObject.Builder()
				.putString("fb:app_id", "YOUR_FACEBOOK_APP_ID")
				.putString("og:type", "fitness.course")
				.putString("og:title", description)
				.putString("og:url", url)
				.putString("og:description", description)
				.putString("og:image", mapURL)
				.putString("fitness:duration:value", "600")
				.putString("fitness:duration:units", "s")
				.putString("fitness:distance:value", String.format("%.2f", d))
				.putString("fitness:distance:units", "km")
				.putString("fitness:pace:value", "5")
				.putString("fitness:pace:units", "s/m")
				.putString("fitness:metrics:location:latitude", "36.9926439")
				.putString("fitness:metrics:location:longitude", "-102.0419088")
				.putString("fitness:metrics:location:altitude", "42")
				.putString("fitness:metrics:timestamp", "2017-11-18T00:00")
				.putString("fitness:speed:value", "3")
				.putString("fitness:speed:units", "m/s");
		Vector<RunTimeCordItem> cords = TempoApplication.lastRoutePoints;



		// Create an action
		ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
				.setActionType("fitness.runs")
				.putObject("fitness:course", object.build())
				.putBoolean("fb:explicitly_shared", true)
				.build();


		// Create the content
		ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
				.setAction(action)
				.setContentUrl(Uri.parse("https://files.example/testrepo/test11.mt"))
				.setPreviewPropertyName("fitness:course")
				.build();


		final ShareDialog shareDialog = new ShareDialog(this);
		ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setQuote("Shared from nearbyme application")
				.setContentUrl(Uri.parse("http://runapp.example"))
				.setImageUrl(Uri.parse("https://www.google.com/images/branding/googlelogo/1x/googlelogo_color_272x92dp.png"))
				.build();



		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");

		share.putExtra(android.content.Intent.EXTRA_SUBJECT, description);
		share.putExtra(android.content.Intent.EXTRA_TEXT, "" + url);

		startActivity(Intent.createChooser(share, "Share"));
	}

	/**
	 * Ends the run, returns to the quick-start activity with CLEAR_TOP so the activities above it
	 * are removed, and finishes this one.
	 */
	private void navigateToMainMenu(){
		Intent quickStartIntent = new Intent(this, QuickStartActivity.class);
		quickStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(quickStartIntent);
		TempoApplication.endRun();
		this.finish();
	}

	/**
	 * Unlike navigateToMainMenu, this leaves the activity unfinished, and it calls endRun before
	 * starting the intent.
	 */
	private void navigateToQuickStartMenu() {
		Intent quickStartIntent = new Intent(this, QuickStartActivity.class);
		quickStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TempoApplication.endRun();
		startActivity(quickStartIntent);
	}

	private void loadAds() {
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.build();

		adView.loadAd(adRequest);
	}

	/**
	 * Shows manual tempo or range of playlist
	 *
	 * @param isManual
	 * @param isRange
	 */
	private void showDesiredComponentOnSeekBar(boolean isManual, boolean isRange) {
		if (isManual) {
			mSeekBar.setVisibility(View.VISIBLE);
			mTextSwitchManual.setVisibility(View.GONE);
			rabbitImage.setVisibility(View.VISIBLE);
			turtleImage.setVisibility(View.VISIBLE);
		} else {
			mTextSwitchManual.setVisibility(View.VISIBLE);
			mSeekBar.setVisibility(View.GONE);
			rabbitImage.setVisibility(View.GONE);
			turtleImage.setVisibility(View.GONE);
		}
	}

	private CallbackManager mFbCallback;

	@Override
	public void onRequestSucceed(TempoRequestResult result) throws IOException {
	}

	@Override
	public void onCreationRequestSucceed(TempoRequestResult result) {
		// Confirms the save started from the dialog's accept button.
		Log.d(TAG, "Playlist have been saved");

		Toast.makeText(getBaseContext(), getString(R.string.playlist_saved_toast), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClientErrorCode422(TempoRequestResult result) {
		// Reads the errors field of the response JSON. If parsing fails, errors stays empty and no
		// toast is shown.
		String errors = "";

		try {
			JSONObject json = new JSONObject(result.getData());
			errors = json.getString("errors");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!errors.isEmpty()) {
			Toast.makeText(this, errors, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onConnectionTimeout(TempoRequestResult result) {

	}

	@Override
	public void onAuthenticationNeeded(TempoRequestResult result) {

	}

	@Override
	public void onClientUpdateNeeded(TempoRequestResult result) {

	}

	@Override
	public void onNoInternetOrLocation(TempoRequestResult result) {

	}

	@Override
	public void onGeneralFailure(TempoRequestResult result) {

	}

	@Override
	public void onBackendErrorCode500(TempoRequestResult result) {

	}
	/**
	 * Shows the save guide bubble over the save button when bubbles are enabled. A worker thread
	 * waits while a second thread sleeps 500 ms and lets the UI thread read the button position,
	 * then asks the UI thread to show the bubble. Tapping the bubble sets WentToEnd and leaves
	 * through navigateToMainMenu.
	 */
	public void checkBubbles(){
		// the bubble points at the save button, which only exists in the save UI
		if(!Utils.showBubbles(this) || saveBtn == null)
			return;

		new Thread(new Runnable() {
			@Override
			public void run() {

				// The permit is taken at once, so the second acquire below blocks until the
				// UI-thread check has read the save button's position and releases it.
				final Semaphore targetExists = new Semaphore(1);


				try {
					targetExists.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						ExerciseEndActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int[] targloc = new int[2];
								saveBtn.getLocationOnScreen(targloc);
								fi.fenrotec.mobile.android.tempo.util.Log.d("TAG", "bub targ pos " + targloc[0] + " " + targloc[1]);
								// An x of 0 is read as not yet laid out. This check runs once,
								// after 500 ms, and releases the permit on that path too, so the
								// outer thread never stays waiting.
								if (targloc[0] != 0) {
									targetExists.release();

								} else {
									targetExists.release();
								}
							}
						});

					}
				}).start();

				try {
					targetExists.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int[] targloc = new int[2];
				saveBtn.getLocationOnScreen(targloc);
				fi.fenrotec.mobile.android.tempo.util.Log.d("TAG", "bub targ pos " + targloc[0] + " " + targloc[1]);

				ExerciseEndActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showInfoBubbleAtPointOver(getResources().getString(R.string.saveplaylistguide),
								"",
								saveBtn, 3000, ExerciseEndActivity.this, new Utils.BubbleClick() {
									@Override
									public void clicked() {
										WentToEnd = true;
										navigateToMainMenu();
									}
								});
					}
				});
			}
		}).start();
	}

	@Override
	public void onBackPressed() {

		// Back calls endRun and opens quick start without CLEAR_TOP, then finishes this activity.
		Intent quickStartIntent = new Intent(this, QuickStartActivity.class);
		TempoApplication.endRun();
		startActivity(quickStartIntent);
		this.finish();
	}



}

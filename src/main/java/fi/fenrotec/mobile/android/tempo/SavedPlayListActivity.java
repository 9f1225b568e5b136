/*
 * Shows the user's saved playlists from the Tempo backend and lets them run, edit or delete each
 * one. Every backend call goes through TempoRequest with this activity as the listener. The single
 * mLastRequest field is set just before each call and tells onRequestSucceed how to treat the
 * response. Playlists are fetched again on every resume into mPlaylists, which backs the list
 * adapter; an update triggers another fetch, while a delete removes the entry locally. A
 * successful run passes the response data and the chosen playlist on to PlayerActivity.
 */
package fi.fenrotec.mobile.android.tempo;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.fragment.FeedbackDialogFragment;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Playlist;
import fi.fenrotec.mobile.android.tempo.sensor.BpmCallback;
import fi.fenrotec.mobile.android.tempo.sensor.SensorBridge;
import fi.fenrotec.mobile.android.tempo.util.Log;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;
import fi.fenrotec.mobile.android.tempo.util.adapter.PlaylistArrayAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedPlayListActivity extends BaseActivity implements
		TempoRequestListener {
	private ProgressDialog mProgressDialog;

	/**
	 * The tag comes from TempoRequest's simple name, so log lines written here carry that class's
	 * tag rather than this activity's.
	 */
	public static final String TAG = TempoRequest.class.getSimpleName();

	private PlaylistArrayAdapter mListAdapter;

	/**
	 * Shared by all requests: each caller writes it right before sending a request, and
	 * onRequestSucceed switches on it, so it always reflects the most recently started request.
	 */
	private RequestType mLastRequest;

	private List<Playlist> mPlaylists;

	public static enum RequestType {
		GET_PLAYLIST, RUN_PLAYLIST, UPDATE_PLAYLIST, DELETE_PLAYLIST, LOGOUT
	}

	/**
	 * Remembered when a delete is confirmed so the success handler can remove that same object
	 * from mPlaylists.
	 */
	private Playlist deletedPlaylist;

	// Edit playlist dialog
	private Switch mSwitchManualTempo;
	/**
	 * These dialog views are reassigned each time editPlaylist opens a dialog, and its listeners
	 * read them through these fields.
	 */
	private Switch mSwitchRangeOfTempo;
	private TextView mTextSwitchManual;
	private SeekBar mSeekBar;
	private ImageView turtleImage;
	private ImageView rabbitImage;

	/**
	 * Set before each run request and handed to TempoApplication once the run succeeds.
	 */
	private Playlist playlistToRun;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved_playlists);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// If a playlist has been started, when app was closed,
		// we move user back to PlayerActivity
		if (Utils.isMusicServiceRunning(this)) {
			// Only starts PlayerActivity on top; this activity is not finished, so Back returns
			// here.
			startActivity(new Intent(this, PlayerActivity.class));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// readData must come first: it creates mPlaylists and sends the fetch, and initializeList
		// then binds that same list to the adapter. updateListView needs mListAdapter when the
		// response is handled.
		readData();
		initializeList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Account items are shown only when the stored token differs from the "n/a" sentinel, that
		// is, when a user is logged in.
		if (!Utils.getAuthenticationToken(SavedPlayListActivity.this).equals(
				"n/a")) {
			menu.findItem(R.id.menu_button_logout).setVisible(true);
			menu.findItem(R.id.menu_button_profile).setVisible(true);
			menu.findItem(R.id.menu_button_feedback).setVisible(true);
		} else {
			menu.findItem(R.id.menu_button_logout).setVisible(false);
			menu.findItem(R.id.menu_button_profile).setVisible(false);
			menu.findItem(R.id.menu_button_feedback).setVisible(false);
		}

		// The info item is hidden on this screen whether or not a user is logged in.
		menu.findItem(R.id.menu_button_info).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {

		case R.id.menu_button_logout:
			// Set before the logout request so its response, if handled, lands in the switch's
			// default case and does nothing.
			mLastRequest = RequestType.LOGOUT;
			TempoRequest.logoutFromTempo(SavedPlayListActivity.this,
					SavedPlayListActivity.this);

			// Delete stored authentication token, so next user can log in with
			// different account
			Utils.deleteAuthenticationToken(SavedPlayListActivity.this);

			Intent i = new Intent(SavedPlayListActivity.this,
					TempoLoginRegisterActivity.class);
			// NEW_TASK together with CLEAR_TASK finishes every activity in the current task, so
			// Back from the login screen cannot return here.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);

			break;

		case R.id.menu_button_profile:
			intent = new Intent(this, ProfileActivity.class);
			startActivity(intent);

			break;

		case R.id.menu_button_help:
			intent = new Intent(this, InstructionsActivity.class);
			startActivity(intent);

			break;

		case R.id.menu_button_terms:
			intent = new Intent(this, WebViewActivity.class);
			// WebViewActivity reads the page address from this extra key; terms and privacy differ
			// only in the address.
			intent.putExtra("URL_PRIVACY_TREMS",
					"http://runapp.example/en/terms-of-services");
			startActivity(intent);

			break;

		case R.id.menu_button_privacy:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("URL_PRIVACY_TREMS",
					"http://runapp.example/en/privacy-policy");
			startActivity(intent);

			break;

		case R.id.menu_button_feedback:

			FragmentManager fm = getFragmentManager();
			FeedbackDialogFragment feedbackDialogFragment = new FeedbackDialogFragment();
			feedbackDialogFragment.show(fm, "dialog");

			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void readData() {
		// Each fetch starts from a fresh empty list. Because initializeList runs next and binds
		// this new list, the adapter never shows rows left over from an earlier resume.
		mPlaylists = new ArrayList<Playlist>();

		mLastRequest = RequestType.GET_PLAYLIST;
		TempoRequest.getPlaylists(this, this);
	}

	/*
	 * Initialize the list view which will show list of stored playlists.
	 */
	private void initializeList() {
		// The loading dialog stays up until one of the listener callbacks dismisses it.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.dialog_loading), getResources().getString(R.string.dialog_wait));

		final ListView view = (ListView) findViewById(R.id.playlist_listview);

		// Defensive: readData has normally just created the list, so this only matters if
		// initializeList runs without it.
		if (mPlaylists == null) {
			mPlaylists = new ArrayList<Playlist>();
		}

		mListAdapter = new PlaylistArrayAdapter(SavedPlayListActivity.this,
				mPlaylists);
		view.setAdapter(mListAdapter);
	}

	/*
	 * Update the list view when data changes
	 */
	private void updateListView(List<Playlist> playlists) {
		Log.d(TAG, "update list view");
		// mPlaylists is the list given to the adapter, so it is cleared and refilled in place
		// rather than replaced; notifyDataSetChanged then redraws the rows.
		mPlaylists.clear();

		// add the sample playlist for the guide if it is the first time the
		// guide is used, otherwise it is not shown
		if (Utils.showBubbles(this)) {
			// When the guide is active, the sample entry is added before the server playlists, so
			// it sits in the first row where the bubbles point.
			Playlist samplePlaylist = new Playlist("Sample", 432L, true);
			mPlaylists.add(samplePlaylist);
			// The background thread only posts the bubble code back to the UI thread, so the first
			// bubble is queued to run after this method returns and the rows are rebuilt.
			Thread th = new Thread(new Runnable() {

				@Override
				public void run() {
					// For showing guide on both plus and minus
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Utils.showInfoBubbleAt(
									getResources().getString(
											R.string.playlistguide1),
									"",
									PlaylistArrayAdapter.firstText,
									1,
									SavedPlayListActivity.this,
									new Utils.BubbleClick() {

										@Override
										public void clicked() {

											// this coordinates give the plus
											// position on the screen
											int[] pos = new int[2];
											// The location is read at click time, after layout, so
											// the second bubble follows the first row's plus/minus
											// control wherever it sits on screen.
											PlaylistArrayAdapter.firstPlusMinus
													.getLocationOnScreen(pos);

											// The bubble is shifted 19 dp left of and 26 dp below
											// the control's top-left corner; both dp values are
											// converted to pixels for the current screen density.
											Utils.showInfoBubbleAt(
													getResources().getString(
															R.string.playlistguide2),
													"",
													pos[0]
															- (int) Utils
																	.convertDpToPixel(
																			19,
																			getApplicationContext()),
													pos[1]
															+ (int) Utils
																	.convertDpToPixel(
																			26,
																			getApplicationContext()),
													SavedPlayListActivity.this,
													new Utils.BubbleClick() {

														@Override
														public void clicked() {
															// return to the
															// calling activity
															// and resume the
															// guide
															guideWentHere = true;
															setResult(999);
															finish();
														}
													});

										}
									});
						}
					});
				}
			});
			th.start();
		}

		for (Playlist list : playlists) {
			mPlaylists.add(list);
		}
		mListAdapter.notifyDataSetChanged();
	}

	/*
	 * Run saved playlist with stored (or manually changed) values. Called when
	 * user chooses 'Run saved' playlist button.
	 */
	public void runSavedPlaylist(Playlist playlist) {
		Log.d(TAG, "Starting playlist from activity");
		// Reuses the dialog that initializeList created; onRequestSucceed or a failure callback
		// dismisses it.
		mProgressDialog.show();

		mLastRequest = RequestType.RUN_PLAYLIST;
		playlistToRun = playlist;
		TempoRequest.runPlaylist(this, this, playlist);
	}
	
	public void runSavedPlaylistWithAlgorithm(final Playlist playlist){
		// Set before the dialog appears, even though the request is only sent after the sensor
		// reports a tempo.
		mLastRequest = RequestType.RUN_PLAYLIST;

		
		// show instruction dialog 
		final Dialog d = new Dialog(SavedPlayListActivity.this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_tempo);
		((TextView)d.findViewById(R.id.tempo_text_header)).setText(getResources().getString(R.string.dialog_auto_tempo_detection_header));
		((TextView)d.findViewById(R.id.tempo_text_info)).setText(getResources().getString(R.string.dialog_auto_tempo_detection));
		Button b = (Button)d.findViewById(R.id.tempo_dialog_start_btn);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				d.dismiss();
				
				// wait for the tempo detected from the sensors
				final ProgressDialog pd = ProgressDialog.show(SavedPlayListActivity.this, "", getResources().getString(R.string.dialog_start_running));
				
				// The playlist is started only after SensorBridge reports a tempo through the
				// callback. The waiting dialog is dismissed first, and the work that updates the
				// playlist and sends the request is then posted to the UI thread.
				SensorBridge.giveBPM(new BpmCallback() {
					@Override
					public void newBpm(final int algTempo,String msg) {
						pd.dismiss();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// replace all tempo values with a single one 
								List<Integer> temposTemp=new ArrayList<Integer>();
								temposTemp.add(algTempo);
								// The detected tempo replaces the tempo list of the passed
								// playlist object itself, unlike editPlaylist, which edits a copy.
								// For example, a reading of 165 leaves the tempos as [165].
								playlist.setTempos(temposTemp);

								playlistToRun = playlist;
								TempoRequest.runPlaylist(SavedPlayListActivity.this, SavedPlayListActivity.this, playlist);
							}
						});
						
					}
				}, getApplicationContext());
				
			}
		});
		
		d.show();
	}

	/*
	 * Edit saved playlist name and setup.
	 */
	public void editPlaylist(Playlist playlist) {
		final Playlist playlistTmp = playlist;

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_edit_playlist);

		final EditText mNameEdittext = (EditText) dialog
				.findViewById(R.id.edit_text_playlist_name);
		mNameEdittext.setText(playlist.getName());

		mTextSwitchManual = (TextView) dialog
				.findViewById(R.id.switch_text_manual);
		turtleImage = (ImageView) dialog.findViewById(R.id.image_tortoise);
		rabbitImage = (ImageView) dialog.findViewById(R.id.image_rabbit);

		// seek bar progress is the tempo minus 50 bpm
		mSeekBar = (SeekBar) dialog.findViewById(R.id.seek_bar);
		mSeekBar.setProgress(70);
		mSeekBar.setVisibility(View.GONE);
		mSeekBar.setMax(140);

		mSwitchRangeOfTempo = (Switch) dialog.findViewById(R.id.switch_range);
		mSwitchRangeOfTempo
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean status) {
						// mSwitchManualTempo is assigned a few lines later; that is fine because
						// this listener only runs after both switches exist.
						showDesiredComponentOnSeekBar(
								mSwitchManualTempo.isChecked(),
								mSwitchRangeOfTempo.isChecked());
					}
				});

		mSwitchManualTempo = (Switch) dialog.findViewById(R.id.switch_manual);
		mSwitchManualTempo
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean status) {
						showDesiredComponentOnSeekBar(
								mSwitchManualTempo.isChecked(),
								mSwitchRangeOfTempo.isChecked());
					}
				});

		Button acceptButton = (Button) dialog.findViewById(R.id.button_accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Edits go into a new Playlist built from the original, so the shown list entry
				// stays unchanged until the next fetch.
				Playlist updatedPlaylist = new Playlist(playlistTmp);

				updatedPlaylist.setName(mNameEdittext.getText().toString());
				updatedPlaylist
						.setIsRangeTempos(mSwitchRangeOfTempo.isChecked());
				updatedPlaylist
						.setIsManualTempo(mSwitchManualTempo.isChecked());

				List<Integer> temposTemp = new ArrayList<Integer>();

				// When manual tempo is off, no tempo is set here, and the copy keeps whatever
				// tempos its constructor gave it.
				if (mSwitchManualTempo.isChecked()) {
					// seek bar progress starts from 50 bpm
					Log.d(TAG, "progress: " + mSeekBar.getProgress());
					Log.d(TAG, "tempo: " + (mSeekBar.getProgress() + 50));
					// Progress 110, for example, is sent as 160 bpm.
					temposTemp.add(mSeekBar.getProgress() + 50);
					updatedPlaylist.setTempos(temposTemp);
				}

				// A success leads to a fresh fetch in onRequestSucceed, so the list reflects the
				// server's stored version.
				mLastRequest = RequestType.UPDATE_PLAYLIST;
				TempoRequest.updatePlaylist(SavedPlayListActivity.this,
						SavedPlayListActivity.this, updatedPlaylist);

				dialog.dismiss();
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		// Stored settings are applied after the listeners are attached, so setChecked calls that
		// change a switch also refresh the seek bar area.
		dialog.show();
		
		// set config from the stored playlist in the beginning of dialog
		if (playlistTmp.isRangeOfTempos() && playlistTmp.isManualTempo()) {
			// set progress, because -50 was taken
			mSeekBar.setProgress(playlist.getTempos().get(0) - 50);
			mSwitchRangeOfTempo.setChecked(true);
			mSwitchManualTempo.setChecked(true);
		} else if (!playlistTmp.isRangeOfTempos() && playlistTmp.isManualTempo()) {
			mSeekBar.setProgress(playlist.getTempos().get(0) - 50);
			mSwitchManualTempo.setChecked(true);
			mSwitchRangeOfTempo.setChecked(false);
		} else if (playlistTmp.isRangeOfTempos() && !playlistTmp.isManualTempo()) {
			mSwitchRangeOfTempo.setChecked(true);
		}

		// Called again explicitly because setChecked fires no listener when the state does not
		// change, as when both switches stay off.
		showDesiredComponentOnSeekBar(mSwitchManualTempo.isChecked(),
				mSwitchRangeOfTempo.isChecked());
		Log.d(TAG, "manual tempo: " + mSwitchManualTempo.isChecked());
		Log.d(TAG, "range tempo: " + mSwitchRangeOfTempo.isChecked());
	}

	/*
	 * Delete playlist from storage. Asks confirmation first.
	 */
	public void deletePlaylist(final Playlist playlist) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom);

		TextView title = (TextView) dialog.findViewById(R.id.text_title);
		title.setText(getString(R.string.tv_delete_playlist));

		TextView message = (TextView) dialog.findViewById(R.id.text_message);
		message.setText("\"" + playlist.getName() + "\"");

		Button positiveButton = (Button) dialog
				.findViewById(R.id.button_positive);
		positiveButton.setText(getString(R.string.btn_delete));
		positiveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mLastRequest = RequestType.DELETE_PLAYLIST;
				TempoRequest.deletePlaylist(SavedPlayListActivity.this,
						SavedPlayListActivity.this, playlist.getId());
				// Stored after the request call; on success, remove uses the list's equals-based
				// removal to drop this entry.
				deletedPlaylist = playlist;

				dialog.dismiss();
			}
		});

		Button negativeButton = (Button) dialog
				.findViewById(R.id.button_negative);
		negativeButton.setText(getString(R.string.btn_cancel));
		negativeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/*
	 * Show the manual tempo seek bar with the tortoise and rabbit images, or
	 * the Off text, depending on whether manual tempo is on.
	 */
	private void showDesiredComponentOnSeekBar(boolean isManual,
			boolean isRangeOfTempos) {
		// Only the manual switch decides what is shown; the range switch has no effect on
		// visibility.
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

	@Override
	public void onRequestSucceed(TempoRequestResult result) throws IOException {
		Intent intent;

		switch (mLastRequest) {
		case RUN_PLAYLIST:
			Utils.setPlayingFromMix(SavedPlayListActivity.this, false);

			intent = new Intent(SavedPlayListActivity.this, PlayerActivity.class);
			// PlayerActivity gets the raw response text under the "data" key. The chosen playlist
			// and a saved-playlist flag go through TempoApplication's static setters.
			intent.putExtra("data", result.getData());
			TempoApplication.setIsSavedPlaylist(true);
			TempoApplication.setPlaylist(playlistToRun);
			startActivity(intent);
			break;

		case DELETE_PLAYLIST:
			Toast.makeText(
					getBaseContext(),
					getString(R.string.savedplaylistactivity_toast_playlist_deleted),
					Toast.LENGTH_SHORT).show();
			// The entry is removed locally and no new fetch is made, unlike after an update.
			mPlaylists.remove(deletedPlaylist);
			mListAdapter.notifyDataSetChanged();
			break;

		case GET_PLAYLIST:
			// The parsed server playlists replace the list contents through updateListView.
			updateListView(TempoJSONParser.parsePlaylists(result.getData()));
			break;

		case UPDATE_PLAYLIST:
			Log.d(TAG, "Playlist updated");

			String info = "";
			try {
				// The "info" message is optional: if parsing fails or the key is missing, info
				// stays empty and no toast is shown.
				info = new JSONObject(result.getData()).getString("info");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (!info.isEmpty()) {
				Toast.makeText(SavedPlayListActivity.this, info,
						Toast.LENGTH_SHORT).show();
			}

			// Switched to GET_PLAYLIST before the fetch so the next success is handled as a list
			// refresh.
			mLastRequest = RequestType.GET_PLAYLIST;
			TempoRequest.getPlaylists(this, this);
			break;

		default:
			break;
		}

		// Null-checked here, yet every case, including the re-fetch after an update, still
		// dismisses the dialog when the first response arrives.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onClientErrorCode422(TempoRequestResult result) {
		Log.d(TAG, "422 error");

		String error = "";
		try {
			// Expects a body like {"errors":["..."]} and shows only the first entry; on any parse
			// failure error stays empty and no toast appears.
			JSONArray errorsArray = new JSONObject(result.getData())
					.getJSONArray("errors");
			error = errorsArray.getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!error.isEmpty()) {
			Toast.makeText(SavedPlayListActivity.this, error, Toast.LENGTH_SHORT)
					.show();
		}
		mProgressDialog.dismiss();
	}

	@Override
	public void onConnectionTimeout(TempoRequestResult result) {
		mProgressDialog.dismiss();
	}

	@Override
	public void onBackendErrorCode500(TempoRequestResult result) {
		// A server 500 is handled like a general failure: the dialog is dismissed and a message is
		// shown.
		onGeneralFailure(result);
	}

	@Override
	public void onCreationRequestSucceed(TempoRequestResult result) {
	}

	@Override
	public void onAuthenticationNeeded(TempoRequestResult result) {
		// Also handled as a general failure; the user is not sent to the login screen from here.
		onGeneralFailure(result);
	}

	@Override
	public void onClientUpdateNeeded(TempoRequestResult result) {
	}

	@Override
	public void onGeneralFailure(TempoRequestResult result) {
		mProgressDialog.dismiss();
		// The toast text comes from TempoJSONParser.checkErrorLogin applied to the response body.
		Toast.makeText(this, TempoJSONParser.checkErrorLogin(this, result.getData()), Toast.LENGTH_SHORT).show();
	}

	// TempoApiAsyncCall has shown toast_no_internet already.
	@Override
	public void onNoInternetOrLocation(TempoRequestResult result) {
		mProgressDialog.dismiss();
	}
	 /**
	  * Static, so it outlives this activity; it is set to true only when the second guide bubble
	  * is clicked.
	  */
	 static boolean guideWentHere;

}

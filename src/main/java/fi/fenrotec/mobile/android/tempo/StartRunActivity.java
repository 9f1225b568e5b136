/*
 * Runs the start-of-run menu. The user either picks a fixed tempo on a seek bar or lets a sensor
 * measure running cadence. Either way, a one-tempo Playlist is stored in TempoApplication and sent
 * through TempoRequest, with this activity as the listener. The shared field mLastRequest tells
 * the success handler whether to open PlayerActivity with the returned data or to save the premium
 * flag; most failure paths just close the progress dialog. Account type is checked again on each
 * resume, locking two buttons and loading ads for free accounts. When guide bubbles are enabled,
 * initUI also drives a step-by-step tour whose stage is read from static flags in other
 * activities.
 */
package fi.fenrotec.mobile.android.tempo;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.fragment.FeedbackDialogFragment;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Playlist;
import fi.fenrotec.mobile.android.tempo.sensor.BpmCallback;
import fi.fenrotec.mobile.android.tempo.sensor.SensorBridge;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class StartRunActivity extends BaseActivity implements
		TempoRequestListener {

	public static final String TAG = "StartRunActivity";

	public static final int RESULT_OK = 1;
	public static final int DATA_WARNING_REQUEST = 5;

	private Button btnNewPlaylist;
	private Button btnSavedPlaylists;
	private Button btnQuickRun;
	private Switch mSwitchManualTempo;
	private Switch mSwitchRangeOfTempo;
	private SeekBar mSeekBar;
	private ImageView rabbitImage;
	private ImageView turtleImage;
	private TextView mTextSwitchManual;

	private ProgressDialog mProgressDialog;
	/**
	 * Defaults to PLAY and selects the branch in onRequestSucceed, so it has to be set before each
	 * request is sent.
	 */
	private RequestType mLastRequest = RequestType.PLAY;
	private AdView adView;

	private int mTempo = 0; // no tempo state
	/**
	 * Created in onCreate only while guide bubbles are on; the guide's final step in initUI
	 * cancels it and sets it back to null.
	 */
	Dialog blocker;

	public enum RequestType {
		PLAY, PURCHASE, LOGOUT, PROFILE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("TAG", "yomp  8");
		setContentView(R.layout.activity_start_run);

		initUI();
		
		// The dialog is built only when bubbles are on and no blocker is held yet.
		if (Utils.showBubbles(this) && blocker==null) {
			 blocker=Utils.createBlockerDialog(this);
		}

		TempoApplication.instance.warmUpGps();

		Log.d("TAG", "yomp  9");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * If the Activity is not being killed, check on start if tempo is playing
	 * and if so navigate to player otherwise stay on home menu.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("TAG", "yomp  11");
		// This check runs on every start, not just the first. Whenever the music service is
		// running, the user is sent straight to PlayerActivity, so coming back here during
		// playback returns to the player.
		if (Utils.isMusicServiceRunning(this)) {
			startActivity(new Intent(this, PlayerActivity.class));
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, so a premium flag saved by the PROFILE handler or elsewhere is
		// applied; for free accounts this also loads an ad again each time.
		modifyUIForAccountType();
	}

	@Override
	public void onPause() {
		// Only loadAds assigns adView, so it stays null for premium users; that is why it is
		// null-checked here and in onDestroy.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A stored token equal to "n/a" counts as logged out, and only then are logout, profile
		// and feedback hidden.
		if (!"n/a".equals(Utils
				.getAuthenticationToken(this))) {
			menu.findItem(R.id.menu_button_logout).setVisible(true);
			menu.findItem(R.id.menu_button_profile).setVisible(true);
			menu.findItem(R.id.menu_button_feedback).setVisible(true);
		} else {
			menu.findItem(R.id.menu_button_logout).setVisible(false);
			menu.findItem(R.id.menu_button_profile).setVisible(false);
			menu.findItem(R.id.menu_button_feedback).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			navigateToQuickStartMenu();
			break;
		case R.id.menu_button_logout:
			// With LOGOUT set, a success callback falls into the default branch and does nothing.
			// The request is sent before the local token is deleted. The login screen then starts
			// with CLEAR_TASK and NEW_TASK, which replaces the whole task including this activity,
			// so Back cannot return here.
			mLastRequest = RequestType.LOGOUT;
			TempoRequest.logoutFromTempo(this, this);
			Utils.deleteAuthenticationToken(this);
			Intent i = new Intent(this, TempoLoginRegisterActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			break;
		case R.id.menu_button_help:
			startActivity(new Intent(this, InstructionsActivity.class));
			break;
		case R.id.menu_button_terms:
			final Intent intentT = new Intent(this, WebViewActivity.class);
			intentT.putExtra("URL_PRIVACY_TREMS",
					"http://app.example/en/terms-of-services");
			startActivity(intentT);
			break;
		case R.id.menu_button_privacy:
			final Intent intentP = new Intent(this, WebViewActivity.class);
			intentP.putExtra("URL_PRIVACY_TREMS",
					"http://app.example/en/privacy-policy");
			startActivity(intentP);
			break;
		case R.id.menu_button_feedback:
			FragmentManager fm = getFragmentManager();
			FeedbackDialogFragment feedbackDialog = new FeedbackDialogFragment();
			feedbackDialog.show(fm, "dialog");
			break;
		case R.id.menu_button_profile:
			startActivity(new Intent(this, ProfileActivity.class));
			break;
		case R.id.menu_button_info:
			Utils.showInfoFragment(this,
					getString(R.string.textview_main_menu_info), null);
			break;
		default:
			break;
		}
		// Every case, home included, ends by returning the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Initialize all visual components of the UI and set their listeners. The
	 * seekBar is set to 70 initially, which gives tempo = 120.
	 */
	private void initUI() {
		btnNewPlaylist = (Button) findViewById(R.id.btn_new_playlist);
		btnNewPlaylist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While the guide is on, a tap does nothing until the guide's own bubble sets
				// okGoToNewPlaylist; with the guide off, it always opens NewPlaylistActivity.
				if(!Utils.showBubbles(getApplicationContext()) || okGoToNewPlaylist){
				Intent intent = new Intent(StartRunActivity.this,
						NewPlaylistActivity.class);
				StartRunActivity.this.startActivity(intent);
				}
			}
		});
		btnSavedPlaylists = (Button) findViewById(R.id.btn_saved_playlists);
		btnSavedPlaylists.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartRunActivity.this,
						SavedPlayListActivity.class);
				// Request code 888 is not checked on return; onActivityResult reacts only to
				// result code 999.
				StartRunActivity.this.startActivityForResult(intent, 888);
			}

		});

		btnQuickRun = (Button) findViewById(R.id.btn_quick_run);
		btnQuickRun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createPlaylist();
			}

		});
		fi.fenrotec.mobile.android.tempo.util.Log.d("TAG", "format test: " + String.format("%.1f", 0.1f));

		mTextSwitchManual = (TextView) findViewById(R.id.switch_text_manual);
		turtleImage = (ImageView) findViewById(R.id.image_tortoise);
		rabbitImage = (ImageView) findViewById(R.id.image_rabbit);

		// Seekbar initialization
		mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
		// setProgress(70) runs while the default max is still 100; the max then becomes 140. With
		// tempo = progress + 50, the tempo spans 50 at progress 0 to 190 at progress 140.
		mSeekBar.setProgress(70);
		mSeekBar.setMax(140);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Also fires on changes made in code, so mTempo follows the bar; for example,
				// progress 85 gives a tempo of 135.
				mTempo = progress + 50;
				fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "progress: " + progress);
				fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "user tempo: " + mTempo);

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		mTempo = mSeekBar.getProgress() + 50; // If the button hit without
												// changing seekbar location,
												// tempo needs to be set.

		// Range of tempo switcher
		mSwitchRangeOfTempo = (Switch) findViewById(R.id.switch_range);

		mSwitchRangeOfTempo
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Reads both switches' current states instead of the isChecked argument,
						// so toggling range also reapplies the manual switch's visibility.
						showDesiredComponentOnSeekBar(
								mSwitchManualTempo.isChecked(),
								mSwitchRangeOfTempo.isChecked());
					}
				});

		// Manual tempo switcher
		mSwitchManualTempo = (Switch) findViewById(R.id.switch_manual);
		// Called before the manual switch gets its listener, so setChecked(true) triggers no
		// callback and the views are set directly. Manual mode is also reset each time initUI runs
		// again.
		initTempoManually();
		mSwitchManualTempo
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						showDesiredComponentOnSeekBar(
								mSwitchManualTempo.isChecked(),
								mSwitchRangeOfTempo.isChecked());
					}
				});
		
		// The guide stage comes from static flags. Before ExerciseEndActivity sets WentToEnd, the
		// first bubble leads to new playlists. After that, without
		// SavedPlayListActivity.guideWentHere, the switch and auto-detect tour runs. With both
		// flags set, the closing bubble ends the guide.
		if (Utils.showBubbles(getApplicationContext())) {
			if (!ExerciseEndActivity.WentToEnd) {
				Utils.showInfoBubbleAtHighlightOptions(
						getResources().getString(R.string.thismenuhelpguide)+" "+
						getResources().getString(R.string.updateprofileguide)+" "+
						getResources().getString(R.string.feedbackguide),
						"Infotext 2", this, new Utils.BubbleClick() {
	
							@Override
							public void clicked() {
								// Set before performClick so the new-playlist listener's guide
								// check lets the click through.
								okGoToNewPlaylist = true;
								btnNewPlaylist.performClick();
	
							}
						});
			}

			else {
				if (!SavedPlayListActivity.guideWentHere) {

					// The waiting happens on a worker thread so the UI thread stays free to lay
					// out the views and to run the position check being waited on.
					new Thread(new Runnable() {

						@Override
						public void run() {
							// One permit, taken at once, so the second acquire further down blocks
							// until the UI-thread runnable releases it.
							final Semaphore sema = new Semaphore(1);
							try {
								sema.acquire();
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							// Releases the semaphore once the range switch has been laid out on screen
							new Thread(new Runnable() {
								public void run() {
									{
										try {
											// A 100 ms delay before the position is read on the UI
											// thread.
											Thread.sleep(100);
										} catch (InterruptedException e1) {
											e1.printStackTrace();
										}
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												int loc[] = new int[2];
												// Before layout the reported position is 0,0; an x
												// of 0 is treated as "not laid out yet", and the
												// permit is released on that path too.
												mSwitchRangeOfTempo.getLocationOnScreen(loc);
												fi.fenrotec.mobile.android.tempo.util.Log.d("TAG", "bub targ pos "+loc[0]+" "+loc[1]);
					
												if(loc[0]==0){
													sema.release();
													return;
												}
												sema.release();
											}

										});
									}
								}
							}).start();
							try {
								// Blocks this background thread, never the UI thread, until the
								// UI-thread check above has read the range switch's position.
								sema.acquire();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Checking the range switch fires its listener, which updates
									// the views from the manual switch's state.
									mSwitchRangeOfTempo.setChecked(true);
									Utils.showInfoBubbleAt(
											getResources().getString(
													R.string.allowrangeguide),
											"", mSwitchRangeOfTempo, 2,
											StartRunActivity.this,
											new Utils.BubbleClick() {

												@Override
												public void clicked() {
													// Each bubble click moves the tour one step: range
													// off and manual on, then manual off with a bubble
													// over the quick-run button.
													mSwitchRangeOfTempo.setChecked(false);
													mSwitchManualTempo.setChecked(true);
													Utils.showInfoBubbleAt(
															getResources()
																	.getString(
																			R.string.settempomanualguide),
															"", mSwitchManualTempo, 2,
															StartRunActivity.this,
															new Utils.BubbleClick() {

																@Override
																public void clicked() {
																	mSwitchManualTempo.setChecked(false);
																	Utils.showInfoBubbleAtPointOver(
																			getResources()
																					.getString(
																							R.string.letyompdetecttempoguide),
																					"", btnQuickRun, 2, StartRunActivity.this,
																			new Utils.BubbleClick() {

																				@Override
																				public void clicked() {
																					// With manual off, this opens the auto-detection
																					// dialog and stores it in autoTempoDialog, which the
																					// next bubble's click closes.
																					btnQuickRun.performClick();
																					Utils.showInfoBubbleAt(
																							getResources().getString(R.string.autodetectguide),
																							"",
																							-1, 3000, StartRunActivity.this, new Utils.BubbleClick() {
																								
																								@Override
																								public void clicked() {
																									// autoTempoDialog is the auto-detection dialog opened by the
																									// quick-run click above; it is null if manual mode
																									// was still on.
																									if(autoTempoDialog!=null){
																									autoTempoDialog.dismiss();
																									}
																									// Ends this stage by opening saved playlists with
																									// request code 888.
																									btnSavedPlaylists.performClick();
																								}
																							});
																				}
																			});
																}
															});
												}
											});
								}
							});
						}
					}).start();

				} else {
					Utils.showInfoBubbleAt(getResources().getString(
							R.string.okweredoneguide), "", -1, 3000,
							StartRunActivity.this, new Utils.BubbleClick() {

								@Override
								public void clicked() {
									// Final stage: hides the guide, clears both static stage flags
									// and the stored playlist, and removes the blocker. The
									// blocker is cancelled, then dismissed, then the field is set
									// to null.
									Utils.hideGuide(getApplicationContext());
									ExerciseEndActivity.WentToEnd = false;
									if (blocker != null) {
										blocker.cancel();
										blocker.dismiss();
										fi.fenrotec.mobile.android.tempo.util.Log.d("TAG","blocker canceled");
										blocker = null;
									}
									TempoApplication.setPlaylist(null);
									SavedPlayListActivity.guideWentHere = false;

								}
							});
				}
			}
		}
	}
	/**
	 * Gate for the new-playlist button while the guide runs; the first guide bubble sets it, and
	 * nothing in this class sets it back to false.
	 */
	boolean okGoToNewPlaylist=false;
	/**
	 * The latest auto-detection dialog built by createPlaylist, kept so the guide can dismiss it.
	 */
	Dialog autoTempoDialog=null;
	
	/**
	 * Creates new Playlist instance based on user inputs and use it to make new
	 * Playlist request.
	 */
	public void createPlaylist() {

		// Marks the next success as PLAY before any request starts.
		mLastRequest = RequestType.PLAY;
		final boolean isManualTempo = mSwitchManualTempo.isChecked(); // Used
																		// within
																		// nested
																		// class
																		// so
																		// variable
																		// must
																		// be
																		// final.
		final boolean isRangeOfTempos = mSwitchRangeOfTempo.isChecked(); // Used
																			// within
																			// nested
																			// class
																			// so
																			// variable
																			// must
																			// be
																			// final.
		Playlist playlist;
		if (isManualTempo) {
			// Manual mode: the playlist holds exactly one tempo, the seek bar value (120 at the
			// starting position). It is stored in TempoApplication before the request is sent.
			List<Integer> tempoList = new ArrayList<Integer>();
			tempoList.add(mTempo);
			playlist = new Playlist("", isManualTempo, true, isRangeOfTempos,
					tempoList, new ArrayList<>(), new ArrayList<>(),
					new ArrayList<String>(), new ArrayList<>());
			TempoApplication.setPlaylist(playlist);
			TempoRequest.tmpPlayList(this, this, true,
					playlist);
			// Dismissed once the playlist result, or a failure, arrives.
			mProgressDialog = ProgressDialog.show(this,
					getString(R.string.dialog_loading), getResources()
							.getString(R.string.dialog_wait));

		} else { // AUTO TEMPO DETECTION

			// Auto mode: nothing is sent until the user presses start and the sensor reports a
			// bpm.
			final Dialog d = new Dialog(this);
			autoTempoDialog=d;
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_tempo);

			TextView header = (TextView) d.findViewById(R.id.tempo_text_header);
			header.setText(getResources().getString(
					R.string.dialog_auto_tempo_detection_header));

			TextView text = (TextView) d.findViewById(R.id.tempo_text_info);
			text.setText(getResources().getString(
					R.string.dialog_auto_tempo_detection));

			Button b = (Button) d.findViewById(R.id.tempo_dialog_start_btn);
			b.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					d.dismiss();
					// Replaces mProgressDialog with a "start running" prompt, which the BPM
					// callback dismisses.
					mProgressDialog = ProgressDialog.show(
							StartRunActivity.this,
							"",
							getResources().getString(
									R.string.dialog_start_running));

					SensorBridge.giveBPM(new BpmCallback() {
						@Override
						public void newBpm(int bpm, String state) {
							// The measured bpm becomes the single tempo, with isManualTempo false,
							// and the request is sent the same way as in manual mode.
							mProgressDialog.dismiss();

							fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "BPM: " + bpm);
							List<Integer> tempoList = new ArrayList<Integer>();
							tempoList.add(bpm);

							Playlist playlist = new Playlist("", isManualTempo,
									true, isRangeOfTempos, tempoList,
									new ArrayList<>(),
									new ArrayList<>(),
									new ArrayList<String>(),
									new ArrayList<>());
							TempoApplication.setPlaylist(playlist);
							TempoRequest.tmpPlayList(StartRunActivity.this,
									StartRunActivity.this, true, playlist);

						}
					}, getApplicationContext());
				}

			});
			d.show();
		}

	}

	/**
	 * Method to update visuals according to which user inputs are processed.
	 */
	private void showDesiredComponentOnSeekBar(boolean manualTempo,
			boolean rangeOfTempo) {
		// Views follow the manual flag: with it on, the seek bar and both images show and the text
		// is hidden; with it off, the reverse.
		if (manualTempo) {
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

	/**
	 * Disable features that aren't available for free account users.
	 */
	private void modifyUIForAccountType() {
		// Free accounts lose the new-playlist and saved-playlist buttons and get an ad; premium
		// enables them again, so the buttons follow the flag on every resume.
		if (Utils.isPremium(this)) {

			btnNewPlaylist.setEnabled(true);
			btnSavedPlaylists.setEnabled(true);

		} else {

			btnNewPlaylist.setEnabled(false);
			btnSavedPlaylists.setEnabled(false);

			// ad code
			loadAds();
		}

	}

	/**
	 * If the user's account is free, this method is used to load the AdMob
	 * ads to the front end.
	 */
	private void loadAds() {
		// The ad placeholder is made visible before the AdView inside it loads a default request.
		findViewById(R.id.ads_placeholder).setVisibility(View.VISIBLE);
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "on activity result");
		fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "RESULT CODE: " + resultCode);
		fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "REQUEST CODE: " + requestCode);
		// Only result code 999 is acted on, whatever the request code. initUI then sets the
		// listeners again, resets the seek bar to 70 and manual mode, and may run the guide step
		// for the current flags again.
		if (resultCode == 999) {
			initUI();
		}
	}

	private void navigateToQuickStartMenu() {
		Intent i = new Intent(this, QuickStartActivity.class);
		// CLEAR_TOP finishes the activities above an existing QuickStartActivity in the task.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/******************* TempoRequestListener success handlers ********************/

	@Override
	public void onRequestSucceed(TempoRequestResult result) throws IOException {
		// mLastRequest picks the branch. PLAY turns playing-from-mix off and opens PlayerActivity
		// with the raw result data. PROFILE saves the parsed premium flag and applies it to the
		// UI. LOGOUT does nothing.
		switch (mLastRequest) {
		case PLAY:
			Utils.setPlayingFromMix(this, false);
			fi.fenrotec.mobile.android.tempo.util.Log.d("TAG", "result data " + result.getData());
			Intent intentload = new Intent(this, PlayerActivity.class);
			intentload.putExtra("data", result.getData());
			startActivity(intentload);
			break;
		case PROFILE:
			// update account type to shared preferences
			Utils.saveIsPremium(this, TempoJSONParser.parseProfile(result.getData()).isPremiumAccount());
			modifyUIForAccountType();
			break;
		default:
			break;
		}
		// Dismissed after whichever branch ran, so the loading dialog closes once the response is
		// handled.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onCreationRequestSucceed(TempoRequestResult result) {
	}

	/******************* TempoRequestListener failure handlers ********************/

	@Override
	public void onClientErrorCode422(TempoRequestResult result) {
		// Code 422, authentication-needed and code 500 all go through onGeneralFailure.
		onGeneralFailure(result);
	}

	@Override
	public void onAuthenticationNeeded(TempoRequestResult result) {
		onGeneralFailure(result);
	}

	@Override
	public void onClientUpdateNeeded(TempoRequestResult result) {
	}

	@Override
	public void onGeneralFailure(TempoRequestResult result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// The toast text comes from TempoJSONParser.checkErrorLogin applied to the response body.
		Toast.makeText(this, TempoJSONParser.checkErrorLogin(this, result.getData()), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnectionTimeout(TempoRequestResult result) {
		// A timeout only closes the dialog and shows no message.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	// TempoApiAsyncCall has shown toast_no_internet already.
	@Override
	public void onNoInternetOrLocation(TempoRequestResult result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onBackendErrorCode500(TempoRequestResult result) {
		onGeneralFailure(result);
	}

	// Starts in manual tempo mode with the seek bar shown.
	private void initTempoManually() {
		// Applies the same views as showDesiredComponentOnSeekBar with manual on, but directly,
		// because the switch has no listener yet at this point.
		mSwitchManualTempo.setChecked(true);
		mSeekBar.setVisibility(View.VISIBLE);
		mTextSwitchManual.setVisibility(View.GONE);
		rabbitImage.setVisibility(View.VISIBLE);
		turtleImage.setVisibility(View.VISIBLE);
	}
}

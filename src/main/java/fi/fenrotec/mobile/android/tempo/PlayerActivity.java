package fi.fenrotec.mobile.android.tempo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.listener.MusicServiceListener;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Song;
import fi.fenrotec.mobile.android.tempo.service.TempoMusicService;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the songs of a run through TempoMusicService and times the run. Started with the extra
 * "data" (a playlist answer, or a mix when Utils.getPlayingFromMix is true), with "data1", "data2"
 * and "startMixType" (the paired mixes), or with no extras by screens that find the service running.
 */
public class PlayerActivity extends BaseActivity implements MusicServiceListener, TempoRequestListener {

	public static final String TAG = "PlayerActivity";

	public static PlayerActivity instance;
	/**
	 * -1 without paired mixes, 0 while the "heat" mix plays, 1 while the "cooldown" mix plays.
	 */
	public static int multiState = -1;

	private TempoMusicService mService;
	private List<Song> mSongs;
	private List<Song> mSongs2;
	private Song mShownSong;

	private TextView mTextTitle;
	private TextView mTextArtist;
	private ImageView mImageCover;
	private ProgressBar mProgress;
	private Button mBtnPlayPause;
	private Button mBtnNext;
	private Button mBtnLike;
	private Button mBtnSwitchMix;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((TempoMusicService.MusicBinder) binder).getService();
			// The listener is set first: the service's song requests use it as their Context.
			mService.setMusicServiceListener(PlayerActivity.this);
			if (mSongs != null) {
				mService.setPlayList(mSongs);
				if (mSongs2 != null) mService.setPlayList2(mSongs2);
				mService.reset();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		instance = this;

		mTextTitle = (TextView) findViewById(R.id.player_song_title);
		mTextArtist = (TextView) findViewById(R.id.player_song_artist);
		mImageCover = (ImageView) findViewById(R.id.player_album_cover);
		mProgress = (ProgressBar) findViewById(R.id.player_progress);
		mBtnPlayPause = (Button) findViewById(R.id.btn_play_pause);
		mBtnNext = (Button) findViewById(R.id.btn_next);
		mBtnLike = (Button) findViewById(R.id.btn_like);
		mBtnSwitchMix = (Button) findViewById(R.id.btn_switch_mix);

		Intent intent = getIntent();
		String data = intent.getStringExtra("data");
		if (data != null) {
			mSongs = Utils.getPlayingFromMix(this) ? TempoJSONParser.parseMixPlaylist(data) : TempoJSONParser.parsePlaylist(data, this);
			multiState = -1;
		} else if (intent.getStringExtra("data1") != null) {
			mSongs = TempoJSONParser.parseMixPlaylist(intent.getStringExtra("data1"));
			mSongs2 = TempoJSONParser.parseMixPlaylist(intent.getStringExtra("data2"));
			multiState = "heat".equals(intent.getStringExtra("startMixType")) ? 0 : 1;
		} else {
			// Forwarded to a running service: it keeps its songs and its state.
			multiState = Utils.getMultiState(this);
		}
		if (mSongs != null) {
			Utils.setMultiState(this, multiState);
			Utils.setPlayingAtAll(this, true);
			TempoApplication.startRun();
			startService(new Intent(this, TempoMusicService.class));
		}
		showMultiState();
		bindService(new Intent(this, TempoMusicService.class), mConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		if (mService != null) unbindService(mConnection);
		if (instance == this) instance = null;
		super.onDestroy();
	}

	private void showMultiState() {
		mBtnSwitchMix.setVisibility(multiState == -1 ? View.GONE : View.VISIBLE);
		mBtnSwitchMix.setText(multiState == 0 ? R.string.playeractivity_btn_to_cooldown : R.string.playeractivity_btn_to_heat);
	}

	private void showSong(Song song) {
		mShownSong = song;
		mTextTitle.setText(song.getTitle());
		mTextArtist.setText(song.getArtistName());
		Picasso.with(this).load(song.getAlbumCoverUrl()).into(mImageCover);
		mBtnLike.setText(song.isLiked() ? R.string.playeractivity_btn_unlike : R.string.playeractivity_btn_like);
	}

	/******************* Buttons (android:onClick in activity_player) ********************/

	public void playPause(View v) {
		if (mService.isPlaying()) mService.pause();
		else mService.play();
	}

	public void nextSong(View v) {
		mService.nextSong();
	}

	public void likeSong(View v) {
		if (mShownSong == null) return;
		if (mShownSong.isLiked()) TempoRequest.removeLikeSong(this, this, mShownSong.getId());
		else TempoRequest.likeSong(this, this, mShownSong.getId());
		mShownSong.setLiked(!mShownSong.isLiked());
		showSong(mShownSong);
	}

	public void banSong(View v) {
		if (mShownSong == null) return;
		TempoRequest.banSong(this, this, mShownSong.getId());
		mService.banSong(mShownSong);
	}

	public void switchMix(View v) {
		mService.switchMix();
		multiState = 1 - multiState;
		Utils.setMultiState(this, multiState);
		showMultiState();
	}

	public void endRun(View v) {
		mService.releaseWake();
		unbindService(mConnection);
		mService = null;
		stopService(new Intent(this, TempoMusicService.class));
		Utils.setPlayingAtAll(this, false);
		startActivity(new Intent(this, ExerciseEndActivity.class));
		finish();
	}

	/******************* MusicServiceListener ********************/

	/**
	 * Called by the service once a second: shows the current song and its progress. A song that has
	 * played to its end (not paused) is followed by the next one once that is buffered, as the
	 * service drops the current player before it looks at the queue.
	 */
	@Override
	public void currentBuffers(TempoMusicService.PlayerHolder currentPlayer, ArrayList<TempoMusicService.PlayerHolder> buffers) {
		mBtnNext.setEnabled(mService.isNextSongready());
		if (currentPlayer == null) return;
		if (currentPlayer.song != mShownSong) showSong(currentPlayer.song);
		mBtnPlayPause.setText(mService.isPlaying() ? R.string.playeractivity_btn_pause : R.string.playeractivity_btn_play);
		if (!currentPlayer.durationSet) return;
		mProgress.setProgress(currentPlayer.getPlayedPercentage());
		mProgress.setSecondaryProgress(currentPlayer.getBufferedPercentage());
		// Not paused: a song that starts a list plays without start(), so neither flag is set.
		boolean notPaused = !currentPlayer.hasStartedPlaying || currentPlayer.shouldBePlaying;
		if (notPaused && currentPlayer.getPlayedPercentage() >= 100 && mService.isNextSongready()) mService.nextSong();
	}

	@Override
	public void onNetworkLost() {
		Toast.makeText(this, getString(R.string.toast_no_internet), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPlayerStateChanged(boolean playing) {
	}

	@Override
	public void onSongProgressChanged(int progress) {
	}

	@Override
	public void onSongSecondaryProgressChanged(int progress) {
	}

	@Override
	public void onLoadingStateChanged(boolean isLoading, Song loadingSong) {
	}

	@Override
	public void onMediaPlayersInitialized() {
	}

	@Override
	public void onCurrentSong(Song song) {
	}

	/******************* TempoRequestListener (like, unlike and ban need no answer) ********************/

	@Override
	public void onRequestSucceed(TempoRequestResult result) {
	}

	@Override
	public void onCreationRequestSucceed(TempoRequestResult result) {
	}

	@Override
	public void onClientUpdateNeeded(TempoRequestResult result) {
	}

	@Override
	public void onAuthenticationNeeded(TempoRequestResult result) {
	}

	@Override
	public void onClientErrorCode422(TempoRequestResult result) {
	}

	@Override
	public void onBackendErrorCode500(TempoRequestResult result) {
	}

	@Override
	public void onConnectionTimeout(TempoRequestResult result) {
	}

	@Override
	public void onNoInternetOrLocation(TempoRequestResult result) {
	}

	@Override
	public void onGeneralFailure(TempoRequestResult result) {
	}
}

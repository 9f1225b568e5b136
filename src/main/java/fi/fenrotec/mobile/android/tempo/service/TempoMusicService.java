/*
 * Keeps music playing from a service that holds one current player and a queue of up to six
 * pre-buffered players, each a holder wrapping an ExoPlayer for one song of the active playlist. A
 * bound client sets the listener and playlist, then reset requests audio focus, releases old
 * players, takes a wake lock and starts the first fetch. A one-second Handler tick runs
 * checkBuffers, which applies the focus volume and asks for another song once the current and last
 * queued players are fully buffered. getSongAndMakeMediaPlayer fetches the song URL and then
 * builds and prepares a player, while switchNextPlayer releases the current holder and promotes
 * the head of the queue. switchMix swaps in a second playlist together with its positions.
 */
package fi.fenrotec.mobile.android.tempo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import fi.fenrotec.mobile.android.tempo.PlayerActivity;
import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.TempoApplication;
import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.listener.MusicServiceListener;
import fi.fenrotec.mobile.android.tempo.listener.NetworkChangedListener;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Song;
import fi.fenrotec.mobile.android.tempo.receiver.NetworkChangedReceiver;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TempoMusicService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Focus states that checkPlay turns into volume: NORMAL is 1, DUCKED is 0.5 and MUTED is
     * 0.00001.
     */
    public enum MUTES { NORMAL,DUCKED,MUTED };
    /**
     * Written by onAudioFocusChange and read by checkPlay, so a focus change reaches the current
     * player at the next tick.
     */
    MUTES Mutestatus=MUTES.NORMAL;
    /**
     * Set to the error text when a player reports an error.
     */
    public String stalineb=null;
    /**
     * Set to the title and playing state when switchNextPlayer starts a queued holder.
     */
    public String staline="";


    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private NetworkChangedReceiver networkChangedReceiver;

    /*
     *  Holds one exoplayer together with the song it plays.
     */
    public class PlayerHolder {
        private SimpleExoPlayer exoPlayer;
        /**
         * Duration in ms, recorded at the first STATE_READY; getPlayedPercentage divides by it.
         */
        private long length;
        public int songPos;
        public Song song;
        public String url;
        /**
         * Starts true, but getSongAndMakeMediaPlayer sets it false until the song URL arrives;
         * start, pause, checkPlay and promotion all wait on it.
         */
        public boolean prepared=true;
        public boolean hasStartedPlaying=false;
        public boolean shouldBePlaying=false;
        /**
         * True once the URL request succeeded and a player exists, which is why removeErrored
         * releases only loaded holders.
         */
        public boolean songLoaded=false;
        public boolean durationSet=false;
        public boolean alive=true;
        public void setExoPlayer(SimpleExoPlayer exoPlayer) {
            this.exoPlayer = exoPlayer;
        }
        /**
         * Each of stop and release has its own try, so the reference is still cleared when one
         * throws. Afterwards isPlaying gives false and getBufferedPercentage gives -1.
         */
        public void cleanStop() {
            this.shouldBePlaying=false;
            alive=false;
            if (exoPlayer!=null) {
                try {
                    if (exoPlayer.isPlaying()) exoPlayer.stop();
                } catch (Exception ef) {ef.printStackTrace();}
                try {
                    this.exoPlayer.release();
                }  catch (Exception ef) {ef.printStackTrace();}
            }
            this.exoPlayer = null;
            this.alive=false;
            this.shouldBePlaying=false;
        }
        /**
         * Runs on every tick for the current holder: the volume follows Mutestatus, and playback
         * resumes if start asked for it and no pause or LOSS cleared it.
         */
        public void checkPlay() {
            if (exoPlayer!= null  &&  this.prepared) {
                switch (Mutestatus) {
                    case NORMAL:
                        this.exoPlayer.setVolume(1f);
                        break;
                    case DUCKED:
                        this.exoPlayer.setVolume(0.5f);
                        break;
                    case MUTED:
                        this.exoPlayer.setVolume(0.00001f);
                        break;
                }

            }
            if ((this.prepared) && (shouldBePlaying)) {
                this.exoPlayer.setPlayWhenReady(true);
            }
        }
        public void start() {
            start(false);
        }
        /**
         * Does nothing until the player exists and is prepared. With reset true it also seeks to
         * 0, which switchNextPlayer uses when promoting a queued player.
         */
        public void start(boolean reset) {
            DebugLog.log("calling start  ");
            if ((this.exoPlayer!=null)
                    &&  this.prepared) {

                this.exoPlayer.setPlayWhenReady(true);
                if (reset) this.exoPlayer.seekTo(0l);
                DebugLog.log("calling start 2 ");
                hasStartedPlaying = true;
                shouldBePlaying = true;
            }
        }
        public void pause() {
            if ((this.exoPlayer!=null)
                    &&  this.prepared) {
                // hasStartedPlaying is also set here, and shouldBePlaying false keeps checkPlay
                // from resuming.
                this.exoPlayer.setPlayWhenReady(false);
                hasStartedPlaying = true;
                shouldBePlaying = false;

            }
        }
        public void setLength(long length) {
            this.length = length;
        }
        public long getPosition() {
            return this.exoPlayer.getCurrentPosition();
        }
        public int getBufferedPercentage() {
            if (this.exoPlayer==null) return -1;
            return this.exoPlayer.getBufferedPercentage();
        }
        /**
         * Example: position 45,000 ms and length 180,000 ms give 4,500,000 / 180,000 = 25.
         */
        public int getPlayedPercentage() {
            return (int) ((this.exoPlayer.getCurrentPosition()*100l)/length);
        }
        public boolean isPlaying() {
            if (this.exoPlayer==null) return false;
            return (this.exoPlayer.isPlaying());
        }
    }

    SimpleExoPlayer theMediaPlayerThatWasVolumeChanged;
    private Handler mSongProgressHandler;
    private MusicServiceListener mMusicServiceListener;
    private PlayerHolder currentlyPlaying;

    /**
     * Queue in play order; index 0 is the next holder to promote, and checkBuffers stops adding
     * once it holds six.
     */
    private ArrayList<PlayerHolder> bufferPlayers = new ArrayList<>();
    private List<Song> mPlaylist;
    /**
     * Alternate mix that switchMix swaps with mPlaylist.
     */
    private List<Song> mPlaylist2;
    public static boolean multi=false;

    private boolean mIsStart = true;
    private boolean mIsNextSongReady = false;
    private boolean mIsPlaying = true;
    /**
     * Index of the next song to fetch from mPlaylist. It wraps modulo the list size and is stepped
     * back when a fetch fails.
     */
    private int mSongPos = 0;
    /**
     * Saved position of mPlaylist2, swapped in by switchMix.
     */
    private int mSongPos2 = 0;
    private int mSongLoadingPos = 1;

    /* If something else on the device wants sound focus from us. */
    private AudioManager mAudioManager;

    /* The implementation of the MusicBinder binder */
    private final IBinder mMusicBind = new MusicBinder();


    private boolean mIsBound = false;



    PowerManager powerManager=null;
    PowerManager.WakeLock wakeLock;

    int mSongLoadingPos2 = 0;
    String switchUrl="";
    String nextLoadingUrl="";

    boolean focuspaused=false;
    boolean dead=false;
    boolean userPause=false;
    long pausedAtMs=0;

    @Override
    public void onCreate() {
        DebugLog.log("on create service");
        super.onCreate();
        // Registered here so that onDestroy, which unregisters it, has a receiver to remove.
        setNetworkListener();
    }

    private void setNetworkListener(){
        networkChangedReceiver = new NetworkChangedReceiver(new NetworkChangedListener() {
            @Override
            public void stateChanged(boolean online) {
                // Only the switch to offline is reported, and only when a listener is set.
                if (!online && mMusicServiceListener != null) mMusicServiceListener.onNetworkLost();
            }
        });
        registerReceiver(networkChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command posts the notification and puts the service in the foreground.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        createNotification();
        return START_NOT_STICKY;
    }

    /* Binder methods */
    public IBinder onBind(Intent intent) {
        DebugLog.log("onBind");
        mIsBound = true;
        return mMusicBind;
    }

    public boolean onUnbind(Intent intent) {
        DebugLog.log("onUnbind");
        // Stops the tick chain. Returning false means onRebind is not called when a client binds
        // again.
        mSongProgressHandler.removeCallbacks(songPosRunnable);
        mIsBound = false;

        return false;
    }

    /**
     * The lock is released until no longer held. Each later cleanup step has its own try, so one
     * failure does not skip the rest.
     */
    public void onDestroy() {
        DebugLog.log("yomp audio service destroy");
        if (wakeLock!=null) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        try {
            cleanAllPlayers();
        } catch (Exception ef) { ef.printStackTrace(); }
        try {
            abandonAudioFocus();
        } catch (Exception ef) { ef.printStackTrace(); }
        try {
            removeNotification();
        } catch (Exception ef) { ef.printStackTrace(); }
        unregisterReceiver(networkChangedReceiver);

        super.onDestroy();
    }


    public class MusicBinder extends Binder {
        public TempoMusicService getService() {
            return TempoMusicService.this;
        }
    }

    public void setMusicServiceListener(MusicServiceListener listener) {
        // The listener is also cast to Context for song requests, so it must be a Context. Setting
        // it restarts the tick on the caller's thread.
        mMusicServiceListener = listener;
        updateStateToUI();
    }

    private void setAudioFocusListener() {
        // mAudioManager is set only here, so tryToGetAudioFocusBack and abandonAudioFocus need
        // reset to have run first.
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public void tryToGetAudioFocusBack() {
        // Abandons focus and then requests it again, so the system sends a fresh focus decision.
        mAudioManager.abandonAudioFocus(this);
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonAudioFocus() {
        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this));
    }

    public void updateStateToUI() {
        // The Handler binds to the calling thread's Looper, so checkBuffers and listener callbacks
        // run on that thread. A tick still waiting on the old Handler is dropped, so one chain runs.
        if (mSongProgressHandler != null) mSongProgressHandler.removeCallbacks(songPosRunnable);
        mSongProgressHandler = new Handler();
        mSongProgressHandler.post(songPosRunnable);
    }

    void cleanAllPlayers() {

        // Releases the current holder first, then every queued one, and empties both. A URL
        // request still in flight for any of them is then ignored by the membership check in
        // onRequestSucceed.
        if (currentlyPlaying!=null) currentlyPlaying.cleanStop();
        currentlyPlaying=null;
        for (PlayerHolder ph : bufferPlayers) {
            ph.cleanStop();
            ph.alive=false;
        }
        bufferPlayers.clear();
    }

    public void initMusicPlayers() {
        DebugLog.log("init music players");
        cleanAllPlayers();

        // A partial wake lock keeps the CPU running with the screen off.
        setWakeLock();
    }



    /**
     * Runs on the activity UI thread, so PlayerActivity.instance must be set. The current holder
     * is released even when the head is not ready, leaving nothing current; a later tick then
     * retries the promotion through getSongAndMakeMediaPlayer.
     */
    public void switchNextPlayer() {
        DebugLog.log("switchNextPlayer");
        PlayerActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (currentlyPlaying!=null) {
                    try {
                        currentlyPlaying.cleanStop();
                    } catch (Exception ef) {}
                }
                currentlyPlaying=null;
                if (bufferPlayers.size()>0) {
                    // The head is still waiting for its URL, so nothing plays until a later tick.
                    if (!bufferPlayers.get(0).prepared) {
                        return;
                    }
                    currentlyPlaying=bufferPlayers.get(0);
                    // Taken out of the queue before start, so checkBuffers counts it as current
                    // from now on.
                    bufferPlayers.remove(currentlyPlaying);
                    DebugLog.log("switchNextPlayer starting ");
                    if (currentlyPlaying.prepared) {
                        currentlyPlaying.start(true);
                        staline="swtnxtstdd "+currentlyPlaying.song.getTitle()+" "+currentlyPlaying.isPlaying();
                    } else {
                        return;
                    }
                    DebugLog.log("switchNextPlayer started ");

                } else {

                    // Empty queue: with nothing current, checkBuffers fetches a song that becomes
                    // current directly.
                    checkBuffers();
                    return;
                }
            }
        });
    }

    /**
     * Fetch rules: with nothing current, fetch, which promotes a prepared head instead. Otherwise
     * fetch only when the current player is at 100 percent and the queue is empty or its last
     * holder is also at 100. Example: current at 100 and queue [A 100, B 60] adds nothing until B
     * reaches 100. A holder still without a player reports -1, so it blocks further fetches.
     */
    public void checkBuffers() {
        DebugLog.log("checkbuffers");

        if (currentlyPlaying!=null) {
            currentlyPlaying.checkPlay();
        }
        if (bufferPlayers.size()<6) {
            if (currentlyPlaying==null) {
                getSongAndMakeMediaPlayer();
                return;
            }
            if (currentlyPlaying.getBufferedPercentage()==100) {
                if (bufferPlayers.size() > 0) {
                    if (bufferPlayers.get(bufferPlayers.size() - 1).getBufferedPercentage() == 100) {
                        getSongAndMakeMediaPlayer();
                    }
                } else {
                    if (currentlyPlaying != null) {
                        DebugLog.log("currentlyPlaying ! =null " + currentlyPlaying.song.getTitle());
                        if ((currentlyPlaying.getBufferedPercentage() == 100)) {


                            getSongAndMakeMediaPlayer();

                        }
                    } else {

                        getSongAndMakeMediaPlayer();
                    }
                }
            }
        }
    }

    /**
     * The holder is dropped from current or the queue, so its pending URL answer is ignored. Its
     * player is released only when the song was loaded, because before that it has none.
     */
    void removeErrored(PlayerHolder ph) {

        if (currentlyPlaying==ph) {
            if (!currentlyPlaying.songLoaded) {
                currentlyPlaying = null;
            } else {
                currentlyPlaying.cleanStop();
                currentlyPlaying = null;
            }
        } else {
            if (bufferPlayers.contains(ph)) {
                bufferPlayers.remove(ph);
            }
            if (ph.songLoaded) {
                ph.cleanStop();
            }
        }

    }


    /* Fetch the song url, and then set the audio source to a new media player. */
    void getSongAndMakeMediaPlayer() {

        PlayerHolder thisholder;
        // With nothing current, a prepared head is promoted instead of fetching another song.
        if (currentlyPlaying==null) {
            if ((bufferPlayers.size()>0) && (bufferPlayers.get(0).prepared)) {
                switchNextPlayer();
                return;
            }
        }
        if (currentlyPlaying==null) {
            if ((bufferPlayers.size()>0) && (bufferPlayers.get(0).prepared)) {
                switchNextPlayer();
                return;
            }
        }
        // Needs a non-empty mPlaylist. Example: size 3 and position 2 take song 2, and the
        // position becomes 3 % 3 = 0.
        Song song = mPlaylist.get(mSongPos);
        mSongPos++;
        mSongPos %= mPlaylist.size();
        DebugLog.log("getSongAndMakeMediaPlayer song pos " + mSongPos+" / "+mPlaylist.size());

        // The new holder becomes current only when nothing is current and the queue is empty;
        // otherwise it is appended to the queue.
        if ((currentlyPlaying==null) && (bufferPlayers.size()==0)) {
            currentlyPlaying =new PlayerHolder();
            thisholder=currentlyPlaying;
        } else {
            PlayerHolder ph=new PlayerHolder();
            bufferPlayers.add(ph);
            thisholder=ph;
        }


        thisholder.song=song;
        // Stores the already advanced position, one past this song's index modulo the size.
        thisholder.songPos=mSongPos;
        // Blocks start, pause and promotion of this holder until its URL arrives.
        thisholder.prepared=false;
        final PlayerHolder thisholder_ = thisholder;
        // The listener is cast to Context here, so setMusicServiceListener must have run with a
        // Context.
        TempoRequest.getSong(song.getId(), (Context) mMusicServiceListener, new TempoRequestListener() {
            @Override
            public void onRequestSucceed(TempoRequestResult tempoRequestResult) throws IOException {
                    DebugLog.log("loaded song "+tempoRequestResult.getData());
                    // A holder dropped while its URL was fetched (new playlist, mix switch, ban)
                    // gets no player.
                    if ((thisholder_ != currentlyPlaying) && !bufferPlayers.contains(thisholder_)) return;
                    final PlayerHolder thisholder= thisholder_;
                    thisholder.songLoaded=true;
                    thisholder.prepared=true;
                    String songUrl = TempoJSONParser.parseSongUrl(tempoRequestResult.getData());
                    // ExoPlayer arguments in ms: minimum buffer 10 s, maximum 900 s, 10 s before
                    // playback starts and 10 s after a rebuffer. The target buffer is 10,000,000
                    // bytes.
                    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(10000,
                                    900000, 10000, 10000).setTargetBufferBytes(10000000).createDefaultLoadControl();

                    final SimpleExoPlayer mp = new SimpleExoPlayer.Builder(TempoMusicService.this).setLoadControl(loadControl).build( );
                    thisholder.url=songUrl;
                    thisholder.setExoPlayer(mp);
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(TempoMusicService.this, "yomp");
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(Uri.parse(thisholder.url));
                    // Only the current holder plays as soon as it is ready; queued holders buffer
                    // paused until start.
                    if (thisholder==currentlyPlaying) {
                        mp.setPlayWhenReady(true);
                    } else {
                        mp.setPlayWhenReady(false);
                    }
                    mp.addListener(new Player.EventListener() {
                        @Override
                        public void onTimelineChanged(Timeline timeline, int reason) {
                            DebugLog.logPlayer("onTimelineChanged");
                        }

                        @Override
                        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
                            DebugLog.logPlayer("onTimelineChanged 2    ");
                        }

                        @Override
                        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                            DebugLog.logPlayer("onTracksChanged 2    ");
                        }

                        @Override
                        public void onLoadingChanged(boolean isLoading) {
                            DebugLog.logPlayer("onLoadingChanged "+isLoading);
                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            DebugLog.logPlayer("onPlayerStateChanged "+playWhenReady+" "+playbackState);
                            // Any state change marks the holder prepared and alive. The duration
                            // is taken once, at the first STATE_READY.
                            thisholder.prepared=true;
                            thisholder.alive=true;
                            if ((playbackState==Player.STATE_READY)&&(!thisholder.durationSet))  {
                                thisholder.setLength(mp.getDuration());
                                thisholder.durationSet=true;
                            }

                        }


                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                        }

                        @Override
                        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
                            DebugLog.logPlayer("onPlaybackSuppressionReasonChanged "+playbackSuppressionReason);
                        }

                        @Override
                        public void onIsPlayingChanged(boolean isPlaying) {
                            DebugLog.logPlayer("onIsPlayingChanged "+isPlaying);
                            if (isPlaying) thisholder.alive=true;
                        }

                        @Override
                        public void onRepeatModeChanged(int repeatMode) {
                            DebugLog.logPlayer("onRepeatModeChanged "+repeatMode);
                        }

                        @Override
                        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                            DebugLog.logPlayer("onShuffleModeEnabledChanged "+shuffleModeEnabled);
                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            DebugLog.logPlayer("onPlayerError "+error);
                            stalineb="onPlayerError "+error;
                            // The holder is dropped without stepping mSongPos back, so this song
                            // is skipped. The next tick promotes or fetches a replacement.
                            removeErrored(thisholder);
                        }

                        @Override
                        public void onPositionDiscontinuity(int reason) {
                            DebugLog.logPlayer("onPlayerError "+reason);

                        }

                        @Override
                        public void onSeekProcessed() {
                            DebugLog.logPlayer("onSeekProcessed ");

                        }
                    });
                    mp.prepare(mediaSource);
            }

            @Override
            public void onCreationRequestSucceed(TempoRequestResult tempoRequestResult) {

            }

            @Override
            public void onAuthenticationNeeded(TempoRequestResult tempoRequestResult) {
                // Steps back so the next tick fetches the same song again. Example: with size 4
                // and the position wrapped to 0, 0 - 1 = -1 becomes 3.
                TempoMusicService.this.removeErrored(thisholder_);
                mSongPos--;
                if (mSongPos < 0) mSongPos += mPlaylist.size();
            }

            @Override
            public void onConnectionTimeout(TempoRequestResult tempoRequestResult) {
                TempoMusicService.this.removeErrored(thisholder_);
                mSongPos--;
                if (mSongPos < 0) mSongPos += mPlaylist.size();
                DebugLog.log("EEEEEERRRRRRRRR RRRRRRRRRRRRRRROOOOOOORRRRRR EEEEEEERRRRR OOOOOOORRRRR");
            }

            @Override
            public void onNoInternetOrLocation(TempoRequestResult tempoRequestResult) {
                TempoMusicService.this.removeErrored(thisholder_);
                mSongPos--;
                if (mSongPos < 0) mSongPos += mPlaylist.size();
            }

            @Override
            public void onClientUpdateNeeded(TempoRequestResult tempoRequestResult) {
                TempoMusicService.this.removeErrored(thisholder_);
                mSongPos--;
                if (mSongPos < 0) mSongPos += mPlaylist.size();
                DebugLog.log("EEEEEERRRRRRRRR RRRRRRRRRRRRRRROOOOOOORRRRRR EEEEEEERRRRR OOOOOOORRRRR");
            }

            @Override
            public void onGeneralFailure(TempoRequestResult tempoRequestResult) {
                TempoMusicService.this.removeErrored(thisholder_);
                mSongPos--;
                if (mSongPos < 0) mSongPos += mPlaylist.size();
            }

            @Override
            public void onClientErrorCode422(TempoRequestResult tempoRequestResult) {
                // Unlike the other failures, the position is not stepped back, so this song is
                // skipped.
                TempoMusicService.this.removeErrored(thisholder_);
            }

            @Override
            public void onBackendErrorCode500(TempoRequestResult tempoRequestResult) {
                TempoMusicService.this.removeErrored(thisholder_);
                mSongPos--;
                if (mSongPos < 0) mSongPos += mPlaylist.size();
            }
        });
    }

    public void reset() {
        // Order matters: focus first, then releasing players and taking the wake lock, then the
        // first fetch from the already set playlist.
        DebugLog.log("reset ");
        setAudioFocusListener();
        initMusicPlayers();
        getSongAndMakeMediaPlayer();
    }


    /**
     * The manager and lock are created once. The lock is acquired only when not held, with no
     * timeout, so repeated calls do not stack.
     */
    public void setWakeLock() {
        if (powerManager==null) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        }
        if (wakeLock==null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"yomp.app:Yomp!");
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }
    public void releaseWake() {
        if (wakeLock!=null) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Clears userPause. start without reset resumes from the current position.
     */
    public void play() {
        DebugLog.log("play ");
        userPause=false;
        if ((currentlyPlaying!=null) && currentlyPlaying.prepared) {
            currentlyPlaying.start();
        }
    }



    public void pause() {

        DebugLog.log("pause");
        // Sets shouldBePlaying false through the holder, so ticks do not resume playback.
        userPause=true;
        if (currentlyPlaying!=null) currentlyPlaying.pause();
    }


    public boolean isPlaying() {
        DebugLog.log(" boolean isPlaying() ");
        if ((currentlyPlaying!=null) && currentlyPlaying.prepared) {
            if (currentlyPlaying.isPlaying()) {
                DebugLog.log(" boolean isPlaying() true ");
                return true;
            }
        }

        return false;
    }

    /**
     * True only when the queue head is fully buffered.
     */
    public boolean isNextSongready() {
        if ((bufferPlayers.size()>0) && (bufferPlayers.get(0).getBufferedPercentage()==100) ) {
            return true;
        }
        return false;
    }






    /* AudioFocus callback listener with four various states. */
    @Override
    public void onAudioFocusChange(int focusChange) {

        // Transient losses only change the volume applied at the next tick. LOSS pauses, and a
        // later GAIN restores volume without resuming. Other values leave the state unchanged.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Mutestatus=MUTES.NORMAL;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Mutestatus=MUTES.DUCKED;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Mutestatus=MUTES.MUTED;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                break;
        }
    }



    /**
     * The banned song leaves the playlist (the position still points at the same next song) and
     * the queued players made for it are dropped; a sole remaining song stays so the list is never
     * empty.
     */
    public void banSong(Song song){
        int index = mPlaylist.indexOf(song);
        if ((index >= 0) && (mPlaylist.size() > 1)) {
            mPlaylist.remove(index);
            // Example: list [a,b,c,d] at position 2 banning a gives [b,c,d] at position 1, still
            // pointing at c.
            if (index < mSongPos) mSongPos--;
            mSongPos %= mPlaylist.size();
        }
        // Iterates a copy because removeErrored removes from bufferPlayers.
        for (PlayerHolder ph : new ArrayList<>(bufferPlayers)) {
            if (ph.song == song) removeErrored(ph);
        }
        // Replaces the current holder even when it plays a different song.
        nextSong();
    }

    public void nextSong() {
        switchNextPlayer();
        userPause=false;
    }




    /* Song progress Runnable */
    Runnable songPosRunnable = new Runnable() {
        // Each tick runs checkBuffers and then hands the current holder and the queue to the
        // listener.
        public void run() {
            DebugLog.log("songposrunnable ");
            checkBuffers();
            if (mMusicServiceListener != null) {
                mMusicServiceListener.currentBuffers(currentlyPlaying, bufferPlayers);
            }
            // Re-posts itself every 1000 ms; onUnbind removes it, and updateStateToUI before it
            // starts it again.
            mSongProgressHandler.postDelayed(this, 1000);
        }
    };

    public void setPlayList(List<Song> playlist) {
        DebugLog.log("setPlayList");
        // Restarts from position 0 and releases all players without fetching; the next tick or
        // reset loads the first song.
        this.mPlaylist=playlist;
        multi=false;
        mSongPos = 0;
        mSongLoadingPos=1;
        cleanAllPlayers();
    }

    public void setPlayList2(List<Song> playlist) {
        DebugLog.log("setPlayList2");
        // Only stores the second mix; current playback is not touched.
        this.mPlaylist2=playlist;
        mSongLoadingPos2 = 1;
        multi=true;
        mSongPos2 = 0;
    }

    public void switchMix() {
        DebugLog.log("switchMix");
        // Lists and positions are swapped together, so each mix resumes where it stopped.
        List<Song> templist = mPlaylist;
        mPlaylist = mPlaylist2;
        mPlaylist2 = templist;

        int temppos = mSongLoadingPos;
        mSongLoadingPos = mSongLoadingPos2;
        mSongLoadingPos2 = temppos;

        temppos = mSongPos;
        mSongPos = mSongPos2;
        mSongPos2 = temppos;

        mIsStart = true;
        DebugLog.log("switchMix2");
        // Players are released but nothing is fetched here; the next tick refills from the new
        // list.
        initMusicPlayers();
        DebugLog.log("switchMix3");
        // Built from the song at the new current position.
        switchUrl=TempoApplication.URL_GET_SONG+mPlaylist.get(mSongPos).getId();

    }


    private void createNotification() {
        /* Clicking the notification gets the user back to the activity, and does not restart the activity */
        Intent resultIntent = new Intent(this, PlayerActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, 0);

        // The builder's channel id matches the channel created below for API 26 and later, where a
        // notification needs an existing channel.
        Notification status = new NotificationCompat.Builder(this, (String) null
        ).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_play_text))
                .setSmallIcon(R.drawable.yomp_logo_cartoon)
                .setContentIntent(resultPendingIntent)
                .setColorized(true).setChannelId("yomp!").build();
        // An ongoing notification cannot be swiped away.
        status.flags |= Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager notificationManager2 = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

// The id of the channel.
            String id = "yomp!";

// The user-visible name of the channel.
            CharSequence name = getString(R.string.app_name);

// The user-visible description of the channel.
            String description= "Yomp is playing.";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

// Configure the notification channel.
            mChannel.setDescription(description);

            notificationManager2.createNotificationChannel(mChannel);
            notificationManager.notify(1337, status);

            // Id 1337 is the same one removeNotification cancels.
            startForeground(1337, status);
        } else {
            notificationManager.notify(1337, status);
            startForeground(1337, status);
        }
    }

    public void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted by createNotification under the same id.
        notificationManager.cancel(1337);
    }

}

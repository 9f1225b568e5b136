package fi.fenrotec.mobile.android.tempo.listener;

import fi.fenrotec.mobile.android.tempo.model.Song;
import fi.fenrotec.mobile.android.tempo.service.TempoMusicService;

import java.util.ArrayList;

/**
 * Listener For events relating to music service
 */
public interface MusicServiceListener {
	/*
	 * Notifies if music player is playing or not
	 */
	void onPlayerStateChanged(boolean playing);
	
	/**
	 * Notifies song progress for seek bar to get Song's progress
	 * @param progress Current time in percentage. 0 if no music playing.
	 */
	void onSongProgressChanged(int progress);
	
	/**
	 * Notifies about secondary progress for seek bar
	 * @param progress How much music is downloaded for online songs? 0 if no music playing.
	 */
	void onSongSecondaryProgressChanged(int progress);	
	
	/*
	 * Sends the current player and the buffered players
	 */
	void currentBuffers(TempoMusicService.PlayerHolder currentPlayer, ArrayList< TempoMusicService.PlayerHolder > buffers);
	
	/*
	 * Notifies states of playable player to activity
	 */
	void onLoadingStateChanged(boolean isLoading, Song loadingSong);
	
	/*
	 * If no network connection... send info to activity
	 */
	void onNetworkLost();
	
	/*
	 *  Notifies activity when holder has initialized players
	 */
	void onMediaPlayersInitialized();
	
	/*
	 * Send current song to UI
	 */
	void onCurrentSong(Song song);

}

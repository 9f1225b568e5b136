/*
 * Holds one song of a playlist or mix as plain fields. The player shows its title, artist and
 * cover, and flips liked on the device when the user likes or unlikes it. The id is what like,
 * unlike and ban requests send.
 */
package fi.fenrotec.mobile.android.tempo.model;

/**
 * Class for holding a song of a playlist or a mix.
 */
public class Song {

	private long id;

	private String title;

	private String artistName;

	private String albumName;

	private String albumCoverUrl;

	/**
	 * Whether the user has liked the song
	 */
	private boolean liked;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getAlbumCoverUrl() {
		return albumCoverUrl;
	}

	public void setAlbumCoverUrl(String albumCoverUrl) {
		this.albumCoverUrl = albumCoverUrl;
	}

	public boolean isLiked() {
		return liked;
	}

	/**
	 * The player toggles this right after sending a like or unlike, without waiting for the
	 * server's answer.
	 */
	public void setLiked(boolean liked) {
		this.liked = liked;
	}
}

/*
 * Holds the criteria of a run's playlist as plain fields with no checks. Two shapes exist side by
 * side. Playlists built on the device fill genres and artists through the long constructor, while
 * saved ones carry genreIds and artistIds set afterwards. The copy constructor and the setters
 * keep the caller's lists, so changing a list through one Playlist changes it in every copy.
 */
package fi.fenrotec.mobile.android.tempo.model;

import java.util.List;

/**
 * Class for holding a playlist's criteria: a playlist built on the
 * new playlist or quick run screens holds its Genre and Artist lists,
 * a saved playlist from the server holds their ids.
 */
public class Playlist {

	private long id;

	private String name;

	private boolean isManualTempo;

	private boolean isQuickRun;

	private boolean isRangeOfTempos;

	/**
	 * Whether these are single tempos or a range is told by isRangeOfTempos, and nothing here ties
	 * the size of the list to that flag.
	 */
	private List<Integer> tempos;

	private List<Genre> genres;

	private List<Artist> artists;

	/**
	 * Only setGenreIds fills this, as no constructor does, so a playlist built with the long
	 * constructor leaves it null.
	 */
	private List<Integer> genreIds;

	private List<Integer> artistIds;

	private List<String> languageCodes;

	/**
	 * Start and end years, two entries per period
	 */
	private List<Integer> decades;

	/**
	 * Leaves every field null, 0 or false.
	 */
	public Playlist() {

	}

	/**
	 * Sets only name, id and the range flag, so every list stays null and both flags for manual
	 * tempo and quick run stay false.
	 */
	public Playlist(String name, long id, boolean isRangeOfTempos) {
		this.name = name;
		this.id = id;
		this.isRangeOfTempos = isRangeOfTempos;
	}

	/**
	 * Copy constructor; the lists are shared, not copied.
	 */
	public Playlist(Playlist playlist) {
		id = playlist.id;
		name = playlist.name;
		isManualTempo = playlist.isManualTempo;
		isQuickRun = playlist.isQuickRun;
		isRangeOfTempos = playlist.isRangeOfTempos;
		tempos = playlist.tempos;
		genres = playlist.genres;
		artists = playlist.artists;
		genreIds = playlist.genreIds;
		artistIds = playlist.artistIds;
		languageCodes = playlist.languageCodes;
		decades = playlist.decades;
	}

	/**
	 * This constructor leaves id at 0 and genreIds and artistIds null, so such a playlist has no
	 * server id until setId is called.
	 */
	public Playlist(String name, boolean isManualTempo, boolean isQuickRun, boolean isRangeOfTempos,
			List<Integer> tempos, List<Genre> genres, List<Artist> artists, List<String> languageCodes,
			List<Integer> decades) {
		this.name = name;
		this.isManualTempo = isManualTempo;
		this.isQuickRun = isQuickRun;
		this.isRangeOfTempos = isRangeOfTempos;
		this.tempos = tempos;
		this.genres = genres;
		this.artists = artists;
		this.languageCodes = languageCodes;
		this.decades = decades;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isManualTempo() {
		return isManualTempo;
	}

	public void setIsManualTempo(boolean isManualTempo) {
		this.isManualTempo = isManualTempo;
	}

	public boolean isQuickRun() {
		return isQuickRun;
	}

	public boolean isRangeOfTempos() {
		return isRangeOfTempos;
	}

	public void setIsRangeTempos(boolean isRangeOfTempos) {
		this.isRangeOfTempos = isRangeOfTempos;
	}

	public List<Integer> getTempos() {
		return tempos;
	}

	public void setTempos(List<Integer> tempos) {
		this.tempos = tempos;
	}

	public List<Genre> getGenres() {
		return genres;
	}

	public List<Artist> getArtists() {
		return artists;
	}

	public List<Integer> getGenreIds() {
		return genreIds;
	}

	public void setGenreIds(List<Integer> genreIds) {
		this.genreIds = genreIds;
	}

	public List<Integer> getArtistIds() {
		return artistIds;
	}

	public void setArtistIds(List<Integer> artistIds) {
		this.artistIds = artistIds;
	}

	public List<String> getLanguageCodes() {
		return languageCodes;
	}

	public void setLanguageCodes(List<String> languageCodes) {
		this.languageCodes = languageCodes;
	}

	public List<Integer> getDecades() {
		return decades;
	}

	/**
	 * The list is read in pairs. For example, 1980, 1989, 2000, 2009 holds two periods, 1980 to
	 * 1989 and 2000 to 2009.
	 */
	public void setDecades(List<Integer> decades) {
		this.decades = decades;
	}
}

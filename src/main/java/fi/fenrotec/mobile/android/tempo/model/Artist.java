package fi.fenrotec.mobile.android.tempo.model;

import java.util.List;

/**
 * Class for holding an artist found by the artist search or kept as a favorite.
 */
public class Artist {

	private int id;

	private String name;

	private List<Genre> genres;

	private List<Language> languages;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGenres(List<Genre> genres) {
		this.genres = genres;
	}

	public List<Language> getLanguages() {
		return languages;
	}

	public void setLanguages(List<Language> languages) {
		this.languages = languages;
	}
}

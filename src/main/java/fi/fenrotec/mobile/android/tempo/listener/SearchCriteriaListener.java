package fi.fenrotec.mobile.android.tempo.listener;

import fi.fenrotec.mobile.android.tempo.model.Artist;
import fi.fenrotec.mobile.android.tempo.model.Decade;
import fi.fenrotec.mobile.android.tempo.model.Genre;
import fi.fenrotec.mobile.android.tempo.model.Language;

import java.util.List;

/**
 * 
 * Updates the needed lists for CriteriaFragment
 *
 */
public interface SearchCriteriaListener {
	
	/**
	 * Updates the genrelist of the CriteriaFragment
	 * @param criteria	The new list of genres
	 */
	public void updateGenreList(List<Genre> criteria);
	
	/**
	 * Updates the languagelist of the CriteriaFragment
	 * @param criteria	The new list of languages
	 */
	public void updateLanguageList(List<Language> criteria);
	
	/**
	 * Updates the year list
	 * @param criteria	List of years
	 */
	public void updateYearsList(List<Decade> criteria, boolean ranged, int[] range, List<Integer> yearcriteria);

	/*
	 * Add artist to the artist list.
	 */
	public void addArtist(String artistName, List<Artist> list);
	
}

package fi.fenrotec.mobile.android.tempo.model;

import java.util.List;

/**
 * Class for holding the genre items
 * shown in the genre menu. Genre name,
 * drawable id for the corresponding image,
 * and a List<Genre> of the genre's subgenres
 */
public class Genre {
	
	/**
	 * Genre name
	 */
	private String name;
	
	/**
	 * Drawable ID of the genre image
	 */
	private int drawableId;
	
	/**
	 * List of the subgenres
	 */
	private List<Genre> subGenres; 
	
	/**
	 * Boolean value describing whether the genre has been selected
	 */
	private boolean selected;
	
	/**
	 * Amount of possibly selected sub genres
	 */
	private int ammountOfSelected;
	
	/**
	 * ID of the genre
	 */
	private int genreId;
	
	/**
	 * Leaves name and subGenres null, both ids 0, selected false and the count 0.
	 */
	public Genre(){
		
	}
	
	/**
	 * Constructor
	 * @param name of the genre
	 * @param drawableId genre's drawable image id
	 * @param genreId genre's id
	 * @param subGenres genre's subgenre List 
	 */
	public Genre(String name,int drawableId,int genreId,List<Genre> subGenres) {
		this.name = name;
		this.drawableId = drawableId;
		this.genreId = genreId;
		this.subGenres = subGenres;
		selected = false;
		ammountOfSelected = 0;
	}
	
	/**
	 * Constructor
	 */
	public Genre(String name,int drawableId,int genreId) {
		
		this.name = name;
		this.drawableId = drawableId;
		this.genreId = genreId;
		// With subGenres null, selectAllSubGenres and unselectAllSubGenres can only be used on
		// genres built with the four-argument constructor.
		subGenres = null;
		selected = false;
		ammountOfSelected = 0;
	}

	/**
	 * Simple constructor with name and id only
	 */
	public Genre(String name, int genreId) {
		// drawableId stays 0, subGenres stays null, and selected and the count keep their defaults
		// of false and 0.
		this.name = name;
		this.genreId = genreId;
	}

	/**
	 * Gets the name of the genre
	 * @return name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the drawable id of the genre's image
	 * @return drawableId
	 */
	public int getDrawableId() {
		return drawableId;
	}
	
	/**
	 * sets the drawable id
	 * @param id
	 */
	public void setDrawableId(int id){
		drawableId = id;
	}
	
	/**
	 * sets the genres id
	 * @param id
	 */
	public void setGenreId(int id){
		genreId = id;
	}
	
	/**
	 * Gets the id of the genre
	 * @return genreId
	 */
	public int getGenreId() {
		return genreId;
	}
	
	/**
	 * Gets the subgenre List of the genre
	 * @return subGernes
	 */
	public List<Genre> getSubGenres() {
		return subGenres;
	}

	/**
	 * Gets the selected bool value of the genre
	 * @return selected
	 */
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Gets the amout of selected subgenres
	 * @return ammout
	 */
	public int getAmmountOfSelected(){
		return ammountOfSelected;
	}

	/**
	 * Sets the amount of selected subgenres
	 * @param ammount number of selected subgenres
	 */
	public void setAmmountOfSelected(int ammount){
		ammountOfSelected = ammount;
	}
	
	/**
	 * Sets the selected bool value
	 * @param newbool new value
	 */
	public void setSelected(boolean newbool) {
		selected = newbool;
	}
	
	/**
	 * Calculates the amount of selected subgenres in a List
	 * @param overGenres list of subgenres in a genre
	 */
	public void calculateChosenSubgenres(List<Genre> overGenres){
		// The list must be non-null. An empty list stores 0, and a list with two of five entries
		// selected stores 2.
		int count = 0;
		for (int i =0; i < overGenres.size(); i++){
			if (overGenres.get(i).isSelected()){
				count++;
			}
		}
		setAmmountOfSelected(count);
	}
	
	/**
	 * Changes the selected state
	 */
	public void changeSelected(){
		if (isSelected()){
			setSelected(false);
		} else {
			setSelected(true);
		}
	}
	
	/**
	 * Leaves ammountOfSelected unchanged. Only calculateChosenSubgenres updates it.
	 */
	public void selectAllSubGenres(){
		for (Genre genre:subGenres){
			genre.setSelected(true);
		}
	}
	
	public void unselectAllSubGenres(){
		for (Genre genre:subGenres){
			genre.setSelected(false);
		}
		// Recounts after clearing, so ammountOfSelected always ends at 0 here.
		calculateChosenSubgenres(subGenres);
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is by genreId only, so genres with different names but the same id compare
		// equal. The argument must be a Genre.
		Genre genre = (Genre)o;
		return genreId == genre.getGenreId();
	}

	@Override
	public int hashCode() {
		return genreId;
	}
	
}

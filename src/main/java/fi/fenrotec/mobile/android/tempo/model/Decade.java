package fi.fenrotec.mobile.android.tempo.model;

import android.util.Log;

/**
* Class for holding the decade items
* shown in the decade menu.
*/
public class Decade {

	/**
	 * Boolean value describing whether the decade has been selected for criteria
	 */
	private boolean selected;

	/**
	 * Starting year of the decade
	 */
	private int startYear;
	
	/**
	 * ID of the decade entry
	 */
	private int id;
		
	/**
	 * Constructor
	 * @param year starting year of the decade
	 */
	public Decade(int year) {
		// The id stays 0 here, so every decade built with this constructor shares that id.
		startYear = year;
		selected = false;
	}
	
	/**
	 * Constructor
	 * @param ids ID of the decade
	 * @param year starting year of the decade
	 */
	public Decade(int ids, int year) {
		id = ids;
		startYear = year;
		selected = false;
	}
	
	/**
	 * Constructor, the starting year is also used as the ID
	 */
	public Decade(int year,int nowYear,boolean selectedOrNot) {
		
		// nowYear is not read. The start year doubles as the id, so two decades with the same
		// start year get equal ids.
		startYear = year;
		id = year;
		selected = selectedOrNot;
	}
	
		
	/**
	 * Gets whether the decade has been selected
	 * @return selected bool value
	 */
	public boolean isSelected() {
		return selected;
	}
	
	/**
	 * Sets the selected bool value
	 * @param sel value to set
	 */
	public void setIsSelected(boolean sel) {
		Log.d("tag","dekadeka " + sel);
		selected = sel;
	}
	
	/**
	 * Gets the starting year of the decade
	 * @return starting year
	 */
	public int getStartYear() {
		return startYear;
	}

	/**
	 * Sets the starting year of the decade
	 */
	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}
	
	/**
	 * Gets ID of the decade
	 * @return ID
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the ID of the decade
	 */
	public void setId(int id) {
		this.id = id;
	}
}

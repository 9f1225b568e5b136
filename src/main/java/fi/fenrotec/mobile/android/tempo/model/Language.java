package fi.fenrotec.mobile.android.tempo.model;

/**
 * Class for holding the language items
 * shown in the language menu.
 */
public class Language {

	private int id;

	/**
	 * English name of the language
	 */
	private String name;

	/**
	 * Language code, e.g. "fi"
	 */
	private String code;

	private boolean selected;

	/**
	 * Leaves id 0, name and code null and selected false.
	 */
	public Language() {

	}

	/**
	 * Constructor for the languages of the settings; each starts selected, so FavoritesActivity
	 * keeps the favorites selected when it clears the others.
	 */
	public Language(int id, String englishName, String code) {
		this.id = id;
		this.name = englishName;
		this.code = code;
		selected = true;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by code only, as favorite languages carry nothing else. The argument must
		// be a Language.
		Language language = (Language)o;
		return code.equals(language.getCode());
	}
}

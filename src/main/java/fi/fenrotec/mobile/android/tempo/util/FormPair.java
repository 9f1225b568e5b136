package fi.fenrotec.mobile.android.tempo.util;

/**
 * One name and value of a form posted by Utils.httpPostForm.
 */
public class FormPair {

	private String name;

	private String value;

	public FormPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

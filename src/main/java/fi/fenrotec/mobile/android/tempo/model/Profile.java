/*
 * Holds the user's profile as a set of plain getters and setters with no checks. Fields start at
 * 0, null and false until they are set. The premium flag is what the subscription screen stores
 * after a purchase.
 */
package fi.fenrotec.mobile.android.tempo.model;

/**
 * Class for holding the user's profile.
 */
public class Profile {

	private int age;

	private String gender;

	private boolean excplicit_lyrics;

	/**
	 * New password, null unless the user changes it
	 */
	private String passwd;

	private String country;

	private String email;

	private String ip;

	/**
	 * After a subscription, the value parsed from the server's profile is saved on the device as
	 * the premium state.
	 */
	private boolean isPremiumAccount;

	/**
	 * Expiry time as the server sends it, "yyyy-MM-dd HH:mm:ss Z"
	 */
	private String expiresAt;

	private boolean newUser;

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * The accessor names follow the field name, so code that refers to them must use that
	 * spelling.
	 */
	public boolean isExcplicit_lyrics() {
		return excplicit_lyrics;
	}

	public void setExcplicit_lyrics(boolean excplicit_lyrics) {
		this.excplicit_lyrics = excplicit_lyrics;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isPremiumAccount() {
		return isPremiumAccount;
	}

	public void setIsPremiumAccount(boolean isPremiumAccount) {
		this.isPremiumAccount = isPremiumAccount;
	}

	public String getExpiresAt() {
		return expiresAt;
	}

	/**
	 * The string is kept as the server sent it and is not parsed here.
	 */
	public void setExpiresAt(String expiresAt) {
		this.expiresAt = expiresAt;
	}

	public boolean isNewUser() {
		return newUser;
	}

	public void setNewUser(boolean newUser) {
		this.newUser = newUser;
	}
}

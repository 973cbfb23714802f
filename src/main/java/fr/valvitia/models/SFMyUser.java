/*
 * Stores the signed-in user's profile as string entries in SFAppPreferences and rebuilds an
 * SFMyUser from them. Each static save method writes one key, turning ints into decimal text and
 * the captain flag into "1" or "0". getUser reads the same keys back, maps any int that fails to
 * parse to -1, and returns null when no id_user is stored. clearUser overwrites most keys through
 * the same save methods. Instances are plain holders that getUser fills through the setters, and
 * they keep no link back to the preferences.
 */
package fr.valvitia.models;

import android.content.Context;

import fr.valvitia.utils.SFAppPreferences;

/**
 * An in-memory snapshot of the stored profile: changing it through the setters writes nothing to
 * preferences, which only the static save methods do.
 */
public class SFMyUser {
	private long idUser;
	private String birthdate;
	private boolean captain;
	private String city;
	private String department;
	private String email;
	private String firstname;
	private String lastname;
	/**
	 * niveau, posteId, sexe, teamId, teamState and both ratings hold -1 when getUser could not
	 * parse the stored text.
	 */
	private int niveau;
	private int posteId;
	private String profileImg;
	private int sexe;
	private int teamId;
	private int teamState;
	private String zipcode;
	private int ratingLevel;
	private int ratingBehavior;
	private String locale;
	
	
	/**
	 * Reads each profile key from preferences and returns a fresh SFMyUser, or null when no user
	 * id is stored.
	 */
	public static SFMyUser getUser(Context context) {

		SFAppPreferences prefs= new SFAppPreferences(context);
		// A null or empty id_user means no user is stored, so the method returns null before
		// reading anything else; the other keys are not checked for this decision.
		if (prefs.getVariable("id_user") == null || prefs.getVariable("id_user").length() == 0) {
			return null;
		}
		SFMyUser user = new SFMyUser();
		// Unlike the int fields below, a NumberFormatException from parsing id_user is not caught
		// here and reaches the caller.
		user.setIdUser(Long.parseLong(prefs.getVariable("id_user")));
		user.setBirthdate(prefs.getVariable("birthdate"));
		// Only the exact text "1", as written by saveCaptain(true), gives true; "0", any other
		// text, null or empty all give false.
		if (prefs.getVariable("captain") != null && prefs.getVariable("captain").length() != 0) {
			user.setCaptain(prefs.getVariable("captain").equals("1"));
		} else {
			user.setCaptain(false);
		}
		user.setCity(prefs.getVariable("city"));
		user.setDepartment(prefs.getVariable("department"));
		user.setEmail(prefs.getVariable("email"));
		user.setFirstname(prefs.getVariable("firstname"));
		user.setLastname(prefs.getVariable("lastname"));
		user.setLocale(prefs.getVariable("locale"));
		// Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
		// so a missing key and a bad value both become -1; the same pattern repeats for each int
		// field below, e.g. "3" gives 3 and "" gives -1.
		try {
			user.setNiveau(Integer.parseInt(prefs.getVariable("niveau")));
		} catch (NumberFormatException nfe) {
			user.setNiveau(-1);
		}
		try {
			user.setPosteId(Integer.parseInt(prefs.getVariable("poste_id")));
		} catch (NumberFormatException nfe) {
			user.setPosteId(-1);
		}
		user.setProfileImg(prefs.getVariable("profile_img"));
		try {
			user.setSexe(Integer.parseInt(prefs.getVariable("sexe")));
		} catch (NumberFormatException nfe) {
			user.setSexe(-1);
		}
		try {
			user.setTeamId(Integer.parseInt(prefs.getVariable("team_id")));
		} catch (NumberFormatException nfe) {
			user.setTeamId(-1);
		}
		try {
			user.setTeamState(Integer.parseInt(prefs.getVariable("team_state")));
		} catch (NumberFormatException nfe) {
			user.setTeamState(-1);
		}
		user.setZipcode(prefs.getVariable("zipcode"));
		try {
			user.setRatingBehavior(Integer.parseInt(prefs.getVariable("rating_behavior")));
		} catch (NumberFormatException nfe) {
			user.setRatingBehavior(-1);
		}
		try {
			user.setRatingLevel(Integer.parseInt(prefs.getVariable("rating_level")));
		} catch (NumberFormatException nfe) {
			user.setRatingLevel(-1);
		}
		
		return user;
		
	}
	
	/**
	 * Stores the id as decimal text, e.g. 42 becomes "42", which getUser parses back with
	 * Long.parseLong.
	 */
	public static void saveIdUser(long idUser, Context context) {
		
		// A new SFAppPreferences is built on every call, here and in each save method; nothing is
		// cached between calls.
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("id_user", idUser + "");
	}
	
	public static void saveBirthdate(String birthdate, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("birthdate", birthdate);
	}
	
	/**
	 * Writes "1" or "0", the two forms that getUser's equals("1") check tells apart.
	 */
	public static void saveCaptain(boolean captain, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("captain", captain ? "1" : "0" );
	}
	
	public static void saveCity(String city, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("city", city);
	}
	
	public static void saveDepartement(String department, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("department", department);
	}
	
	public static void saveEmail(String email, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("email", email);
	}
	
	public static void saveFirstname(String firstname, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("firstname", firstname);
	}
	
	public static void saveLastname(String lastname, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("lastname", lastname);
	}
	
	public static void saveLocale(String locale, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("locale", locale);
	}
	
	/**
	 * Like the other int savers, writes the value as decimal text so that Integer.parseInt in
	 * getUser restores it exactly, negative values such as -1 included.
	 */
	public static void saveNiveau(int niveau, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("niveau", niveau + "");
	}
	
	public static void saveRatingLevel(int rating_level, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("rating_level", rating_level + "");
	}
	
	public static void saveRatingBehavior(int rating_behavior, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("rating_behavior", rating_behavior + "");
	}
	
	public static void savePosteId(int posteId, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("poste_id", posteId + "");
	}
	
	public static void saveProfilImg(String profile_img, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("profile_img", profile_img);
	}
	
	public static void saveSexe(int sexe, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("sexe", sexe + "");
	}
	
	public static void saveTeamId(int team_id, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("team_id", team_id + "");
	}

	public static void saveTeamState(int team_state, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("team_state", team_state + "");
	}
	
	public static void saveZipCode(String zipcode, Context context) {
		
		SFAppPreferences prefs= new SFAppPreferences(context);
		
		prefs.saveVariable("zipcode", zipcode);
	}
	
	/**
	 * Resets stored keys by calling the save methods: id_user becomes "0", captain "0", niveau
	 * "0", and posteId, sexe, teamId, both ratings and teamState "-1", while the text fields
	 * written here are saved as null.
	 */
	public static void clearUser(Context context) {
		
		SFMyUser.saveIdUser(0, context);
		SFMyUser.saveBirthdate(null, context);
		SFMyUser.saveCaptain(false, context);
		SFMyUser.saveCity(null, context);
		SFMyUser.saveDepartement(null, context);
		SFMyUser.saveEmail(null, context);
		SFMyUser.saveLastname(null, context);
		// niveau is reset to 0, not -1, so getUser reads it back as 0.
		SFMyUser.saveNiveau(0, context);
		SFMyUser.savePosteId(-1, context);
		SFMyUser.saveProfilImg(null, context);
		SFMyUser.saveSexe(-1, context);
		SFMyUser.saveTeamId(-1, context);
		SFMyUser.saveZipCode(null, context);
		SFMyUser.saveRatingBehavior(-1, context);
		SFMyUser.saveRatingLevel(-1, context);
		SFMyUser.saveTeamState(-1, context);
		

	}
	
	/**
	 * Getters and setters only read or replace fields on this instance; the stored preferences
	 * stay unchanged.
	 */
	public String getBirthdate() {
		return birthdate;
	}
	public String getCity() {
		return city;
	}
	public String getDepartment() {
		return department;
	}
	public String getEmail() {
		return email;
	}
	public String getFirstname() {
		return firstname;
	}
	public long getIdUser() {
		return idUser;
	}
	public String getLastname() {
		return lastname;
	}
	
	public String getLocale() {
		return locale;
	}
	public int getNiveau() {
		return niveau;
	}
	public int getPosteId() {
		return posteId;
	}
	public String getProfileImg() {
		return profileImg;
	}
	public int getRatingBehavior() {
		return ratingBehavior;
	}
	public int getRatingLevel() {
		return ratingLevel;
	}
	public int getSexe() {
		return sexe;
	}
	public int getTeamId() {
		return teamId;
	}
	public int getTeamState() {
		return teamState;
	}
	public String getZipcode() {
		return zipcode;
	}
	public boolean isCaptain() {
		return captain;
	}
	
	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}
	public void setCaptain(boolean captain) {
		this.captain = captain;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public void setIdUser(long idUser) {
		this.idUser = idUser;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public void setNiveau(int niveau) {
		this.niveau = niveau;
	}
	public void setPosteId(int posteId) {
		this.posteId = posteId;
	}
	public void setProfileImg(String profileImg) {
		this.profileImg = profileImg;
	}
	public void setRatingBehavior(int ratingBehavior) {
		this.ratingBehavior = ratingBehavior;
	}
	public void setRatingLevel(int ratingLevel) {
		this.ratingLevel = ratingLevel;
	}
	public void setSexe(int sexe) {
		this.sexe = sexe;
	}
	public void setTeamId(int teamId) {
		this.teamId = teamId;
	}
	public void setTeamState(int teamState) {
		this.teamState = teamState;
	}
	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}
	
	
	
}

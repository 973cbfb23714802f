/*
 * Builds a player model from a JSON object, reading each key in its own try block so that one
 * missing or mistyped key does not stop the others. Fields absent from the JSON keep Java
 * defaults, except posteId and sexe, which fall back to -1. The team id can come from a nested
 * team object or from a flat team_id key. Ratings are kept as doubles.
 */
package fr.valvitia.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SFPlayer {
	private long idUser;
	private String birthdate;
	private boolean captain;
	private String city;
	private String department;
	private String email;
	private String firstname;
	private String lastname;
	private int niveau;
	private int posteId;
	private String profileImg;
	private int sexe;
	private int teamId;
	private int teamState;
	private String zipcode;
	private double ratingLevel;
	private double ratingBehavior;

	/**
	 * For example, {"id":7,"captain":1,"team":{"id":3}} gives idUser 7, captain true, teamId 3,
	 * posteId -1, sexe -1 and null strings.
	 */
	public SFPlayer(JSONObject jsonObject) {

		try {
			this.idUser = jsonObject.getLong("id");
		} catch (JSONException e) {

		}
		try {
			this.birthdate = jsonObject.getString("birthdate");
		} catch (JSONException e) {

		}

		try {
			// Only the integer 1 gives true; 0 or any other number gives false, and a missing key
			// leaves captain false.
			this.captain = (jsonObject.getInt("captain") == 1 ? true : false);
		} catch (JSONException e) {

		}

		try {
			this.city = jsonObject.getString("city");
		} catch (JSONException e) {

		}
		try {
			this.department = jsonObject.getString("department");
		} catch (JSONException e) {

		}
		try {
			this.email = jsonObject.getString("email");
		} catch (JSONException e) {

		}
		try {
			this.firstname = jsonObject.getString("firstname");
		} catch (JSONException e) {

		}
		try {
			this.lastname = jsonObject.getString("lastname");
		} catch (JSONException e) {

		}
		try {
			this.niveau = jsonObject.getInt("level");
		} catch (JSONException e) {

		}
		try {
			this.posteId = jsonObject.getInt("poste_id");
		} catch (JSONException e) {
			// -1 marks a missing or non-integer poste_id, unlike the 0 default that most other int
			// fields keep.
			this.posteId = -1;
		}
		try {
			this.profileImg = jsonObject.getString("profile_img");
		} catch (JSONException e) {

		}
		try {
			this.sexe = jsonObject.getInt("sexe");
		} catch (JSONException e) {
			this.sexe = -1;
		}
		
		// jTeam only decides which source to use: when a team object is present, its id wins and
		// team_id is ignored.
		JSONObject jTeam = null;
		try {
			jTeam =  jsonObject.getJSONObject("team");
		} catch (JSONException e) {
		}
		try {
			if (jTeam != null) {
				// If team exists but has no integer id, the exception lands in the catch below,
				// teamId stays 0 and team_id is not tried.
				this.teamId = jsonObject.getJSONObject("team").getInt("id");
			} else {
			
				this.teamId = jsonObject.getInt("team_id");
			}
		} catch (JSONException e) {

		}
		try {
			this.teamState = jsonObject.getInt("team_state");
		} catch (JSONException e) {

		}
		try {
			this.zipcode = jsonObject.getString("zipcode");
		} catch (JSONException e) {

		}
		try {
			// Ratings are doubles here, so a value such as 3.5 keeps its fraction, whereas
			// SFMyUser holds its ratings as int.
			this.ratingLevel = jsonObject.getDouble("rating_level");
		} catch (JSONException e) {

		}
		try {
			this.ratingBehavior = jsonObject.getDouble("rating_behavior");
		} catch (JSONException e) {

		}
	}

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
	public int getNiveau() {
		return niveau;
	}
	public int getPosteId() {
		return posteId;
	}
	public String getProfileImg() {
		return profileImg;
	}
	public double getRatingBehavior() {
		return ratingBehavior;
	}
	public double getRatingLevel() {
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
	public void setNiveau(int niveau) {
		this.niveau = niveau;
	}
	public void setPosteId(int posteId) {
		this.posteId = posteId;
	}
	public void setProfileImg(String profileImg) {
		this.profileImg = profileImg;
	}
	public void setRatingBehavior(double ratingBehavior) {
		this.ratingBehavior = ratingBehavior;
	}
	public void setRatingLevel(double ratingLevel) {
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

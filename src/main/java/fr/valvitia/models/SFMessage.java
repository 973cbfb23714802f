/*
 * Parses a chat message from JSON. The author's id, names, image and sexe come from the nested
 * "author" object, while created_at and message come from the top level, each read in its own try
 * block so that one bad key leaves only that field unset.
 */
package fr.valvitia.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat message model built from JSON. A missing author object leaves the id, name, image and sexe
 * fields at their defaults.
 */
public class SFMessage {

	// ATTRIBUTS

	private long idUser;
	private String lastname;
	private String firstname;
	private String profilImg;
	/**
	 * Set to -1 when the author object exists but "sexe" is missing or not an int, whereas a
	 * missing author leaves it at 0.
	 */
	private int sexe;
	/**
	 * Raw created_at string, kept as it arrives without any date parsing.
	 */
	private String date;
	private String message;

	// INIT

	public SFMessage(JSONObject jsonObject)
	{
		JSONObject nodeUser = null;
		try { nodeUser = jsonObject.getJSONObject("author"); } catch (JSONException e) {}
		if (nodeUser != null)
		{
			try { this.idUser = nodeUser.getLong("id"); } catch (JSONException e) {}
			try { this.lastname = nodeUser.getString("lastname"); } catch (JSONException e) {}
			try { this.firstname = nodeUser.getString("firstname"); } catch (JSONException e) {}
			try { this.profilImg = nodeUser.getString("profile_img"); } catch (JSONException e) {}
			try { this.sexe = nodeUser.getInt("sexe"); } catch (JSONException e) { this.sexe = -1; }
		}

		try { this.date = jsonObject.getString("created_at"); } catch (JSONException e) {}
		try { this.message = jsonObject.getString("message"); } catch (JSONException e) {}
	}

	// ACCESSEURS

	public String getDate() {
		return date;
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

	public String getMessage() {
		return message;
	}

	public String getProfilImg() {
		return profilImg;
	}

	public int getSexe() {
		return sexe;
	}

	public void setDate(String date) {
		this.date = date;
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

	public void setMessage(String message) {
		this.message = message;
	}

	public void setProfilImg(String profilImg) {
		this.profilImg = profilImg;
	}

	public void setSexe(int sexe) {
		this.sexe = sexe;
	}

}

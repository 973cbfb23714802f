/*
 * Builds a team model from a JSON object, including a list of SFPlayer built from its members
 * array. Each scalar key is read in its own try block, so missing keys leave fields at 0 or null
 * without stopping the rest. The no-argument constructor creates an empty team whose player list
 * stays null until setArrayOfJoueurs is called.
 */
package fr.valvitia.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFTeam {
	private String city;
	private long idTeam;
	private String logo;
	private ArrayList<SFPlayer> arrayOfJoueurs;
	private String name;
	private String zipCode;
	private int nbVictoires;
	private int nbNuls;
	private int nbDefaites;
	private double noteNiveau;
	private double noteComportement;

	public SFTeam() {

	}

	public SFTeam(JSONObject jsonObject) {
		try {
			this.idTeam = jsonObject.getLong("id");
		} catch (JSONException e) {

		}
		try {
			this.city = jsonObject.getString("city");
		} catch (JSONException e) {

		}
		try {
			this.logo = jsonObject.getString("logo");
		} catch (JSONException e) {

		}
		// The list is created before members are read, so after this constructor it is not null: a
		// missing members array just leaves it empty.
		this.arrayOfJoueurs = new ArrayList<SFPlayer>();
		JSONArray jMembers = null;
		try {
			jMembers = jsonObject.getJSONArray("members");
		} catch (JSONException e) {

		}
		if (jMembers != null) {
			// Elements are fetched in order; an index whose get fails is skipped, so the list can
			// be shorter than the array but keeps the order of the players that loaded.
			for (int y = 0; y < jMembers.length(); y++) {
				JSONObject jPlayer = null;
				try {
					jPlayer = (JSONObject) jMembers.get(y);
				} catch (JSONException e) {

				}

				if (jPlayer != null) {
					// Each member goes through SFPlayer's own lenient parsing, so a member that
					// lacks fields still becomes a player with default values.
					SFPlayer joueur = new SFPlayer(jPlayer);
					this.arrayOfJoueurs.add(joueur);
				}
			}
		}

		try {
			this.name = jsonObject.getString("name");
		} catch (JSONException e) {

		}
		try {
			this.zipCode = jsonObject.getString("zipcode");
		} catch (JSONException e) {

		}
		try {
			this.nbVictoires = jsonObject.getInt("victory");
		} catch (JSONException e) {

		}
		try {
			this.nbNuls = jsonObject.getInt("draw");
		} catch (JSONException e) {

		}
		try {
			this.nbDefaites = jsonObject.getInt("defeat");
		} catch (JSONException e) {

		}
		try {
			// avg_level and avg_behavior are read as doubles, e.g. 3.75 stays 3.75.
			this.noteNiveau = jsonObject.getDouble("avg_level");
		} catch (JSONException e) {

		}
		try {
			this.noteComportement = jsonObject.getDouble("avg_behavior");
		} catch (JSONException e) {

		}

	}

	/**
	 * Returns the live list, not a copy, so changes a caller makes to it show up in this team.
	 */
	public ArrayList<SFPlayer> getArrayOfJoueurs() {
		return arrayOfJoueurs;
	}

	public String getCity() {
		return city;
	}

	public long getIdTeam() {
		return idTeam;
	}

	public String getLogo() {
		return logo;
	}

	public String getName() {
		return name;
	}

	public int getNbDefaites() {
		return nbDefaites;
	}

	public int getNbNuls() {
		return nbNuls;
	}

	public int getNbVictoires() {
		return nbVictoires;
	}

	public double getNoteComportement() {
		return noteComportement;
	}

	public double getNoteNiveau() {
		return noteNiveau;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setArrayOfJoueurs(ArrayList<SFPlayer> arrayOfJoueurs) {
		this.arrayOfJoueurs = arrayOfJoueurs;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setIdTeam(long idTeam) {
		this.idTeam = idTeam;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNbDefaites(int nbDefaites) {
		this.nbDefaites = nbDefaites;
	}

	public void setNbNuls(int nbNuls) {
		this.nbNuls = nbNuls;
	}

	public void setNbVictoires(int nbVictoires) {
		this.nbVictoires = nbVictoires;
	}

	public void setNoteComportement(double noteComportement) {
		this.noteComportement = noteComportement;
	}

	public void setNoteNiveau(double noteNiveau) {
		this.noteNiveau = noteNiveau;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
}

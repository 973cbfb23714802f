/*
 * Builds an event model from a JSON object, reading each key in its own try block so a missing or
 * mistyped key leaves only that field at its Java default. The nested "players" and "teams" arrays
 * become lists of SFPlayer and SFTeam, and the "creator" and "score" objects are flattened into
 * plain fields. The constructor derives isStart and isEnd by comparing start_at with the current
 * time, and sets tournoi or defi from the "type" key. These derived values are computed only once,
 * in the constructor; the setters overwrite fields without recomputing anything.
 */
package fr.valvitia.models;

import fr.valvitia.utils.SFUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFEvenement {

	// ATTRIBUTS

	private long idEvenement;
	private double latitude;
	private double longitude;
	/**
	 * Filled from the "meeting" key, not from "type".
	 */
	private int type;
	/**
	 * Filled from the "type" key, the same key that later sets tournoi and defi.
	 */
	private int typeEvent;
	private int nbParticipants;
	private int nbParticipantsParEquipe; // joueurs / équipe
	private int nbEquipesMax;
	private String content;
	private String ville;
	private int state;
	private String dateEvenement;
	private boolean isStart;	// peu importe le type d'evenement
	private boolean isEnd;		// peu importe le type d'evenement
	private boolean tournoi;
	private boolean defi;
	private long idAutor;
	private ArrayList<SFPlayer> arrayOfJoueurs;
	private ArrayList<SFTeam> arrayOfEquipes;
	private int score1;		// equipe 1
	private int score2;		// equipe 2
	/**
	 * Taken from the nested score object, separate from the event's own state field.
	 */
	private int state_score;
	/**
	 * Team ids that go with score1 and score2 respectively.
	 */
	private int team_id_1_score;
	private int team_id_2_score;

	// INIT

	public SFEvenement(JSONObject jsonObject)
	{
		try { this.ville = jsonObject.getString("city"); } catch (JSONException e) {}
		try { this.content = jsonObject.getString("description"); } catch (JSONException e) {}
		try { this.idEvenement = jsonObject.getLong("id"); } catch (JSONException e) {}
		try { this.latitude = jsonObject.getDouble("lat"); } catch (JSONException e) {}
		try { this.longitude = jsonObject.getDouble("lon"); } catch (JSONException e) {}
		try { this.type = jsonObject.getInt("meeting"); } catch (JSONException e) {}
		try { this.typeEvent = jsonObject.getInt("type"); } catch (JSONException e) {}
		try { this.nbParticipants = jsonObject.getInt("nb_players"); } catch (JSONException e) {}
		try { this.nbParticipantsParEquipe = jsonObject.getInt("nb_players_by_team"); } catch (JSONException e) {}
		try { this.nbEquipesMax = jsonObject.getInt("nb_teams"); } catch (JSONException e) {}
		try { this.state = jsonObject.getInt("state"); } catch (JSONException e) {}

		/* Joueurs */

		arrayOfJoueurs = new ArrayList<>();

		// When "players" is missing, the list stays empty rather than null, so callers can iterate
		// it without a null check.
		JSONArray nodePlayers = null;
		try { nodePlayers = jsonObject.getJSONArray("players"); } catch (JSONException e) {}
		if (nodePlayers != null)
		{
			for (int i=0;i<nodePlayers.length();i++)
			{
				JSONObject nodePlayer = null;
				try { nodePlayer = (JSONObject)nodePlayers.get(i); } catch (JSONException e) {}
				if (nodePlayer != null)
				{
					SFPlayer joueur = new SFPlayer(nodePlayer);
					arrayOfJoueurs.add(joueur);
				}
			}
		}

		/* Equipes */

		arrayOfEquipes = new ArrayList<>();

		JSONArray nodeEquipes = null;
		// Same handling as the players array: a missing "teams" key leaves an empty list.
		try { nodeEquipes = jsonObject.getJSONArray("teams"); } catch (JSONException e) {}
		if (nodeEquipes != null)
		{
			for (int i=0;i<nodeEquipes.length();i++)
			{
				JSONObject nodeEquipe = null;
				try { nodeEquipe = (JSONObject)nodeEquipes.get(i); } catch (JSONException e) {}
				if (nodeEquipe != null)
				{
					SFTeam equipe = new SFTeam(nodeEquipe);
					arrayOfEquipes.add(equipe);
				}
			}
		}

		/* Dates */

		try { this.dateEvenement = jsonObject.getString("start_at"); } catch (JSONException e) {}

		// The pattern is parsed in the device's default time zone. If start_at is missing or in
		// another format, dateEvent stays null and isStart and isEnd stay false.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date dateEvent = null;
		// Catching Exception covers both a ParseException from a badly formatted date and a null
		// dateEvenement when start_at was absent.
		try { dateEvent = sdf.parse(this.dateEvenement); } catch (Exception e) {}

		// For an event today: a start time still in the future means not started; a start time in
		// the past counts as in progress while getHoursBetween returns at most 1, and as ended
		// once it returns 2 or more.
		if (SFUtils.isSameDay(dateEvent, new Date()))
		{
			if (dateEvent.after(new Date()))
			{
				this.isStart = false;
				this.isEnd = false;
			}
			else
			{
				if (SFUtils.getHoursBetween(dateEvent, new Date()) <= 1)
				{
					this.isStart = true;
					this.isEnd = false;
				}
				else
				{
					this.isStart = true;
					this.isEnd = true;
				}
			}
		}
		else if (dateEvent != null)
		{
			if (dateEvent.after(new Date()))
			{
				this.isStart = false;
				this.isEnd = false;
			}
			else if (dateEvent.before(new Date()))
			{
				this.isStart = true;
				this.isEnd = true;
			}
		}

		/* Type event */

		int typeEv = 0;
		// "type" is read again here: 2 sets tournoi, 3 sets defi, and any other value leaves both
		// false, so the two flags are never both true.
		try { typeEv = jsonObject.getInt("type"); } catch (JSONException e) {}
		if (typeEv == 2)
		{
			tournoi = true;
		}
		if (typeEv == 3)
		{
			defi = true;
		}

		/* Creator */

		JSONObject creator = null;
		try { creator = jsonObject.getJSONObject("creator"); } catch (JSONException e) {}
		if (creator != null)
		{
			// Without a creator object, idAutor keeps its default of 0.
			try { this.idAutor = creator.getLong("id"); } catch (JSONException e) {}
		}

		/* Score */

		JSONObject nodeScore = null;
		try { nodeScore = jsonObject.getJSONObject("score"); } catch (JSONException e) {}
		if (nodeScore != null)
		{
			// Without a score object, every score field stays at 0, which looks the same as a real
			// 0-0 score.
			try { this.score1 = nodeScore.getInt("score_1"); } catch (JSONException e) {}
			try { this.score2 = nodeScore.getInt("score_2"); } catch (JSONException e) {}
			try { this.state_score = nodeScore.getInt("state"); } catch (JSONException e) {}
			try { this.team_id_1_score = nodeScore.getInt("team_id_1"); } catch (JSONException e) {}
			try { this.team_id_2_score = nodeScore.getInt("team_id_2"); } catch (JSONException e) {}
		}
	}

	// ACCESSEURS

	public ArrayList<SFTeam> getArrayOfEquipes() {
		// Both list getters return the model's own list, so changes made by callers change this
		// event.
		return arrayOfEquipes;
	}

	public ArrayList<SFPlayer> getArrayOfJoueurs() {
		return arrayOfJoueurs;
	}

	public String getContent() {
		return content;
	}

	public String getDateEvenement() {
		return dateEvenement;
	}

	public long getIdAutor() {
		return idAutor;
	}

	public long getIdEvenement() {
		return idEvenement;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getNbEquipesMax() {
		return nbEquipesMax;
	}

	public int getNbParticipants() {
		return nbParticipants;
	}

	public int getNbParticipantsParEquipe() {
		return nbParticipantsParEquipe;
	}

	public int getScore1() {
		return score1;
	}

	public int getScore2() {
		return score2;
	}

	public int getState() {
		return state;
	}

	public int getStateScore() {
		return state_score;
	}

	public int getTeamId1Score() {
		return team_id_1_score;
	}

	public int getTeamId2Score() {
		return team_id_2_score;
	}

	public int getType() {
		return type;
	}

	public int getTypeEvent() {
		return typeEvent;
	}

	public String getVille() {
		return ville;
	}

	public boolean isDefi() {
		return defi;
	}

	public boolean isEnd() {
		return isEnd;
	}

	public boolean isStart() {
		return isStart;
	}

	public boolean isTournoi() {
		return tournoi;
	}

	public void setArrayOfEquipes(ArrayList<SFTeam> arrayOfEquipes) {
		this.arrayOfEquipes = arrayOfEquipes;
	}

	public void setArrayOfJoueurs(ArrayList<SFPlayer> arrayOfJoueurs) {
		this.arrayOfJoueurs = arrayOfJoueurs;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Changing the date does not recompute isStart or isEnd.
	 */
	public void setDateEvenement(String dateEvenement) {
		this.dateEvenement = dateEvenement;
	}

	public void setDefi(boolean defi) {
		this.defi = defi;
	}

	/**
	 * Overwrites the flag that the constructor derived from start_at.
	 */
	public void setEnd(boolean end) {
		isEnd = end;
	}

	public void setIdAutor(long idAutor) {
		this.idAutor = idAutor;
	}

	public void setIdEvenement(long idEvenement) {
		this.idEvenement = idEvenement;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setNbEquipesMax(int nbEquipesMax) {
		this.nbEquipesMax = nbEquipesMax;
	}

	public void setNbParticipants(int nbParticipants) {
		this.nbParticipants = nbParticipants;
	}

	public void setNbParticipantsParEquipe(int nbParticipantsParEquipe) {
		this.nbParticipantsParEquipe = nbParticipantsParEquipe;
	}

	public void setScore1(int score1) {
		this.score1 = score1;
	}

	public void setScore2(int score2) {
		this.score2 = score2;
	}

	public void setStart(boolean start) {
		isStart = start;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setStateScore(int state_score) {
		this.state_score = state_score;
	}

	public void setTeamId1Score(int team_id_1_score) {
		this.team_id_1_score = team_id_1_score;
	}

	public void setTeamId2Score(int team_id_2_score) {
		this.team_id_2_score = team_id_2_score;
	}

	/**
	 * tournoi and defi are independent here, unlike in the constructor, and setTypeEvent does not
	 * change either of them.
	 */
	public void setTournoi(boolean tournoi) {
		this.tournoi = tournoi;
	}

	/**
	 * Holds the "meeting" value, not the "type" value.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void setTypeEvent(int typeEvent) {
		this.typeEvent = typeEvent;
	}

	public void setVille(String ville) {
		this.ville = ville;
	}
}

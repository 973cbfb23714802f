/*
 * Builds a notification model from a JSON object by copying each known key into a field. Each key
 * is read in its own try block, so a missing or wrongly typed key leaves that field at its default
 * (0 or null) while the rest still load. After construction, getters and setters only touch the
 * fields.
 */
package fr.valvitia.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SFNotif {

	private long idNotification;

	private String message;

	private int state;

	private String title;

	private int type;

	private long userId;

	private long idEvenement;

	private String date;
	
	private long recipientId;

	/**
	 * The constructor never throws JSONException; for example {"id":5,"title":"x"} yields
	 * idNotification 5, title "x", state 0 and message null.
	 */
	public SFNotif(JSONObject jsonObject) {

		
		
		try {
			this.idNotification = jsonObject.getLong("id");
		} catch (JSONException e) {

		}
		try {
			this.message = jsonObject.getString("message");
		} catch (JSONException e) {

		}
		try {
			this.state = jsonObject.getInt("state");
		} catch (JSONException e) {

		}
		try {
			this.title = jsonObject.getString("title");
		} catch (JSONException e) {

		}
		try {
			this.type = jsonObject.getInt("type");
		} catch (JSONException e) {

		}
		try {
			// user_id, recipient_id and event_id are read with getInt and widened to long, unlike
			// id above, which uses getLong.
			this.userId = jsonObject.getInt("user_id");
		} catch (JSONException e) {

		}
		try {
			this.recipientId = jsonObject.getInt("recipient_id");
		} catch (JSONException e) {

		}
		try {
			this.idEvenement = jsonObject.getInt("event_id");
		} catch (JSONException e) {

		}
		try {
			// created_at is kept as the raw string; no date parsing happens here.
			this.date = jsonObject.getString("created_at");
		} catch (JSONException e) {

		}

	}

	public String getDate() {
		return date;
	}

	public long getIdEvenement() {
		return idEvenement;
	}

	public long getIdNotification() {
		return idNotification;
	}
	
	public String getMessage() {
		return message;
	}
	
	public long getRecipientId() {
		return recipientId;
	}

	public int getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public long getUserId() {
		return userId;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setIdEvenement(long idEvenement) {
		this.idEvenement = idEvenement;
	}

	public void setIdNotification(long idNotification) {
		this.idNotification = idNotification;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setRecipientId(long recipientId) {
		this.recipientId = recipientId;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

}

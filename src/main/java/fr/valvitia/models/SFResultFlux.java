/*
 * A mutable holder for a response code, response text, a JSON object, a JSON array, an error code
 * string, and status, error and success values. It has no logic: each field stays at its default
 * (null, 0 or false) until a caller sets it, and nothing here keeps the fields consistent with one
 * another.
 */
package fr.valvitia.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class SFResultFlux {
	private String codeErreur;
	private int responseCode;
	private String responseString;
	private JSONObject resultDict;
	private JSONArray resultArray;
	private int status;
	private int error;
	private boolean success;
	
	public String getCodeErreur() {
		return codeErreur;
	}

	public int getError() {
		return error;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public String getResponseString() {
		return responseString;
	}
	
	public JSONArray getResultArray() {
		return resultArray;
	}
	
	public JSONObject getResultDict() {
		return resultDict;
	}
	
	public int getStatus() {
		return status;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public void setCodeErreur(String codeErreur) {
		this.codeErreur = codeErreur;
	}
	public void setError(int error) {
		this.error = error;
	}
	
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}
	
	public void setResultArray(JSONArray resultArray) {
		this.resultArray = resultArray;
	}
	
	public void setResultDict(JSONObject resultDict) {
		this.resultDict = resultDict;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	
}

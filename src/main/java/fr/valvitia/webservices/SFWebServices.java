/*
 * Each public method passes a method name and alternating key/value arguments to call. upload
 * instead reads a whole file into memory and hands call the bytes. call builds the POST body, adds
 * a bearer token stored under "access_token" in SFAppPreferences, then copies the status and body
 * into an SFResultFlux and parses the body as JSON when it can. nonNull wraps the paged list calls
 * so their callers can read resultDict without checks. Every call also rewrites the shared static
 * kUrlImage from the server_url resource.
 */
package fr.valvitia.webservices;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import fr.valvitia.R;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAppPreferences;

/**
 * Backend calls: each method POSTs to server_url/api/<its name>, with its parameters form-encoded
 * under their Java names (uploads send the raw file), and returns the answer, or null when the
 * server cannot be reached. Must run off the main thread.
 */
public class SFWebServices {

    /** Base URL of the served images, no trailing slash. */
    public static String kUrlImage = "http://127.0.0.1:8085/images";

    // ACCOUNT

    public static SFResultFlux userLogin(Context ctx, String mail, String password)
    {
        // Like every call, this also sends any access token already stored.
        return call(ctx, "userLogin", null, "mail", mail, "password", password);
    }

    /** birthdate is yyyy/MM/dd; answers 201 with data = the new user. */
    public static SFResultFlux userRegister(Context ctx, String mail, String password, String nom, String prenom, String birthdate)
    {
        return call(ctx, "userRegister", null, "mail", mail, "password", password, "nom", nom, "prenom", prenom, "birthdate", birthdate);
    }

    public static SFResultFlux resetPassword(Context ctx, String mail)
    {
        return call(ctx, "resetPassword", null, "mail", mail);
    }

    public static SFResultFlux editPassword(Context ctx, String newPassword, String oldPassword)
    {
        return call(ctx, "editPassword", null, "newPassword", newPassword, "oldPassword", oldPassword);
    }

    public static SFResultFlux getUserInfo(Context ctx)
    {
        // No parameters: the form is empty and the request goes out with a zero-length body.
        return call(ctx, "getUserInfo", null);
    }

    public static SFResultFlux editLatitudeLongitude(Context ctx, double lat, double lon)
    {
        // Doubles are sent through String.valueOf, so 48.85 goes as "48.85" but a very small value
        // such as 0.0001 goes as "1.0E-4".
        return call(ctx, "editLatitudeLongitude", null, "lat", lat, "lon", lon);
    }

    public static SFResultFlux editProfilImg(Context ctx, File file)
    {
        // The raw file bytes are the whole body, sent as application/octet-stream.
        return upload(ctx, "editProfilImg", file);
    }

    /** birthdate is yyyy-MM-dd; answers data = the updated user. */
    public static SFResultFlux editProfil(Context ctx, String lastname, String firstname, String birthdate, int sexe, String city, String zipcode, int posteId, int niveau)
    {
        // The int arguments are boxed and never null, so all of them are sent; the profile form
        // passes -1 for a sexe, posteId or niveau never chosen.
        return call(ctx, "editProfil", null, "lastname", lastname, "firstname", firstname, "birthdate", birthdate, "sexe", sexe,
                "city", city, "zipcode", zipcode, "posteId", posteId, "niveau", niveau);
    }

    public static SFResultFlux deleteUser(Context ctx, String password)
    {
        return call(ctx, "deleteUser", null, "password", password);
    }

    // NOTIFICATIONS

    /** Page 0 answers only the total; never null, resultDict never null. */
    public static SFResultFlux getNotifs(Context ctx, int page)
    {
        // On a network failure the caller gets an empty result holding an empty JSON object
        // instead of null.
        return nonNull(call(ctx, "getNotifs", null, "page", page));
    }

    public static SFResultFlux acceptUserTeam(Context ctx, long userId, long idNotif)
    {
        return call(ctx, "acceptUserTeam", null, "userId", userId, "idNotif", idNotif);
    }

    public static SFResultFlux deleteUserTeam(Context ctx, long userId, long idNotif)
    {
        return call(ctx, "deleteUserTeam", null, "userId", userId, "idNotif", idNotif);
    }

    public static SFResultFlux teamAnswer(Context ctx, int answer, long idNotif)
    {
        return call(ctx, "teamAnswer", null, "answer", answer, "idNotif", idNotif);
    }

    public static SFResultFlux defiReponse(Context ctx, int answer, long idNotif, long idEvent)
    {
        return call(ctx, "defiReponse", null, "answer", answer, "idNotif", idNotif, "idEvent", idEvent);
    }

    public static SFResultFlux cancelCandidateTeam(Context ctx, long idNotif)
    {
        return call(ctx, "cancelCandidateTeam", null, "idNotif", idNotif);
    }

    // EVENTS

    public static SFResultFlux getEventsAround(Context ctx, int page, double lat, double lon, int distanceKm)
    {
        // The coordinates follow the double formatting described for editLatitudeLongitude, and
        // distanceKm is sent as a whole number.
        return call(ctx, "getEventsAround", null, "page", page, "lat", lat, "lon", lon, "distanceKm", distanceKm);
    }

    /** Never null, resultDict never null. */
    public static SFResultFlux getMyEvents(Context ctx, int page)
    {
        return nonNull(call(ctx, "getMyEvents", null, "page", page));
    }

    /** Never null, resultDict never null. */
    public static SFResultFlux geEventsParticipate(Context ctx, int page)
    {
        return nonNull(call(ctx, "geEventsParticipate", null, "page", page));
    }

    public static SFResultFlux getEvent(Context ctx, long idEvenement)
    {
        return call(ctx, "getEvent", null, "idEvenement", idEvenement);
    }

    public static SFResultFlux addEventMatchDate(Context ctx, String dateEvenement, String ville, double latitude, double longitude, int nbParticipants, int typeRencontre, String description)
    {
        // dateEvenement is sent exactly as given; its format is up to the caller.
        return call(ctx, "addEventMatchDate", null, "dateEvenement", dateEvenement, "ville", ville, "latitude", latitude, "longitude", longitude,
                "nbParticipants", nbParticipants, "typeRencontre", typeRencontre, "description", description);
    }

    public static SFResultFlux addEventTournoiDate(Context ctx, String dateEvenement, String ville, double latitude, double longitude, int nbEquipes, int nbParticipantsParEquipes, int typeRencontre, String description)
    {
        return call(ctx, "addEventTournoiDate", null, "dateEvenement", dateEvenement, "ville", ville, "latitude", latitude, "longitude", longitude,
                "nbEquipes", nbEquipes, "nbParticipantsParEquipes", nbParticipantsParEquipes, "typeRencontre", typeRencontre, "description", description);
    }

    public static SFResultFlux addEventDefi(Context ctx, String dateEvenement, String ville, double latitude, double longitude, int typeRencontre, String description, long teamId)
    {
        return call(ctx, "addEventDefi", null, "dateEvenement", dateEvenement, "ville", ville, "latitude", latitude, "longitude", longitude,
                "typeRencontre", typeRencontre, "description", description, "teamId", teamId);
    }

    public static SFResultFlux editEvent(Context ctx, String dateEvenement, String ville, double latitude, double longitude, int typeRencontre, String description, long idEvenement)
    {
        return call(ctx, "editEvent", null, "dateEvenement", dateEvenement, "ville", ville, "latitude", latitude, "longitude", longitude,
                "typeRencontre", typeRencontre, "description", description, "idEvenement", idEvenement);
    }

    public static SFResultFlux deleteEvent(Context ctx, long idEvenement)
    {
        return call(ctx, "deleteEvent", null, "idEvenement", idEvenement);
    }

    public static SFResultFlux particpateEvent(Context ctx, long idEvenement)
    {
        return call(ctx, "particpateEvent", null, "idEvenement", idEvenement);
    }

    public static SFResultFlux particpateEventTournoi(Context ctx, long idEvenement)
    {
        return call(ctx, "particpateEventTournoi", null, "idEvenement", idEvenement);
    }

    public static SFResultFlux addScore(Context ctx, int score1, int score2, long idEvent, long teamId1, long teamId2)
    {
        return call(ctx, "addScore", null, "score1", score1, "score2", score2, "idEvent", idEvent, "teamId1", teamId1, "teamId2", teamId2);
    }

    public static SFResultFlux getNote(Context ctx, long idEvent, long idUser)
    {
        return call(ctx, "getNote", null, "idEvent", idEvent, "idUser", idUser);
    }

    public static SFResultFlux addNote(Context ctx, long idEvent, long idUser, int noteLevel, int noteComportement)
    {
        return call(ctx, "addNote", null, "idEvent", idEvent, "idUser", idUser, "noteLevel", noteLevel, "noteComportement", noteComportement);
    }

    // MESSAGES

    public static SFResultFlux getMessagesForEvent(Context ctx, int page, long idEvent)
    {
        return call(ctx, "getMessagesForEvent", null, "page", page, "idEvent", idEvent);
    }

    public static SFResultFlux getMessagesForTeam(Context ctx, int page, long idTeam)
    {
        return call(ctx, "getMessagesForTeam", null, "page", page, "idTeam", idTeam);
    }

    public static SFResultFlux addMessage(Context ctx, long idEvent, String message)
    {
        return call(ctx, "addMessage", null, "idEvent", idEvent, "message", message);
    }

    public static SFResultFlux addMessageTeam(Context ctx, long idTeam, String message)
    {
        return call(ctx, "addMessageTeam", null, "idTeam", idTeam, "message", message);
    }

    // TEAMS

    public static SFResultFlux getAllTeamsWithPage(Context ctx, int page)
    {
        return call(ctx, "getAllTeamsWithPage", null, "page", page);
    }

    public static SFResultFlux searchTeam(Context ctx, String search, int page)
    {
        return call(ctx, "searchTeam", null, "search", search, "page", page);
    }

    public static SFResultFlux getTeam(Context ctx, long teamId)
    {
        return call(ctx, "getTeam", null, "teamId", teamId);
    }

    public static SFResultFlux createTeam(Context ctx, String nom, String zipcode, String city)
    {
        return call(ctx, "createTeam", null, "nom", nom, "zipcode", zipcode, "city", city);
    }

    /** A null name keeps the current one. */
    public static SFResultFlux editTeam(Context ctx, String name, String zipcode, String city)
    {
        return call(ctx, "editTeam", null, "name", name, "zipcode", zipcode, "city", city);
    }

    public static SFResultFlux deleteTeam(Context ctx)
    {
        return call(ctx, "deleteTeam", null);
    }

    public static SFResultFlux editPhotoTeam(Context ctx, File file)
    {
        return upload(ctx, "editPhotoTeam", file);
    }

    public static SFResultFlux candidateTeam(Context ctx, long teamId)
    {
        return call(ctx, "candidateTeam", null, "teamId", teamId);
    }

    public static SFResultFlux quitTeam(Context ctx, long teamId)
    {
        return call(ctx, "quitTeam", null, "teamId", teamId);
    }

    public static SFResultFlux inviteUserTeam(Context ctx, long userId)
    {
        return call(ctx, "inviteUserTeam", null, "userId", userId);
    }

    public static SFResultFlux removeUserTeam(Context ctx, long userId)
    {
        return call(ctx, "removeUserTeam", null, "userId", userId);
    }

    public static SFResultFlux changeCaptain(Context ctx, long userId)
    {
        return call(ctx, "changeCaptain", null, "userId", userId);
    }

    // PLAYERS AND REPORTS

    public static SFResultFlux searchUser(Context ctx, String search, int page)
    {
        return call(ctx, "searchUser", null, "search", search, "page", page);
    }

    public static SFResultFlux searchUserDistance(Context ctx, String search, int page, double lat, double lon, int distanceKm)
    {
        return call(ctx, "searchUserDistance", null, "search", search, "page", page, "lat", lat, "lon", lon, "distanceKm", distanceKm);
    }

    public static SFResultFlux report(Context ctx, long id, int type, String message)
    {
        // The numeric type and id are sent as decimal text; a null message is left out of the
        // form.
        return call(ctx, "report", null, "id", id, "type", type, "message", message);
    }

    // HTTP

    private static SFResultFlux upload(Context ctx, String method, File file)
    {
        // A missing or unreadable file throws an IOException here and returns null, the same
        // result as a network failure.
        try (InputStream in = new FileInputStream(file))
        {
            // An empty file gives a zero-length array, not null, so it is still sent as a raw
            // upload.
            return call(ctx, method, readAll(in));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static SFResultFlux nonNull(SFResultFlux result)
    {
        // Gives the caller an empty SFResultFlux when the request failed, and below an empty
        // JSONObject when the body was not a JSON object.
        if (result == null)
        {
            result = new SFResultFlux();
        }
        if (result.getResultDict() == null)
        {
            result.setResultDict(new JSONObject());
        }
        return result;
    }

    /** POSTs file, or else the name/value pairs form-encoded (nulls left out); null on a network failure. */
    private static SFResultFlux call(Context ctx, String method, byte[] file, Object... params)
    {
        // The base URL is read from resources on every call.
        String base = ctx.getString(R.string.server_url);
        // Shared static state: every request resets the image base URL to the same resource value,
        // whatever the request is.
        kUrlImage = base + "/images";
        HttpURLConnection connection = null;
        try
        {
            // A non-null file switches the request to raw mode, and params is then ignored.
            byte[] body = file;
            if (body == null)
            {
                StringBuilder form = new StringBuilder();
                // Arguments are read as key/value pairs; with an odd count the last key has no
                // value and is skipped.
                for (int i = 0; i + 1 < params.length; i += 2)
                {
                    if (params[i + 1] != null)
                    {
                        // Only values are URL-encoded; keys are appended as given. Example:
                        // lastname "Du Pont" and a null city give "lastname=Du+Pont" with no city
                        // pair, and "&" goes only between pairs.
                        form.append(form.length() > 0 ? "&" : "").append(params[i]).append('=')
                                .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
                    }
                }
                body = form.toString().getBytes("UTF-8");
            }
            connection = (HttpURLConnection) new URL(base + "/api/" + method).openConnection();
            // Connecting may take up to 15 s and each read up to 30 s; a timeout is an IOException
            // and makes the call return null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The content type follows the same file-or-form choice made for the body.
            connection.setRequestProperty("Content-Type", file != null ? "application/octet-stream" : "application/x-www-form-urlencoded; charset=UTF-8");
            String token = new SFAppPreferences(ctx).getVariable("access_token");
            // An absent or empty token sends no Authorization header at all.
            if (token != null && token.length() > 0)
            {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Declares the exact byte count before the output stream opens, so the body is
            // streamed with a Content-Length instead of being buffered; it must match what is
            // written below.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body);
            }
            // Blocks until the status line arrives.
            int status = connection.getResponseCode();
            // For statuses from 400 the body comes from the error stream, which can be null when
            // there is no body; text then stays empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = "";
            if (in != null)
            {
                try (InputStream stream = in)
                {
                    text = new String(readAll(stream), "UTF-8");
                }
            }
            SFResultFlux result = new SFResultFlux();
            result.setStatus(status);
            // Status and response code carry the same value.
            result.setResponseCode(status);
            result.setResponseString(text);
            // success covers every 2xx status, while callers such as the profile form test
            // getStatus() for 200 themselves.
            result.setSuccess(status >= 200 && status < 300);
            try
            {
                // An empty or non-JSON body, or a bare JSON value such as a string, leaves both
                // resultDict and resultArray unset; the raw text stays in responseString.
                Object json = new JSONTokener(text).nextValue();
                if (json instanceof JSONObject)
                {
                    result.setResultDict((JSONObject) json);
                }
                else if (json instanceof JSONArray)
                {
                    result.setResultArray((JSONArray) json);
                }
            }
            catch (JSONException e)
            {
            }
            // Any HTTP status, 4xx and 5xx included, gives a result; only I/O failures give null.
            return result;
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            if (connection != null)
            {
                // Runs on success and on failure, releasing the connection once the body has been
                // read or the request has failed.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads in 8192-byte chunks until end of stream and returns everything as one array, so the
     * whole body or file is held in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

// Stand-in for the app's backend: the in-memory data, the shared rules on it and its JSON form.
package fr.valvitia.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** All data, guarded by the Store class lock (StubServer takes it around every call). */
final class Store
{
    static final DateTimeFormatter START = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String GENERIC = "Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement";
    static final String FORBIDDEN = "Vous_n_etes_pas_autorise";

    static final class User
    {
        long id, teamId;
        String email, password, firstname, lastname, birthdate, city = "", department = "", zipcode = "", profileImg = "";
        int sexe = -1, level, posteId, teamState = -1;
        boolean temporary;
        Double lat, lon;
    }

    static final class Team
    {
        long id, captainId;
        String name, zipcode, city, logo = "";
        int victory, draw, defeat;
    }

    static final class Event
    {
        long id, creatorId, scoreTeam1, scoreTeam2;
        int type, meeting, nbPlayers, nbTeams, nbPlayersByTeam, state, score1, score2, scoreState;
        String startAt, city, description;
        double lat, lon;
        boolean endNotified;
        final List<Long> players = new ArrayList<>(), teams = new ArrayList<>();
    }

    static final class Notif
    {
        long id, ownerId, otherId, eventId, teamId;
        int type, state;
        String title, message;
        LocalDateTime createdUtc;
    }

    static final class Message
    {
        long id, authorId, eventId, teamId;
        String text;
        LocalDateTime created;
    }

    static final class Rating
    {
        long eventId, raterId, ratedId;
        int level, behavior;
    }

    static long nextId;
    static Map<Long, User> users;
    static Map<Long, Team> teams;
    static Map<Long, Event> events;
    static Map<Long, Notif> notifs;
    static Map<Long, Integer> notifTotals;
    static Map<String, Long> tokens;
    static Map<String, byte[]> images;
    static List<Message> messages;
    static List<Rating> ratings;

    static
    {
        clear();
    }

    static void clear()
    {
        nextId = 1;
        users = new LinkedHashMap<>();
        teams = new LinkedHashMap<>();
        events = new LinkedHashMap<>();
        notifs = new LinkedHashMap<>();
        notifTotals = new HashMap<>();
        tokens = new HashMap<>();
        images = new HashMap<>();
        messages = new ArrayList<>();
        ratings = new ArrayList<>();
    }

    static long id()
    {
        return nextId++;
    }

    // QUERIES AND SHARED RULES

    static <T> T need(T value)
    {
        if (value == null)
        {
            throw new StubServer.Fail(404, GENERIC);
        }
        return value;
    }

    static <T> List<T> filter(Iterable<T> all, Predicate<T> keep)
    {
        List<T> list = new ArrayList<>();
        for (T item : all)
        {
            if (keep.test(item))
            {
                list.add(item);
            }
        }
        return list;
    }

    /** Page of 10, 1-based; pages past the end are empty. */
    static <T> List<T> page(List<T> all, int page)
    {
        int from = Math.max(page - 1, 0) * 10;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(from + 10, all.size()));
    }

    static String name(User u)
    {
        return u.firstname + " " + u.lastname;
    }

    /** The user's team when he is a member (state 1), else null. */
    static Team teamOf(User u)
    {
        return u.teamState == 1 ? teams.get(u.teamId) : null;
    }

    static User captain(Team t)
    {
        return users.get(t.captainId);
    }

    /** The team the user leads, or a 403. */
    static Team captainTeam(User u)
    {
        Team t = teamOf(u);
        if (t == null || t.captainId != u.id)
        {
            throw new StubServer.Fail(403, FORBIDDEN);
        }
        return t;
    }

    static List<User> members(Team t)
    {
        return filter(users.values(), u -> u.teamId == t.id && u.teamState == 1);
    }

    static void noTeam(User u)
    {
        u.teamId = 0;
        u.teamState = -1;
    }

    /** The user leaves his team (or drops his pending request); a leaving captain hands over, or the team goes. */
    static void leaveTeam(User u)
    {
        Team t = teamOf(u);
        noTeam(u);
        if (t == null)
        {
            return;
        }
        List<User> others = members(t);
        if (t.captainId != u.id)
        {
            notifyUser(captain(t), 8, u, 0, t.id, name(u) + " a quitté votre équipe", "");
        }
        else if (others.isEmpty())
        {
            deleteTeam(t, u);
        }
        else
        {
            t.captainId = others.get(0).id;
            notifyUser(others.get(0), 8, u, 0, t.id, "Vous êtes désormais le capitaine de l'équipe " + t.name, "");
        }
    }

    static void deleteTeam(Team t, User by)
    {
        for (User u : filter(users.values(), u -> u.teamId == t.id))
        {
            if (u.teamState == 1)
            {
                notifyUser(u, 8, by, 0, t.id, "L'équipe " + t.name + " a été supprimée", "");
            }
            noTeam(u);
        }
        for (Event e : events.values())
        {
            e.teams.remove(t.id);
        }
        teams.remove(t.id);
    }

    static void deleteEvent(Event e)
    {
        events.remove(e.id);
        messages.removeIf(m -> m.eventId == e.id);
    }

    static LocalDateTime start(Event e)
    {
        return LocalDateTime.parse(e.startAt, START);
    }

    static boolean started(Event e)
    {
        return !start(e).isAfter(LocalDateTime.now());
    }

    /** Same rule as the app: more than 1 h after the start, or on an earlier day. */
    static boolean ended(Event e)
    {
        LocalDateTime now = LocalDateTime.now(), start = start(e);
        return now.isAfter(start.plusHours(1)) || start.toLocalDate().isBefore(now.toLocalDate());
    }

    static String day(Event e)
    {
        return start(e).format(DateTimeFormatter.ofPattern("dd/MM"));
    }

    /** Players (match) or members of the event's teams (tournoi, défi). */
    static List<User> participants(Event e)
    {
        List<User> list = new ArrayList<>();
        for (long id : e.players)
        {
            if (users.containsKey(id))
            {
                list.add(users.get(id));
            }
        }
        for (long id : e.teams)
        {
            if (teams.containsKey(id))
            {
                list.addAll(members(teams.get(id)));
            }
        }
        return list;
    }

    /** Adds a notification for owner, unless owner is missing or is the acting user himself. */
    static void notifyUser(User owner, int type, User other, long eventId, long teamId, String title, String message)
    {
        if (owner == null || (other != null && other.id == owner.id))
        {
            return;
        }
        Notif n = new Notif();
        n.id = id();
        n.ownerId = owner.id;
        n.otherId = other == null ? 0 : other.id;
        n.eventId = eventId;
        n.teamId = teamId;
        n.type = type;
        n.title = title;
        n.message = message;
        n.createdUtc = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        notifs.put(n.id, n);
        notifTotals.merge(owner.id, 1, Integer::sum);
    }

    static String saveImage(byte[] bytes)
    {
        boolean png = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
        String file = "img" + id() + (png ? ".png" : ".jpg");
        images.put(file, bytes);
        return file;
    }

    static double km(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Average of the non-zero marks received by the given users (level or behaviour), 0 when none. */
    static double average(List<Long> rated, boolean level)
    {
        double sum = 0;
        int n = 0;
        for (Rating r : ratings)
        {
            int mark = level ? r.level : r.behavior;
            if (mark > 0 && rated.contains(r.ratedId))
            {
                sum += mark;
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    // JSON

    static JSONObject obj(Object... keyValues) throws JSONException
    {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
        {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    interface ToJson<T>
    {
        JSONObject json(T item) throws JSONException;
    }

    static <T> JSONArray array(List<T> list, ToJson<T> toJson) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (T item : list)
        {
            array.put(toJson.json(item));
        }
        return array;
    }

    static JSONObject userJson(User u) throws JSONException
    {
        Team t = teams.get(u.teamId);
        List<Long> self = List.of(u.id);
        JSONObject o = obj("id", u.id, "email", u.email, "firstname", u.firstname, "lastname", u.lastname, "birthdate", u.birthdate,
                "sexe", u.sexe, "city", u.city, "department", u.department, "zipcode", u.zipcode, "locale", "fr",
                "profile_img", u.profileImg, "level", u.level, "poste_id", u.posteId,
                "rating_level", Math.round(average(self, true)), "rating_behavior", Math.round(average(self, false)),
                "captain", t != null && u.teamState == 1 && t.captainId == u.id ? 1 : 0, "team_state", u.teamState);
        if (u.teamId > 0)
        {
            o.put("team", obj("id", u.teamId));
        }
        return o;
    }

    static JSONObject playerJson(User u) throws JSONException
    {
        return userJson(u).put("team_id", u.teamId);
    }

    static JSONObject teamJson(Team t) throws JSONException
    {
        List<User> members = members(t);
        List<Long> ids = new ArrayList<>();
        members.forEach(u -> ids.add(u.id));
        return obj("id", t.id, "name", t.name, "city", t.city, "zipcode", t.zipcode, "logo", t.logo,
                "victory", t.victory, "draw", t.draw, "defeat", t.defeat, "avg_level", average(ids, true),
                "avg_behavior", average(ids, false), "members", array(members, Store::playerJson));
    }

    static JSONObject eventJson(Event e) throws JSONException
    {
        List<User> players = filter(users.values(), u -> e.players.contains(u.id));
        players.sort((a, b) -> e.players.indexOf(a.id) - e.players.indexOf(b.id));
        List<Team> inTeams = filter(teams.values(), t -> e.teams.contains(t.id));
        inTeams.sort((a, b) -> e.teams.indexOf(a.id) - e.teams.indexOf(b.id));
        return obj("id", e.id, "type", e.type, "meeting", e.meeting, "start_at", e.startAt, "city", e.city, "lat", e.lat, "lon", e.lon,
                "description", e.description, "nb_players", e.nbPlayers, "nb_teams", e.nbTeams, "nb_players_by_team", e.nbPlayersByTeam,
                "state", e.state, "creator", obj("id", e.creatorId), "players", array(players, Store::playerJson),
                "teams", array(inTeams, Store::teamJson), "score", obj("score_1", e.score1, "score_2", e.score2, "state", e.scoreState,
                        "team_id_1", e.scoreTeam1, "team_id_2", e.scoreTeam2));
    }

    static JSONObject notifJson(Notif n) throws JSONException
    {
        return obj("id", n.id, "type", n.type, "state", n.state, "title", n.title, "message", n.message, "user_id", n.ownerId,
                "recipient_id", n.otherId, "event_id", n.eventId, "created_at", n.createdUtc.format(ISO));
    }

    static JSONObject messageJson(Message m) throws JSONException
    {
        User a = users.get(m.authorId);
        JSONObject author = a == null ? obj("id", m.authorId, "firstname", "", "lastname", "", "profile_img", "", "sexe", -1)
                : obj("id", a.id, "firstname", a.firstname, "lastname", a.lastname, "profile_img", a.profileImg, "sexe", a.sexe);
        return obj("id", m.id, "author", author, "message", m.text, "created_at", m.created.format(ISO));
    }
}

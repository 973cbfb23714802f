// Stand-in for the app's backend: events, scores, ratings, discussions and the notification wall.
package fr.valvitia.stubserver;

import static fr.valvitia.stubserver.Store.*;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import fr.valvitia.stubserver.StubServer.Fail;
import fr.valvitia.stubserver.StubServer.Req;

final class Events
{
    /** Checks and applies date, city, position and description. */
    private static void fill(Event e, Req r)
    {
        try
        {
            LocalDateTime.parse(r.text("dateEvenement"), START);
        }
        catch (DateTimeParseException ex)
        {
            throw new Fail(400, "Merci_de_renseigner_la_date_de_l_evenement");
        }
        if (r.text("ville").isEmpty())
        {
            throw new Fail(400, "Merci_de_renseigner_la_ville_de_l_evenement");
        }
        e.startAt = r.text("dateEvenement");
        e.city = r.text("ville");
        e.lat = r.d("latitude");
        e.lon = r.d("longitude");
        e.description = r.text("description");
    }

    /** A new event by the caller; typeRencontre is the dialog index, 0 Plaisir or 1 Compétition. */
    private static Event create(Req r, int type)
    {
        Event e = new Event();
        fill(e, r);
        int meeting = r.i("typeRencontre");
        if (meeting != 0 && meeting != 1)
        {
            throw new Fail(400, "Merci_de_renseigner_le_type_de_rencontre");
        }
        e.meeting = meeting + 1;
        e.type = type;
        e.creatorId = r.me.id;
        return e;
    }

    private static JSONObject save(Event e) throws JSONException
    {
        e.id = id();
        events.put(e.id, e);
        return obj("event", eventJson(e));
    }

    static JSONObject addEventMatchDate(Req r) throws JSONException
    {
        Event e = create(r, 1);
        e.nbPlayers = r.i("nbParticipants");
        if (e.nbPlayers < 1)
        {
            throw new Fail(400, "Merci_de_renseigner_le_nombre_de_participants");
        }
        return save(e);
    }

    static JSONObject addEventTournoiDate(Req r) throws JSONException
    {
        Event e = create(r, 2);
        e.nbTeams = r.i("nbEquipes");
        e.nbPlayersByTeam = r.i("nbParticipantsParEquipes");
        if (e.nbTeams < 2)
        {
            throw new Fail(400, "Merci_de_renseigner_le_nombre_d_equipes_max");
        }
        if (e.nbPlayersByTeam < 1)
        {
            throw new Fail(400, "Merci_de_renseigner_le_nombre_de_joueurs_minimum_par_equipes");
        }
        return save(e);
    }

    /** The caller's team challenges team teamId: state 4 and a type 7 for its captain until answered. */
    static JSONObject addEventDefi(Req r) throws JSONException
    {
        Team mine = teamOf(r.me);
        if (mine == null)
        {
            throw new Fail(400, "Vous_n_avez_pas_d_equipe");
        }
        Team other = need(teams.get(r.l("teamId")));
        if (captainTeam(r.me) == other)
        {
            throw new Fail(400, GENERIC);
        }
        Event e = create(r, 3);
        e.nbTeams = 2;
        e.state = 4;
        e.teams.add(mine.id);
        e.teams.add(other.id);
        JSONObject answer = save(e);
        String when = start(e).format(DateTimeFormatter.ofPattern("dd/MM/yyyy 'à' HH'h'mm"));
        notifyUser(captain(other), 7, r.me, e.id, other.id, "L'équipe " + mine.name + " vous lance un défi",
                "Le " + when + ", " + e.city + (e.description.isEmpty() ? "" : " : " + e.description));
        return answer;
    }

    private static Event mine(Req r, String param)
    {
        Event e = need(events.get(r.l(param)));
        if (e.creatorId != r.me.id)
        {
            throw new Fail(403, FORBIDDEN);
        }
        return e;
    }

    /** typeRencontre is the dialog index, as for the creation calls. */
    static JSONObject editEvent(Req r) throws JSONException
    {
        Event e = mine(r, "idEvenement");
        int meeting = r.i("typeRencontre");
        if (meeting != 0 && meeting != 1)
        {
            throw new Fail(400, "Merci_de_renseigner_le_type_de_rencontre");
        }
        fill(e, r);
        e.meeting = meeting + 1;
        for (User u : participants(e))
        {
            notifyUser(u, 10, r.me, e.id, 0, "L'événement du " + day(e) + " a été modifié", "");
        }
        return obj("event", eventJson(e));
    }

    static JSONObject deleteEvent(Req r) throws JSONException
    {
        Event e = mine(r, "idEvenement");
        for (User u : participants(e))
        {
            notifyUser(u, 8, r.me, 0, 0, "L'événement du " + day(e) + " à " + e.city + " a été annulé", "");
        }
        Store.deleteEvent(e);
        return obj();
    }

    static JSONObject getEvent(Req r) throws JSONException
    {
        return obj("event", eventJson(need(events.get(r.l("idEvenement")))));
    }

    static JSONObject particpateEvent(Req r) throws JSONException
    {
        Event e = need(events.get(r.l("idEvenement")));
        if (e.type != 1)
        {
            throw new Fail(400, GENERIC);
        }
        if (e.players.contains(r.me.id))
        {
            throw new Fail(400, "Vous_participez_deja_a_cet_evenement");
        }
        if (started(e))
        {
            throw new Fail(400, "Cet_evenement_a_deja_commence");
        }
        if (e.players.size() >= e.nbPlayers)
        {
            throw new Fail(400, "Cet_evenement_est_complet");
        }
        e.players.add(r.me.id);
        notifyUser(users.get(e.creatorId), 10, r.me, e.id, 0, name(r.me) + " participe à votre événement du " + day(e), "");
        return obj("event", eventJson(e));
    }

    /** The caller's team joins the tournoi. */
    static JSONObject particpateEventTournoi(Req r) throws JSONException
    {
        Event e = need(events.get(r.l("idEvenement")));
        Team t = teamOf(r.me);
        if (t == null)
        {
            throw new Fail(400, "Vous_n_avez_pas_d_equipe");
        }
        if (e.type != 2)
        {
            throw new Fail(400, GENERIC);
        }
        captainTeam(r.me);
        if (e.teams.contains(t.id))
        {
            throw new Fail(400, "Votre_equipe_participe_deja_a_cet_evenement");
        }
        if (started(e))
        {
            throw new Fail(400, "Cet_evenement_a_deja_commence");
        }
        if (e.teams.size() >= e.nbTeams)
        {
            throw new Fail(400, "Cet_evenement_est_complet");
        }
        e.teams.add(t.id);
        notifyUser(users.get(e.creatorId), 10, r.me, e.id, t.id, "L'équipe " + t.name + " participe à votre tournoi du " + day(e), "");
        return obj("event", eventJson(e));
    }

    /** Events, latest start first, one page of 10 in data.events. */
    private static JSONObject list(List<Event> found, Req r) throws JSONException
    {
        found.sort((a, b) -> b.startAt.compareTo(a.startAt));
        return obj("data", obj("events", array(page(found, r.i("page")), Store::eventJson), "pagination", obj("total", found.size())));
    }

    static JSONObject getMyEvents(Req r) throws JSONException
    {
        return list(filter(events.values(), e -> e.creatorId == r.me.id), r);
    }

    static JSONObject geEventsParticipate(Req r) throws JSONException
    {
        Team t = teamOf(r.me);
        return list(filter(events.values(), e -> e.players.contains(r.me.id) || (t != null && e.teams.contains(t.id))), r);
    }

    static JSONObject getEventsAround(Req r) throws JSONException
    {
        double lat = r.d("lat"), lon = r.d("lon"), max = r.d("distanceKm");
        return list(filter(events.values(), e -> km(lat, lon, e.lat, e.lon) <= max), r);
    }

    /** The challenged captain answers the défi idEvent: 1 confirms it, 0 cancels (deletes) it. */
    static JSONObject defiReponse(Req r) throws JSONException
    {
        Event e = need(events.get(r.l("idEvent")));
        Team t = e.type == 3 && e.teams.size() == 2 ? teams.get(e.teams.get(1)) : null;
        if (t == null || captainTeam(r.me) != t)
        {
            throw new Fail(403, FORBIDDEN);
        }
        Notif n = notifs.get(r.l("idNotif"));
        if (n != null && n.ownerId == r.me.id)
        {
            n.state = 1;
        }
        if (e.state == 4)
        {
            User creator = users.get(e.creatorId);
            if (r.i("answer") == 1)
            {
                e.state = 0;
                notifyUser(creator, 10, r.me, e.id, t.id, "L'équipe " + t.name + " a accepté votre défi", "");
            }
            else
            {
                notifyUser(creator, 9, r.me, 0, t.id, "L'équipe " + t.name + " a refusé votre défi", "Le défi du " + day(e) + " est annulé");
                Store.deleteEvent(e);
            }
        }
        return obj();
    }

    /** Adds (sign 1) or takes back (sign -1) the result of the event's score to its two teams. */
    private static void tally(Event e, int sign)
    {
        Team a = teams.get(e.scoreTeam1), b = teams.get(e.scoreTeam2);
        for (Team t : new Team[] { a, b })
        {
            if (t != null)
            {
                int mine = t == a ? e.score1 : e.score2, theirs = t == a ? e.score2 : e.score1;
                t.victory += mine > theirs ? sign : 0;
                t.draw += mine == theirs ? sign : 0;
                t.defeat += mine < theirs ? sign : 0;
            }
        }
    }

    static JSONObject addScore(Req r) throws JSONException
    {
        Event e = mine(r, "idEvent");
        long team1 = r.l("teamId1"), team2 = r.l("teamId2");
        if (team1 == team2 || !e.teams.contains(team1) || !e.teams.contains(team2))
        {
            throw new Fail(400, GENERIC);
        }
        if (r.i("score1") < 0 || r.i("score2") < 0)
        {
            throw new Fail(400, "Merci_de_renseigner_le_score");
        }
        if (e.scoreState == 1)
        {
            tally(e, -1);
        }
        e.score1 = r.i("score1");
        e.score2 = r.i("score2");
        e.scoreTeam1 = team1;
        e.scoreTeam2 = team2;
        e.scoreState = 1;
        tally(e, 1);
        for (User u : participants(e))
        {
            notifyUser(u, 10, r.me, e.id, 0, "Le score de l'événement du " + day(e) + " est " + e.score1 + " - " + e.score2, "");
        }
        return obj("event", eventJson(e));
    }

    private static Rating rating(Req r)
    {
        for (Rating x : ratings)
        {
            if (x.eventId == r.l("idEvent") && x.raterId == r.me.id && x.ratedId == r.l("idUser"))
            {
                return x;
            }
        }
        return null;
    }

    /** The caller's marks for player idUser at event idEvent, {} when not rated yet. */
    static JSONObject getNote(Req r) throws JSONException
    {
        Rating x = rating(r);
        return x == null ? obj() : obj("rating", obj("rating_level", x.level, "rating_behavior", x.behavior));
    }

    static JSONObject addNote(Req r) throws JSONException
    {
        need(events.get(r.l("idEvent")));
        need(users.get(r.l("idUser")));
        if (r.l("idUser") == r.me.id)
        {
            throw new Fail(403, FORBIDDEN);
        }
        Rating x = rating(r);
        if (x == null)
        {
            x = new Rating();
            x.eventId = r.l("idEvent");
            x.raterId = r.me.id;
            x.ratedId = r.l("idUser");
            ratings.add(x);
        }
        x.level = Math.max(0, Math.min(5, r.i("noteLevel")));
        x.behavior = Math.max(0, Math.min(5, r.i("noteComportement")));
        return obj("rating", obj("rating_level", x.level, "rating_behavior", x.behavior));
    }

    // DISCUSSIONS

    private static JSONObject thread(long eventId, long teamId) throws JSONException
    {
        List<Message> list = filter(messages, m -> m.eventId == eventId && m.teamId == teamId);
        list.sort((a, b) -> Long.compare(b.id, a.id));
        return obj("messages", array(list, Store::messageJson));
    }

    private static void post(Req r, long eventId, long teamId)
    {
        if (r.text("message").isEmpty())
        {
            throw new Fail(400, "Merci_de_saisir_un_message");
        }
        Message m = new Message();
        m.id = id();
        m.authorId = r.me.id;
        m.eventId = eventId;
        m.teamId = teamId;
        m.text = r.text("message");
        m.created = LocalDateTime.now().withNano(0);
        messages.add(m);
    }

    private static Team myTeam(Req r)
    {
        Team t = need(teams.get(r.l("idTeam")));
        if (teamOf(r.me) != t)
        {
            throw new Fail(403, FORBIDDEN);
        }
        return t;
    }

    /** The whole thread, newest first. */
    static JSONObject getMessagesForEvent(Req r) throws JSONException
    {
        return thread(need(events.get(r.l("idEvent"))).id, 0);
    }

    static JSONObject getMessagesForTeam(Req r) throws JSONException
    {
        return thread(0, myTeam(r).id);
    }

    /** Type 5 to the players, the captains of the teams and the creator. */
    static JSONObject addMessage(Req r) throws JSONException
    {
        Event e = need(events.get(r.l("idEvent")));
        post(r, e.id, 0);
        Set<User> to = new LinkedHashSet<>();
        e.players.forEach(id -> to.add(users.get(id)));
        e.teams.forEach(id -> to.add(teams.containsKey(id) ? captain(teams.get(id)) : null));
        to.add(users.get(e.creatorId));
        for (User u : to)
        {
            notifyUser(u, 5, r.me, e.id, 0, name(r.me) + " a écrit un message sur l'événement du " + day(e), "");
        }
        return obj();
    }

    /** Type 5 with event_id 0 to the other members. */
    static JSONObject addMessageTeam(Req r) throws JSONException
    {
        Team t = myTeam(r);
        post(r, 0, t.id);
        for (User u : members(t))
        {
            notifyUser(u, 5, r.me, 0, t.id, name(r.me) + " a écrit un message à l'équipe " + t.name, "");
        }
        return obj();
    }

    // NOTIFICATIONS

    /**
     * Once per ended event (a défi once accepted): type 6 (rate the players) to its players or to
     * both teams' members, type 11 (enter the score) to the creator when it has 2 teams.
     */
    private static void closeEndedEvents()
    {
        for (Event e : new ArrayList<>(events.values()))
        {
            if (e.endNotified || e.state == 4 || !ended(e))
            {
                continue;
            }
            e.endNotified = true;
            String title = "L'événement du " + day(e) + " à " + e.city + " est terminé";
            if (e.type != 2)
            {
                for (User u : participants(e))
                {
                    notifyUser(u, 6, null, e.id, 0, title + " : notez les joueurs", "");
                }
            }
            if (e.teams.size() >= 2)
            {
                notifyUser(users.get(e.creatorId), 11, null, e.id, 0, title + " : saisissez le score", "");
            }
        }
    }

    /** Page 0: only the total (notifications ever received); otherwise 10 per page, newest first. */
    static JSONObject getNotifs(Req r) throws JSONException
    {
        closeEndedEvents();
        int total = notifTotals.getOrDefault(r.me.id, 0);
        if (r.i("page") < 1)
        {
            return obj("total", total);
        }
        List<Notif> list = filter(notifs.values(), n -> n.ownerId == r.me.id);
        list.sort((a, b) -> Long.compare(b.id, a.id));
        return obj("data", array(page(list, r.i("page")), Store::notifJson), "total", total);
    }
}

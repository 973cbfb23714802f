// Stand-in for the app's backend: teams, their members, applications and invitations.
package fr.valvitia.stubserver;

import static fr.valvitia.stubserver.Store.*;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fr.valvitia.stubserver.StubServer.Fail;
import fr.valvitia.stubserver.StubServer.Req;

final class Teams
{
    private static JSONObject list(List<Team> found, Req r) throws JSONException
    {
        return obj("data", array(page(found, r.i("page")), Store::teamJson));
    }

    static JSONObject getAllTeamsWithPage(Req r) throws JSONException
    {
        return list(new ArrayList<>(teams.values()), r);
    }

    static JSONObject searchTeam(Req r) throws JSONException
    {
        String search = r.text("search").toLowerCase(Locale.FRENCH);
        return list(filter(teams.values(), t -> t.name.toLowerCase(Locale.FRENCH).contains(search)), r);
    }

    /** The team with its members and the events it takes part in. */
    static JSONObject getTeam(Req r) throws JSONException
    {
        Team t = need(teams.get(r.l("teamId")));
        List<Event> list = filter(events.values(), e -> e.teams.contains(t.id));
        list.sort((a, b) -> b.startAt.compareTo(a.startAt));
        return obj("data", teamJson(t).put("events", array(list, Store::eventJson)));
    }

    /** Checks and applies name (null = keep), zipcode and city. */
    private static void fill(Team t, String name, Req r)
    {
        if ("".equals(name))
        {
            throw new Fail(400, "Merci_de_saisir_le_nom_de_l_equipe");
        }
        if (r.text("zipcode").isEmpty())
        {
            throw new Fail(400, "Merci_de_renseigner_le_code_postal_de_l_equipe");
        }
        if (r.text("city").isEmpty())
        {
            throw new Fail(400, "Merci_de_renseigner_la_ville_de_l_equipe");
        }
        if (name != null && !filter(teams.values(), o -> o != t && o.name.equalsIgnoreCase(name)).isEmpty())
        {
            throw new Fail(400, "Ce_nom_d_equipe_est_deja_utilise");
        }
        if (name != null)
        {
            t.name = name;
        }
        t.zipcode = r.text("zipcode");
        t.city = r.text("city");
    }

    /** The caller, without a team, creates one and becomes its captain; 201 with data.id. */
    static JSONObject createTeam(Req r) throws JSONException
    {
        if (teamOf(r.me) != null)
        {
            throw new Fail(403, FORBIDDEN);
        }
        Team t = new Team();
        fill(t, r.text("nom"), r);
        t.id = id();
        t.captainId = r.me.id;
        teams.put(t.id, t);
        r.me.teamId = t.id;
        r.me.teamState = 1;
        return obj("data", teamJson(t));
    }

    static JSONObject editTeam(Req r) throws JSONException
    {
        Team t = captainTeam(r.me);
        fill(t, r.s("name") == null ? null : r.text("name"), r);
        return obj("data", teamJson(t));
    }

    static JSONObject deleteTeam(Req r) throws JSONException
    {
        Store.deleteTeam(captainTeam(r.me), r.me);
        return obj();
    }

    static JSONObject editPhotoTeam(Req r) throws JSONException
    {
        Team t = captainTeam(r.me);
        if (r.raw.length == 0)
        {
            throw new Fail(400, GENERIC);
        }
        t.logo = saveImage(r.raw);
        return obj("team", teamJson(t));
    }

    /** The caller applies: pending (state 0), a type 2 for the captain and a type 12 for the caller. */
    static JSONObject candidateTeam(Req r) throws JSONException
    {
        Team t = need(teams.get(r.l("teamId")));
        if (r.me.teamId != 0)
        {
            throw new Fail(403, FORBIDDEN);
        }
        r.me.teamId = t.id;
        r.me.teamState = 0;
        notifyUser(captain(t), 2, r.me, 0, t.id, name(r.me) + " souhaite rejoindre votre équipe", "");
        notifyUser(r.me, 12, captain(t), 0, t.id, "Votre demande pour rejoindre l'équipe " + t.name + " est en attente", "");
        return obj();
    }

    /** Withdraws the application of notification idNotif (type 12) and drops it with the captain's request. */
    static JSONObject cancelCandidateTeam(Req r) throws JSONException
    {
        Notif n = need(notifs.get(r.l("idNotif")));
        if (n.ownerId != r.me.id || n.type != 12)
        {
            throw new Fail(403, FORBIDDEN);
        }
        if (r.me.teamId == n.teamId && r.me.teamState == 0)
        {
            noTeam(r.me);
        }
        notifs.values().removeIf(o -> o == n || (o.type == 2 && o.state == 0 && o.otherId == r.me.id && o.teamId == n.teamId));
        return obj();
    }

    /** The captain answers the application of userId (notification idNotif, type 2). */
    private static JSONObject answerCandidate(Req r, boolean accept) throws JSONException
    {
        Team t = captainTeam(r.me);
        User u = need(users.get(r.l("userId")));
        Notif n = notifs.get(r.l("idNotif"));
        if (n != null && n.ownerId == r.me.id)
        {
            n.state = 1;
        }
        if (u.teamId == t.id && u.teamState == 0)
        {
            if (accept)
            {
                u.teamState = 1;
            }
            else
            {
                noTeam(u);
            }
            notifs.values().removeIf(o -> o.ownerId == u.id && o.type == 12 && o.teamId == t.id);
            notifyUser(u, accept ? 1 : 3, r.me, 0, t.id,
                    "Votre demande pour rejoindre l'équipe " + t.name + (accept ? " a été acceptée" : " a été refusée"), "");
        }
        return obj();
    }

    static JSONObject acceptUserTeam(Req r) throws JSONException
    {
        return answerCandidate(r, true);
    }

    static JSONObject deleteUserTeam(Req r) throws JSONException
    {
        return answerCandidate(r, false);
    }

    /** The captain invites userId, who has no team: pending (state 0) and a type 4 for him. */
    static JSONObject inviteUserTeam(Req r) throws JSONException
    {
        Team t = captainTeam(r.me);
        User u = need(users.get(r.l("userId")));
        if (u.teamId != 0)
        {
            throw new Fail(400, GENERIC);
        }
        u.teamId = t.id;
        u.teamState = 0;
        notifyUser(u, 4, r.me, 0, t.id, name(r.me) + " vous invite à rejoindre l'équipe " + t.name, "");
        return obj();
    }

    /** The invitee answers (1 joins, 0 declines) the invitation idNotif (type 4). */
    static JSONObject teamAnswer(Req r) throws JSONException
    {
        Notif n = need(notifs.get(r.l("idNotif")));
        if (n.ownerId != r.me.id || n.type != 4)
        {
            throw new Fail(403, FORBIDDEN);
        }
        n.state = 1;
        Team t = need(teams.get(n.teamId));
        if (r.me.teamId == t.id && r.me.teamState == 0)
        {
            boolean accept = r.i("answer") == 1;
            if (accept)
            {
                r.me.teamState = 1;
            }
            else
            {
                noTeam(r.me);
            }
            notifyUser(captain(t), accept ? 1 : 3, r.me, 0, t.id,
                    name(r.me) + (accept ? " a rejoint votre équipe" : " a refusé votre invitation"), "");
        }
        return obj();
    }

    /** The captain removes userId (member or pending) from his team. */
    static JSONObject removeUserTeam(Req r) throws JSONException
    {
        Team t = captainTeam(r.me);
        User u = need(users.get(r.l("userId")));
        if (u.teamId != t.id || u == r.me)
        {
            throw new Fail(403, FORBIDDEN);
        }
        noTeam(u);
        notifyUser(u, 3, r.me, 0, t.id, "Vous avez été retiré de l'équipe " + t.name, "");
        return obj();
    }

    static JSONObject changeCaptain(Req r) throws JSONException
    {
        Team t = captainTeam(r.me);
        User u = need(users.get(r.l("userId")));
        if (teamOf(u) != t || u == r.me)
        {
            throw new Fail(403, FORBIDDEN);
        }
        t.captainId = u.id;
        notifyUser(u, 8, r.me, 0, t.id, "Vous êtes désormais le capitaine de l'équipe " + t.name, "");
        return obj();
    }

    static JSONObject quitTeam(Req r) throws JSONException
    {
        if (r.me.teamId != r.l("teamId"))
        {
            throw new Fail(403, FORBIDDEN);
        }
        leaveTeam(r.me);
        return obj();
    }
}

// Stand-in for the app's backend: accounts, player searches and reports.
package fr.valvitia.stubserver;

import static fr.valvitia.stubserver.Store.*;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import fr.valvitia.stubserver.StubServer.Fail;
import fr.valvitia.stubserver.StubServer.Req;

final class Accounts
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private static User byEmail(String mail)
    {
        for (User u : users.values())
        {
            if (u.email.equalsIgnoreCase(mail))
            {
                return u;
            }
        }
        return null;
    }

    private static String date(String text, String pattern)
    {
        try
        {
            return LocalDate.parse(text, DateTimeFormatter.ofPattern(pattern)).toString();
        }
        catch (DateTimeParseException e)
        {
            throw new Fail(400, GENERIC);
        }
    }

    static JSONObject userRegister(Req r) throws JSONException
    {
        String mail = r.text("mail"), password = r.s("password");
        if (mail.isEmpty())
        {
            throw new Fail(400, "L_adresse_email_est_obligatoire");
        }
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
        {
            throw new Fail(400, "L_adresse_email_n_est_pas_valide");
        }
        if (password == null || password.isEmpty())
        {
            throw new Fail(400, "Le_mot_de_passe_est_obligatoire");
        }
        if (byEmail(mail) != null)
        {
            throw new Fail(400, "Cette_adresse_email_est_deja_utilisee");
        }
        User u = new User();
        u.birthdate = date(r.text("birthdate"), "yyyy/MM/dd");
        u.id = id();
        u.email = mail;
        u.password = password;
        u.lastname = r.text("nom");
        u.firstname = r.text("prenom");
        users.put(u.id, u);
        return obj("data", userJson(u));
    }

    static JSONObject userLogin(Req r) throws JSONException
    {
        User u = byEmail(r.text("mail"));
        if (u == null || !u.password.equals(r.s("password")))
        {
            throw new Fail(401, "Adresse_email_ou_mot_de_passe_invalide");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return obj("access_token", obj("access_token", token, "refresh_token", UUID.randomUUID().toString()),
                "user", userJson(u).put("temporary_psw", u.temporary ? 1 : 0));
    }

    /** Sets a temporary password and prints the mail that would carry it. */
    static JSONObject resetPassword(Req r) throws JSONException
    {
        User u = byEmail(r.text("mail"));
        if (u == null)
        {
            throw new Fail(404, "Aucun_compte_n_est_associe_a_cette_adresse_email");
        }
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++)
        {
            password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(RANDOM.nextInt(31)));
        }
        u.password = password.toString();
        u.temporary = true;
        System.out.println("Mail à " + u.email + " : votre mot de passe temporaire est " + u.password);
        return obj("success", true);
    }

    static JSONObject editPassword(Req r) throws JSONException
    {
        if (!r.me.password.equals(r.s("oldPassword")))
        {
            throw new Fail(403, "Le_mot_de_passe_est_incorrect");
        }
        if (r.text("newPassword").isEmpty())
        {
            throw new Fail(400, "Le_mot_de_passe_est_obligatoire");
        }
        r.me.password = r.s("newPassword");
        r.me.temporary = false;
        return obj("data", userJson(r.me));
    }

    static JSONObject getUserInfo(Req r) throws JSONException
    {
        return obj("data", userJson(r.me));
    }

    static JSONObject editLatitudeLongitude(Req r) throws JSONException
    {
        r.me.lat = r.d("lat");
        r.me.lon = r.d("lon");
        return obj("data", userJson(r.me));
    }

    static JSONObject editProfilImg(Req r) throws JSONException
    {
        if (r.raw.length == 0)
        {
            throw new Fail(400, GENERIC);
        }
        r.me.profileImg = saveImage(r.raw);
        return obj("user", userJson(r.me));
    }

    static JSONObject editProfil(Req r) throws JSONException
    {
        String birthdate = r.text("birthdate");
        User u = r.me;
        u.birthdate = date(birthdate.length() > 10 ? birthdate.substring(0, 10) : birthdate, "yyyy-MM-dd");
        u.lastname = r.text("lastname");
        u.firstname = r.text("firstname");
        u.sexe = r.i("sexe");
        u.city = r.text("city");
        u.zipcode = r.text("zipcode");
        u.department = u.zipcode.length() >= 2 ? u.zipcode.substring(0, 2) : "";
        u.posteId = r.i("posteId");
        u.level = r.i("niveau");
        return obj("data", userJson(u));
    }

    static JSONObject deleteUser(Req r) throws JSONException
    {
        User me = r.me;
        if (!me.password.equals(r.s("password")))
        {
            throw new Fail(403, "Le_mot_de_passe_est_incorrect");
        }
        leaveTeam(me);
        for (Event e : filter(events.values(), e -> e.creatorId == me.id))
        {
            deleteEvent(e);
        }
        events.values().forEach(e -> e.players.remove(me.id));
        notifs.values().removeIf(n -> n.ownerId == me.id);
        tokens.values().removeIf(id -> id == me.id);
        ratings.removeIf(x -> x.ratedId == me.id);
        users.remove(me.id);
        return obj();
    }

    private static List<User> search(Req r)
    {
        String search = r.text("search").toLowerCase(Locale.FRENCH);
        return filter(users.values(), u -> u != r.me && (u.firstname.toLowerCase(Locale.FRENCH).contains(search)
                || u.lastname.toLowerCase(Locale.FRENCH).contains(search) || name(u).toLowerCase(Locale.FRENCH).contains(search)));
    }

    static JSONObject searchUser(Req r) throws JSONException
    {
        return obj("data", array(page(search(r), r.i("page")), Store::playerJson));
    }

    /** Like searchUser, limited to the users whose last position lies within distanceKm. */
    static JSONObject searchUserDistance(Req r) throws JSONException
    {
        double lat = r.d("lat"), lon = r.d("lon"), max = r.d("distanceKm");
        List<User> found = filter(search(r), u -> u.lat != null && km(lat, lon, u.lat, u.lon) <= max);
        return obj("data", array(page(found, r.i("page")), Store::playerJson));
    }

    /** Type 1 a profile, 2 a team, 3 an event; printed, as a mail to the moderators would be. */
    static JSONObject report(Req r) throws JSONException
    {
        if (r.text("message").isEmpty())
        {
            throw new Fail(400, GENERIC);
        }
        System.out.println("Signalement de " + r.me.email + " (type " + r.i("type") + ", id " + r.l("id") + ") : " + r.text("message"));
        return obj();
    }
}

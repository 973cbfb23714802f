/*
 * Robolectric tests of a captain inviting a player and of the player's answers from a type-4 wall
 * row. Each test starts from seed(false). findPlayer goes through the captain's menu entry 2 to
 * the player search and opens the first hit's profile, whose buttons depend on whether that player
 * already has a team. Failures are forced with StubServer.answerNext, and the race test holds the
 * server store's class lock so both searches are sent before either is answered.
 */
package fr.valvitia.fragments.equipes;

import static fr.valvitia.fragments.equipes.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.profil.SFProfilFragment;
import fr.valvitia.fragments.profil.SFUserFragment;
import fr.valvitia.models.SFPlayer;
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.webservices.SFWebServices;

/** The captain finds a player and invites him; the invitation answered from the wall (type 4). */
@RunWith(RobolectricTestRunner.class)
public class SFInvitationTest {

    @Before
    public void setUp() throws Exception {
        seed(false);
    }

    /** The captain's menu, "Ajouter un joueur", a search, then the profile of the first player found. */
    private static SFMainActivity findPlayer(SFMainActivity carole, String name) {
        teamMenu(carole, 2);
        assertTrue(TestSupport.top(carole) instanceof SFAddPlayerFragment);
        search(carole, name);
        // The search answers asynchronously; the row is tapped only once the list is visible.
        TestSupport.waitFor(() -> find(carole, R.id.joueursListView).getVisibility() == View.VISIBLE);
        clickRow((ListView) find(carole, R.id.joueursListView), 0);
        assertTrue(TestSupport.top(carole) instanceof SFUserFragment);
        return carole;
    }

    @Test
    public void captainInvitesPlayerWhoAcceptsFromWall() throws Exception {
        SFMainActivity carole = findPlayer(signIn(CAPTAIN), "Paul");
        // The found player has no team, so remove is hidden and invite is offered.
        assertEquals(View.GONE, find(carole, R.id.retirerEquipeLayout).getVisibility());
        tap(carole, R.id.inviterEquipeLayout);
        ok(R.string.Votre_invitation_vient_d_etre_envoyee);
        assertTrue(TestSupport.top(carole) instanceof SFProfilFragment);

        SFMainActivity paul = signIn(PLAYER);
        // On a type-4 row button1 accepts; button2 declines.
        tap(fromWall(paul, 4).findViewById(R.id.button1TextView));
        reloaded(paul);
        // Accepting sets team state to 1, a full member.
        assertEquals(1, me(paul).getTeamState());
        teamsTab(paul);
        assertEquals("Les Aigles", text(header(paul, R.id.nomTextView)));
        // The captain gets one type-1 notification for the acceptance.
        assertEquals(1, notifs(captain, 1));
    }

    @Test
    public void aSecondPlayerSearchReplacesTheFirst() throws Exception {
        SFMainActivity carole = signIn(CAPTAIN);
        teamMenu(carole, 2);
        // the stand-in server, whose calls share this lock, answers the first search after the second is sent
        synchronized (Class.forName("fr.valvitia.stubserver.Store")) {
            search(carole, "Paul");
            search(carole, "Zoé");
        }
        Thread.sleep(500); // both searches answered
        ListView list = (ListView) find(carole, R.id.joueursListView);
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Only the second search's result is kept: one row, first name Zoé.
        assertEquals(1, list.getCount());
        assertEquals("Zoé", ((SFPlayer) list.getItemAtPosition(0)).getFirstname());
    }

    @Test
    public void aRefusedInvitationSaysSo() throws Exception {
        SFMainActivity carole = findPlayer(signIn(CAPTAIN), "Paul");
        // A 500 with an empty errors array still shows the generic error, and the player gets no
        // type-4 notification.
        StubServer.answerNext("inviteUserTeam", 500, "{\"errors\":[]}");
        tap(carole, R.id.inviterEquipeLayout);
        ok(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement);
        assertEquals(0, notifs(player, 4));
    }

    @Test
    public void playerDeclinesTheInvitation() throws Exception {
        // The invitation is made straight through the web services, with the player's user id.
        SFWebServices.inviteUserTeam(captain, TestSupport.userId(player));
        SFMainActivity paul = signIn(PLAYER);
        tap(fromWall(paul, 4).findViewById(R.id.button2TextView));
        reloaded(paul);
        // Declining leaves the player with no team id and team_state -1, and the teams entry shows
        // the no-team message.
        assertEquals(0, me(paul).getTeamId());
        assertEquals(-1, user(player).getInt("team_state"));
        TestSupport.click(paul, R.id.equipesLayout);
        ok(R.string.Vous_n_avez_pas_encore_cree_d_equipe);
    }

    @Test
    public void captainSeesTheTeamOfAPlayerFound() throws Exception {
        // Gives the other user a team, so the player found already belongs to one: invite is
        // hidden and view-team is offered.
        TestSupport.team(other, "Les Loups");
        SFMainActivity carole = findPlayer(signIn(CAPTAIN), "Zoé");
        assertEquals(View.GONE, find(carole, R.id.inviterEquipeLayout).getVisibility());
        tap(carole, R.id.voirSonEquipeLayout);
        loaded(carole);
        assertEquals("Les Loups", text(header(carole, R.id.nomTextView)));
        // A captain looking at another team gets LANCER_UN_DEFI on the header button.
        assertEquals(message(R.string.LANCER_UN_DEFI), text(header(carole, R.id.buttonTextView)));
    }
}

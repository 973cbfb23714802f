/*
 * Robolectric tests of a player's request to join a team and of the answers given from the
 * notification wall. Each test starts from seed(false), which returns the team id, and drives the
 * screens through helpers statically imported from Steps. Scenarios switch users by signing in
 * again, then check both the screens and the server's records: team_state, notification counts by
 * type and the user's team id.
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
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.webservices.SFWebServices;

/** Asking to join a team, and the answers from the notification wall (types 2 and 12). */
@RunWith(RobolectricTestRunner.class)
public class SFCandidatureTest {

    /**
     * Seeded team's id, used by tests that file the request straight through the web services
     * instead of the UI.
     */
    private long teamId;

    @Before
    public void setUp() throws Exception {
        teamId = seed(false);
    }

    @Test
    public void playerAsksToJoinCaptainAcceptsFromWallThenTeamsTabOpensTheTeam() throws Exception {
        SFMainActivity paul = signIn(PLAYER);
        TestSupport.click(paul, R.id.rechercherLayout);
        TestSupport.waitFor(() -> TestSupport.top(paul) instanceof SFEquipesFragment
                && ((ListView) find(paul, R.id.equipesListView)).getAdapter() != null);
        clickRow((ListView) find(paul, R.id.equipesListView), 0);
        loaded(paul);
        // Before any request, the team page's button offers to join.
        assertEquals(message(R.string.REJOINDRE_L_EQUIPE), text(header(paul, R.id.buttonTextView)));
        tap(header(paul, R.id.buttonTextView));
        ok(R.string.Votre_demande_vient_d_etre_envoyee);
        assertTrue(TestSupport.top(paul) instanceof SFProfilFragment);
        // Team state 0 marks a pending request; an acceptance makes it 1 and a refusal or cancel
        // makes it -1.
        TestSupport.waitFor(() -> me(paul).getTeamState() == 0);
        TestSupport.click(paul, R.id.equipesLayout);
        // A pending request is not a team yet, so the teams entry still shows the no-team message.
        ok(R.string.Vous_n_avez_pas_encore_cree_d_equipe);

        SFMainActivity carole = signIn(CAPTAIN);
        // The wall row is read only after the activity flags notifications as shown.
        TestSupport.waitFor(() -> carole.showNotif);
        // On a type-2 row button1 accepts; button2 refuses, as in captainRefusesTheRequest.
        tap(fromWall(carole, 2).findViewById(R.id.button1TextView));
        reloaded(carole);
        // Once answered, the wall row's buttons are hidden.
        assertEquals(View.GONE, TestSupport.wallRow(carole, 2).findViewById(R.id.buttonsLayout).getVisibility());

        SFMainActivity paulAgain = signIn(PLAYER);
        // Acceptance sends the player one type-1 notification.
        assertEquals(1, notifs(player, 1));
        ListView team = teamsTab(paulAgain);
        assertEquals("Les Aigles", text(header(paulAgain, R.id.nomTextView)));
        assertEquals(message(R.string.QUITTER_L_EQUIPE), text(header(paulAgain, R.id.buttonTextView)));
        // Two members plus the one leading row in the adapter.
        assertEquals(2 + 1, team.getAdapter().getCount());
    }

    @Test
    public void joinRequestRefusedByTheServerShowsAnError() {
        SFMainActivity paul = signIn(PLAYER);
        TestSupport.click(paul, R.id.rechercherLayout);
        TestSupport.waitFor(() -> ((ListView) find(paul, R.id.equipesListView)).getAdapter() != null);
        clickRow((ListView) find(paul, R.id.equipesListView), 0);
        loaded(paul);
        // Only candidateTeam fails; the user stays on the team page after the error dialog.
        StubServer.answerNext("candidateTeam", 500, "");
        tap(header(paul, R.id.buttonTextView));
        ok(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement);
        assertTrue(TestSupport.top(paul) instanceof SFEquipeFragment);
    }

    @Test
    public void captainRefusesTheRequest() throws Exception {
        SFWebServices.candidateTeam(player, teamId);
        SFMainActivity carole = signIn(CAPTAIN);
        tap(fromWall(carole, 2).findViewById(R.id.button2TextView));
        reloaded(carole);
        // Refusal sets team_state back to -1 and sends the player a type-3 notification.
        assertEquals(-1, user(player).getInt("team_state"));
        assertEquals(1, notifs(player, 3));
    }

    @Test
    public void playerCancelsHisRequestFromWall() throws Exception {
        SFWebServices.candidateTeam(player, teamId);
        SFMainActivity paul = signIn(PLAYER);
        TestSupport.waitFor(() -> me(paul).getTeamState() == 0);
        // button3 on the player's own type-12 row cancels the request.
        tap(fromWall(paul, 12).findViewById(R.id.button3TextView));
        ListView wall = reloaded(paul);
        // An emptied wall may have no adapter at all, counted here as 0 rows.
        assertEquals(0, wall.getAdapter() == null ? 0 : wall.getAdapter().getCount());
        assertEquals(0, me(paul).getTeamId());
        assertEquals(-1, user(player).getInt("team_state"));
        // Cancelling also leaves the captain with no type-2 notification.
        assertEquals(0, notifs(captain, 2));
    }
}

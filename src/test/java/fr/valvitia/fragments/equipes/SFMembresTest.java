/*
 * Robolectric tests of a member leaving and of the captain removing a member or handing over the
 * captaincy. seed(true) runs before each test and gives a team whose players tab lists the captain
 * and the player. paulsProfile opens the player's profile from the captain's players tab. Failures
 * are forced with StubServer.answerNext; the last test holds the StubServer class lock so no
 * answer comes while the captain leaves the page.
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
import fr.valvitia.stubserver.StubServer;

/** A member leaves; the captain removes a member or hands him the captaincy. */
@RunWith(RobolectricTestRunner.class)
public class SFMembresTest {

    @Before
    public void setUp() throws Exception {
        seed(true);
    }

    /** The captain's team page, then the profile of Paul, the second row of the players tab. */
    private static SFMainActivity paulsProfile() {
        SFMainActivity carole = signIn(CAPTAIN);
        ListView players = teamsTab(carole);
        clickRow(players, 2);
        assertTrue(TestSupport.top(carole) instanceof SFUserFragment);
        return carole;
    }

    @Test
    public void memberLeavesTheTeam() throws Exception {
        SFMainActivity paul = signIn(PLAYER);
        teamsTab(paul);
        // For a member, the header button leaves the team after confirmation.
        tap(header(paul, R.id.buttonTextView));
        ok(R.string.Etes_vous_certain_de_vouloir_quitter_cette_equipe);
        TestSupport.waitFor(() -> TestSupport.top(paul) instanceof SFProfilFragment);
        assertEquals(0, me(paul).getTeamId());
        assertEquals(-1, user(player).getInt("team_state"));
        // Leaving sets team_state to -1 and sends the captain a type-8 notification.
        assertEquals(1, notifs(captain, 8));
    }

    @Test
    public void leavingRefusedByTheServerKeepsTheTeam() throws Exception {
        SFMainActivity paul = signIn(PLAYER);
        teamsTab(paul);
        tap(header(paul, R.id.buttonTextView));
        // Set before confirming, so only quitTeam fails and the error dialog follows the
        // confirmation.
        StubServer.answerNext("quitTeam", 500, "");
        ok(R.string.Etes_vous_certain_de_vouloir_quitter_cette_equipe);
        ok(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement);
        assertTrue(TestSupport.top(paul) instanceof SFEquipeFragment);
        assertTrue(me(paul).getTeamId() != 0);
    }

    @Test
    public void captainRemovesAPlayer() throws Exception {
        SFMainActivity carole = paulsProfile();
        tap(carole, R.id.retirerEquipeLayout);
        ok(R.string.Le_joueur_vient_d_etre_retire_de_votre_equipe);
        assertEquals(-1, user(player).getInt("team_state"));
        // Removal sets team_state to -1 and sends the player a type-3 notification, as a refused
        // request does.
        assertEquals(1, notifs(player, 3));
    }

    @Test
    public void captainHandsTheCaptaincyOver() throws Exception {
        SFMainActivity carole = paulsProfile();
        tap(carole, R.id.designerCapitaineLayout);
        ok(R.string.Vous_n_etes_desormais_plus_le_capitaine_de_l_equipe);
        // The local user's captain flag changes only after the answer, hence the wait.
        TestSupport.waitFor(() -> !me(carole).isCaptain());
        assertEquals(1, user(player).getInt("captain"));
        teamsTab(carole);
        // The former captain now gets the member's leave button.
        assertEquals(message(R.string.QUITTER_L_EQUIPE), text(header(carole, R.id.buttonTextView)));
    }

    @Test
    public void aFailedCaptaincyChangeSaysSo() throws Exception {
        SFMainActivity carole = paulsProfile();
        StubServer.answerNext("changeCaptain", 500, "{\"errors\":[]}");
        tap(carole, R.id.designerCapitaineLayout);
        ok(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement);
        // After the failure the server still records the player as not captain.
        assertEquals(0, user(player).getInt("captain"));
    }

    @Test
    public void leavingThePlayerPageBeforeTheAnswerIsSafe() throws Exception {
        SFMainActivity carole = paulsProfile();
        synchronized (StubServer.class) { // the stand-in server answers no call meanwhile
            tap(carole, R.id.retirerEquipeLayout);
            carole.onBackPressed();
            // Time moves on while the lock holds back the answer, with the user already off the
            // player page.
            TestSupport.advance(1000);
        }
        // Once the lock is released the answer arrives; the overlay must still end hidden, the
        // team page stays on top and the removal takes effect.
        TestSupport.waitFor(() -> carole.mainLoadingLayout.getVisibility() == View.GONE);
        assertTrue(TestSupport.top(carole) instanceof SFEquipeFragment);
        assertEquals(-1, user(player).getInt("team_state"));
    }
}

/*
 * Tests the event page under the French locale, both for its author and for a visitor. Events and
 * teams are seeded through the web service as a given user, and a user then signs in and opens the
 * event from their list or from the events around Lyon. The tests then check the page's texts, and
 * the joining, sharing, reporting, editing and deleting that start from it, on screen and in
 * intents.
 */
package fr.valvitia.fragments.evenements;

import static fr.valvitia.fragments.evenements.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.equipes.SFEquipeFragment;
import fr.valvitia.fragments.profil.SFUserFragment;
import fr.valvitia.fragments.signalement.SFSignalementFragment;
import fr.valvitia.webservices.SFWebServices;

/** J47 to J57: the event page and what a visitor or the author does from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class SFFicheEvenementFragmentTest {

    @Before
    public void setUp() {
        users();
    }

    /** jean opens paul's event from the events around him. */
    private SFMainActivity openPaulsEvent() {
        // Works only while Paul's event is the event openAround reaches near the Lyon position.
        SFMainActivity main = signInInLyon("jean@test.fr");
        openAround(main);
        return main;
    }

    /**
     * Makes the given user join the event through the web service, as that user.
     */
    private void join(long id, String email) throws Exception {
        as(email, () -> SFWebServices.particpateEvent(app(), id));
    }

    @Test
    public void pageShowsTheEventAndTheAuthorOpensItsDiscussion() throws Exception {
        // Paul joins Jean's match, so Jean sees 1/10. The last argument of match, 0, shows as
        // PLAISIR.
        join(match("jean@test.fr", "Lyon", 10, 0), "paul@test.fr");
        SFMainActivity main = TestSupport.signIn("jean@test.fr", PW);
        openEvent(main, false, 0);

        assertEquals("MATCH", text(main, R.id.typeTextView));
        assertEquals("jeudi 14 juin", text(main, R.id.jourTextView));
        assertEquals("à 18H30 - Lyon", text(main, R.id.heureTextView));
        assertEquals("Foot à 5", text(main, R.id.contentTextView));
        assertEquals("10", text(main, R.id.nbParticipantsValueTextView));
        assertEquals("PLAISIR", text(main, R.id.typeCompetTextView));
        assertEquals("JOUEURS : 1/10", text(main, R.id.visibilityTextView));
        // The author sees the edit icon and not the join button.
        assertEquals(View.VISIBLE, view(main, R.id.modifImageView).getVisibility());
        assertEquals(View.GONE, view(main, R.id.participerLayout).getVisibility());

        tap(main, R.id.voirDiscussionLayout);
        assertTrue(TestSupport.top(main) instanceof SFDiscussionFragment);
    }

    @Test
    public void directionsOpenAMapsViewToThePlace() throws Exception {
        match("paul@test.fr", "Lyon", 10, 0);
        SFMainActivity main = openPaulsEvent();
        tap(main, R.id.lieuLayout);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The directions URL goes from the user's position (45.764, 4.8357) to the event's place
        // (45.75, 4.85).
        assertEquals("http://maps.google.com/maps?f=d&saddr=45.764,4.8357&daddr=45.75,4.85&", intent.getDataString());
    }

    @Test
    public void playerJoinsAMatch() throws Exception {
        match("paul@test.fr", "Vénissieux", 10, 0);
        SFMainActivity main = openPaulsEvent();
        // A match hides the team join button; only a tournoi offers it.
        assertEquals(View.GONE, view(main, R.id.participerEquipeLayout).getVisibility());
        tap(main, R.id.participerLayout);
        assertEquals(main.getString(R.string.Etes_vous_certain_de_vouloir_participer_a_cet_evenement), shadowOf(dialog()).getMessage());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        sent(main);
        events(main);
        tap(main, R.id.jeParticipeLayout);
        assertEquals(List.of("Vénissieux"), cities(events(main)));
    }

    @Test
    public void joiningAnEventFilledMeanwhileShowsItIsFull() throws Exception {
        // Room for only one player. Marc takes that place after Jean's page has loaded, so the
        // page still offers to join, and the server then refuses with the "complet" banner.
        long id = match("paul@test.fr", "Lyon", 1, 0);
        SFMainActivity main = openPaulsEvent();
        join(id, "marc@test.fr");
        tap(main, R.id.participerLayout);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        sent(main);
        assertEquals("Cet événement est complet", text(main, R.id.errorTextView));
        assertEquals(View.VISIBLE, view(main, R.id.errorLinearLayout).getVisibility());
    }

    @Test
    public void captainJoinsATournoiWithHisTeam() throws Exception {
        // Jean must lead a team to join Paul's tournoi with it.
        team("jean@test.fr", "Les Lions");
        tournoi("paul@test.fr", "Bron", 4);
        SFMainActivity main = openPaulsEvent();
        tap(main, R.id.participerEquipeLayout);
        assertEquals(main.getString(R.string.Etes_vous_certain_de_vouloir_participer_a_cet_evenement_avec_votre_equipe),
                shadowOf(dialog()).getMessage());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        sent(main);
        events(main);
        tap(main, R.id.jeParticipeLayout);
        assertEquals(List.of("Bron"), cities(events(main)));
    }

    @Test
    public void participantsListOpensAnotherPlayersProfile() throws Exception {
        join(match("paul@test.fr", "Lyon", 10, 0), "marc@test.fr");
        SFMainActivity main = openPaulsEvent();
        tap(main, R.id.participantsLayout);
        ListView list = view(main, R.id.participantsListView);
        // The adapter builds row 0, Marc, the only participant, and clicking that row opens his
        // profile.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Marc Petit", ((TextView) row.findViewById(R.id.messageTextView)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertTrue(TestSupport.top(main) instanceof SFUserFragment);
    }

    @Test
    public void participatingTeamsOpenTheTeamPage() throws Exception {
        long id = tournoi("paul@test.fr", "Lyon", 4);
        team("marc@test.fr", "Les Aigles");
        as("marc@test.fr", () -> SFWebServices.particpateEventTournoi(app(), id));
        SFMainActivity main = openPaulsEvent();
        tap(main, R.id.participantsEquipesLayout);
        // The teams are child views added to this layout, one per team; Les Aigles is the only one
        // here.
        LinearLayout teams = view(main, R.id.equipesLayout);
        assertEquals(1, teams.getChildCount());
        assertEquals("Les Aigles", ((TextView) teams.getChildAt(0).findViewById(R.id.equipeTextView)).getText().toString());
        teams.getChildAt(0).performClick();
        idle();
        assertTrue(TestSupport.top(main) instanceof SFEquipeFragment);
    }

    @Test
    public void inviteAFriendSharesTheDayTimeAndCity() throws Exception {
        match("paul@test.fr", "Lyon", 10, 0);
        SFMainActivity main = openPaulsEvent();
        tap(main, R.id.inviterAmiLayout);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and its text holds the page's day,
        // time and city.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Viens me rejoindre sur l'application : jeudi 14 juin à 18H30 - Lyon", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportTheEvent() throws Exception {
        match("paul@test.fr", "Lyon", 10, 0);
        SFMainActivity main = openPaulsEvent();
        tap(main, R.id.signalerLayout);
        assertTrue(TestSupport.top(main) instanceof SFSignalementFragment);
        assertEquals("Signaler l'événement", text(main, R.id.titreTextView));
        TestSupport.type(main, R.id.descriptionEditText, "Annonce trompeuse");
        // Reporting with a description sends it and shows a thank-you dialog.
        tap(main, R.id.validerTextView);
        sent(main);
        assertEquals("Merci pour votre signalement", shadowOf(dialog()).getMessage());
    }

    @Test
    public void authorEditsHisEvent() throws Exception {
        match("jean@test.fr", "Lyon", 10, 0);
        SFMainActivity main = TestSupport.signIn("jean@test.fr", PW);
        openEvent(main, false, 0);
        tap(main, R.id.modifImageView);
        // Item 0 of the edit menu edits the event; item 1 deletes it.
        choose(0);
        assertTrue(TestSupport.top(main) instanceof SFEditEvenementFragment);
        assertEquals("Lyon", text(main, R.id.cityEditText));
        assertEquals("Plaisir", text(main, R.id.typeRencontreTextView));
        tap(main, R.id.typeRencontreTextView);
        // The meeting-type dialog opens with the current value checked: item 0, Plaisir. Choosing
        // item 1 switches it to Compétition.
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
        choose(1);

        pickTime(main, R.id.heureTextView, 20, 15);
        TestSupport.type(main, R.id.cityEditText, "Villeurbanne");
        tap(main, R.id.validerTextView);
        sent(main);
        assertEquals(main.getString(R.string.Votre_evenement_a_ete_modifie_avec_succes), shadowOf(dialog()).getMessage());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        // After the success dialog, row 1 of the events list opens the event again and shows the
        // new time and city.
        tapRow(events(main), 1);
        assertEquals("à 20H15 - Villeurbanne", text(main, R.id.heureTextView));
        assertEquals("COMPÉTITION", text(main, R.id.typeCompetTextView));
    }

    @Test
    public void authorDeletesHisEvent() throws Exception {
        match("jean@test.fr", "Lyon", 10, 0);
        SFMainActivity main = TestSupport.signIn("jean@test.fr", PW);
        openEvent(main, false, 0);
        tap(main, R.id.modifImageView);
        choose(1);
        assertEquals(main.getString(R.string.Etes_vous_certain_de_vouloir_supprimer_votre_evenement), shadowOf(dialog()).getMessage());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        sent(main);
        // Once the event is deleted, Jean's list is empty and shows its empty text.
        assertEquals(List.of(), cities(events(main)));
        assertEquals(View.VISIBLE, view(main, R.id.emptyTextView).getVisibility());
    }
}

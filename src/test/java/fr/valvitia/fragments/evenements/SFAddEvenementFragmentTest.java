/*
 * Drives the event creation form end to end under the French locale, so the asserted texts such as
 * "jeudi 14 juin" and "COMPÉTITION" come from French resources and date formatting. Each test
 * signs in and opens the form from the last row of the events list. It fills the form through
 * pickers, list dialogs and typed fields, then either sends it and checks the new event's page or
 * checks the error banner. openForm, fillCommon and sendAndOpen are meant to run in that order.
 * fillCommon leaves the player or team counts to each test because which of those fields the form
 * needs depends on the chosen event type.
 */
package fr.valvitia.fragments.evenements;

import static fr.valvitia.fragments.evenements.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;

/** J45 and J46: a new match or tournoi through the form, the pickers and the map; the form's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class SFAddEvenementFragmentTest {

    @Before
    public void setUp() {
        // Runs before each test; tests where the user must lead a team add it themselves with
        // team(...) before signing in.
        users();
    }

    /**
     * Opens the events tab and clicks its last row, which leads to the creation form. It returns
     * the same activity so a sign-in call can be wrapped, as in openForm(signInInLyon(...)).
     */
    private SFMainActivity openForm(SFMainActivity main) {
        TestSupport.click(main, R.id.evenementsLayout);
        ListView list = events(main);
        // The adapter builds the row on demand, so this works whether or not the list has laid out
        // its children.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        idle();
        assertTrue(TestSupport.top(main) instanceof SFAddEvenementFragment);
        // The form hides the tab bar while it is on top.
        assertEquals(View.GONE, main.tabbarLayout.getVisibility());
        return main;
    }

    /**
     * Fills the fields every event type shares, in the order the form checks them. pickDate takes
     * a zero-based month as DatePicker does: (2040, 5, 14) shows as 14/06/2040. meetingIndex is
     * the item picked in the meeting-type dialog: 1 leads to "COMPÉTITION" and 0 to "PLAISIR" on
     * the event page.
     */
    private void fillCommon(SFMainActivity main, int meetingIndex) {
        pickDate(main, R.id.dateTextView, 2040, 5, 14);
        pickTime(main, R.id.heureTextView, 18, 30);
        TestSupport.type(main, R.id.cityEditText, "Lyon");
        pickPlace(main);
        // Tapping the field opens the meeting-type list dialog; choose then picks one of its
        // items.
        tap(main, R.id.typeRencontreTextView);
        choose(meetingIndex);
        TestSupport.type(main, R.id.descriptionEditText, "Venez nombreux");
    }

    /** Sends the form, accepts the success dialog and opens the new event from "J'organise". */
    private void sendAndOpen(SFMainActivity main) {
        // Taps validate, waits for the send to finish, checks the success message and accepts it,
        // which brings back the events list. It then opens row 1 of that list.
        tap(main, R.id.validerTextView);
        sent(main);
        assertEquals(main.getString(R.string.Votre_evenement_a_ete_cree_avec_succes), shadowOf(dialog()).getMessage());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        tapRow(events(main), 1);
    }

    @Test
    public void matchIsCreatedWithThePickersAndThePlaceOnTheMapAtTheUsersPosition() {
        SFMainActivity main = openForm(signInInLyon("jean@test.fr"));
        // A new form starts with Match as its type, so this test never opens the type dialog.
        assertEquals("Match", text(main, R.id.typeEvenementTextView));

        fillCommon(main, 1);
        assertEquals("14/06/2040", text(main, R.id.dateTextView));
        assertEquals("18:30", text(main, R.id.heureTextView));
        // The map was not moved, so the place stays at the user's position from signInInLyon:
        // 45.764 and 4.8357.
        assertEquals("Coordonnées du terrain : 45.764 4.8357", text(main, R.id.lieuTextView));
        TestSupport.type(main, R.id.nbParticpantsEditText, "10");
        sendAndOpen(main);

        assertEquals("MATCH", text(main, R.id.typeTextView));
        assertEquals("jeudi 14 juin", text(main, R.id.jourTextView));
        assertEquals("à 18H30 - Lyon", text(main, R.id.heureTextView));
        assertEquals("COMPÉTITION", text(main, R.id.typeCompetTextView));
        // The 10 typed as the player count shows as the limit, and no player has joined yet: 0/10.
        assertEquals("JOUEURS : 0/10", text(main, R.id.visibilityTextView));
    }

    @Test
    public void captainCreatesATournoi() throws Exception {
        team("jean@test.fr", "Les Lions");
        SFMainActivity main = openForm(TestSupport.signIn("jean@test.fr", PW));
        tap(main, R.id.typeEvenementTextView);
        // Item 1 of the type dialog is Tournoi, which hides the player count field; a tournoi asks
        // for team counts instead.
        choose(1);
        assertEquals(View.GONE, view(main, R.id.nbParticpantsEditText).getVisibility());
        fillCommon(main, 0);
        TestSupport.type(main, R.id.nbEquipesMaxEditText, "4");
        TestSupport.type(main, R.id.nbJoueursEquipeMinEditText, "5");
        sendAndOpen(main);

        assertEquals("TOURNOI", text(main, R.id.typeTextView));
        assertEquals("PLAISIR", text(main, R.id.typeCompetTextView));
        // The team maximum of 4 becomes the limit shown on the page, and the team minimum of 5
        // appears in its own field.
        assertEquals("ÉQUIPES : 0/4", text(main, R.id.visibilityTextView));
        assertEquals("5", text(main, R.id.nbParticipantsEquipesMaxValueTextView));
    }

    /**
     * Taps validate with the form still incomplete. The form stays open with the banner showing
     * the given message, so the caller can fill the next field and call expect again.
     */
    private void expect(SFMainActivity main, int message) {
        tap(main, R.id.validerTextView);
        assertEquals(main.getString(message), text(main, R.id.errorTextView));
        assertEquals(View.VISIBLE, view(main, R.id.errorLinearLayout).getVisibility());
    }

    /**
     * Walks through the checks one field at a time. A tournoi is checked for type, date, time,
     * city, place, team maximum, team minimum, meeting type and then description. Switching to
     * Match (item 0) with the description still empty reports the player count, which shows that a
     * match checks the player count before the description.
     */
    @Test
    public void eachMissingFieldIsReportedInTheFormsOrder() throws Exception {
        team("jean@test.fr", "Les Lions");
        SFMainActivity main = openForm(TestSupport.signIn("jean@test.fr", PW));
        expect(main, R.string.Merci_de_selectionner_le_type_d_evenement);
        tap(main, R.id.typeEvenementTextView);
        choose(1);
        expect(main, R.string.Merci_de_renseigner_la_date_de_l_evenement);
        pickDate(main, R.id.dateTextView, 2040, 5, 14);
        expect(main, R.string.Merci_de_renseigner_lheure_de_l_evenement);
        pickTime(main, R.id.heureTextView, 18, 30);
        expect(main, R.string.Merci_de_renseigner_la_ville_de_l_evenement);
        TestSupport.type(main, R.id.cityEditText, "Lyon");
        expect(main, R.string.Merci_de_renseigner_le_lieu_du_terrain);
        pickPlace(main);
        expect(main, R.string.Merci_de_renseigner_le_nombre_d_equipes_max);
        TestSupport.type(main, R.id.nbEquipesMaxEditText, "4");
        expect(main, R.string.Merci_de_renseigner_le_nombre_de_joueurs_minimum_par_equipes);
        TestSupport.type(main, R.id.nbJoueursEquipeMinEditText, "5");
        expect(main, R.string.Merci_de_renseigner_le_type_de_rencontre);
        tap(main, R.id.typeRencontreTextView);
        choose(0);
        expect(main, R.string.Merci_de_renseigner_la_description_de_l_evenement);
        tap(main, R.id.typeEvenementTextView);
        choose(0);
        expect(main, R.string.Merci_de_renseigner_le_nombre_de_participants);
    }

    @Test
    public void cancellingATypeDialogKeepsTheConfirmedType() throws Exception {
        team("jean@test.fr", "Les Lions");
        SFMainActivity main = openForm(TestSupport.signIn("jean@test.fr", PW));
        tap(main, R.id.typeEvenementTextView);
        choose(1);
        fillCommon(main, 0);
        TestSupport.type(main, R.id.nbEquipesMaxEditText, "4");
        TestSupport.type(main, R.id.nbJoueursEquipeMinEditText, "5");
        // Each dialog gets an item clicked and is then cancelled instead of confirmed. The texts
        // must still show the values confirmed earlier, Tournoi and Plaisir, and those are the
        // values that get sent.
        tap(main, R.id.typeEvenementTextView);
        shadowOf(dialog()).clickOnItem(0);
        dialog().cancel();
        tap(main, R.id.typeRencontreTextView);
        shadowOf(dialog()).clickOnItem(1);
        dialog().cancel();
        idle();
        assertEquals("Tournoi", text(main, R.id.typeEvenementTextView));
        assertEquals("Plaisir", text(main, R.id.typeRencontreTextView));
        sendAndOpen(main);

        assertEquals("TOURNOI", text(main, R.id.typeTextView));
        assertEquals("PLAISIR", text(main, R.id.typeCompetTextView));
    }

    /**
     * Validates the place screen before its map is ready. The place screen must stay on top; once
     * the looper drains, the map becomes ready and validating returns the user's position.
     */
    @Test
    public void validateBeforeTheMapIsReadyWaitsForIt() {
        SFMainActivity main = openForm(signInInLyon("jean@test.fr"));
        // the map screen is shown, its map not ready yet
        view(main, R.id.lieuTextView).performClick();
        // Running one task at a time stops as soon as the fragment has a view, which leaves later
        // queued work, such as the map becoming ready, still pending.
        while (TestSupport.top(main).getView() == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // performClick without draining the looper keeps the map unready while validate is
        // handled.
        view(main, R.id.validerTextView).performClick();
        assertTrue(TestSupport.top(main) instanceof SFChoixLieuFragment);
        idle();
        tap(main, R.id.validerTextView);
        assertEquals("Coordonnées du terrain : 45.764 4.8357", text(main, R.id.lieuTextView));
    }

    /**
     * Passes if recreating the activity with the date picker open and running the queued work
     * throws nothing.
     */
    @Test
    public void recreatingTheActivityWithTheDatePickerOpenDoesNotCrash() {
        SFMainActivity main = openForm(TestSupport.signIn("jean@test.fr", PW));
        tap(main, R.id.dateTextView);
        // the system recreates the picker along with the form
        main.recreate();
        idle();
    }
}

/*
 * Tests the challenge (défi) flow between two teams against the stub server. setUp builds Alice's
 * Les Aigles with Bob and Carl's Les Loups with Dan. One test fills the challenge form through the
 * UI and then reads Carl's notifications and the event from the server to check what was created.
 * Another creates a challenge through the web service and has Carl accept it from his wall. A
 * third checks that recreation with the date picker open does not crash. main is set by each test
 * when it signs in, and the other fields are set in setUp.
 */
package fr.valvitia.fragments.evenements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.equipes.SFEquipeFragment;
import fr.valvitia.models.SFNotif;
import fr.valvitia.webservices.SFWebServices;

@RunWith(RobolectricTestRunner.class)
public class SFDefiFragmentTest {

    /**
     * Contexts passed to SFWebServices to act as Alice or Carl, and the two team ids used to check
     * which teams the event holds.
     */
    private Context alice, carl;
    private long aigles, loups;
    private SFMainActivity main;

    @Before
    public void setUp() {
        TestSupport.startServer();
        alice = TestSupport.as("alice@test.fr", "Alice");
        carl = TestSupport.as("carl@test.fr", "Carl");
        aigles = TestSupport.team(alice, "Les Aigles", TestSupport.as("bob@test.fr", "Bob"));
        loups = TestSupport.team(carl, "Les Loups", TestSupport.as("dan@test.fr", "Dan"));
    }

    /** Alice signs in, opens the other team's page from the team search and taps "Lancer un défi". */
    private void challengeTheOtherTeam() {
        // Alice opens the team search. Row 1 of the results is then taken as the other team's row;
        // getChildAt needs the list laid out, which the wait on its adapter allows for.
        main = TestSupport.signIn("alice@test.fr", "motdepasse");
        TestSupport.click(main, R.id.rechercherLayout);
        ListView teams = main.findViewById(R.id.equipesListView);
        TestSupport.waitFor(() -> teams.getAdapter() != null);
        teams.performItemClick(teams.getChildAt(1), 1, 0);
        // The team page loads asynchronously, so the test waits until the page is on top, its
        // button exists and reads LANCER_UN_DEFI before clicking it.
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFEquipeFragment
                && TestSupport.top(main).getView().findViewById(R.id.buttonTextView) != null
                && main.getString(R.string.LANCER_UN_DEFI).equals(TestSupport.topText(main, R.id.buttonTextView)));
        TestSupport.click(main, R.id.buttonTextView);
    }

    @Test
    public void captainChallengesAnotherTeamFromItsPage() {
        challengeTheOtherTeam();
        SFDefiFragment defi = (SFDefiFragment) TestSupport.top(main);

        // Tomorrow keeps the date in the future. The picker takes a zero-based month, hence
        // getMonthValue() - 1.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        TestSupport.click(main, R.id.dateTextView);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1,
                tomorrow.getDayOfMonth());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        TestSupport.click(main, R.id.heureTextView);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        TestSupport.fill(main, R.id.cityEditText, "Lyon");

        TestSupport.click(main, R.id.lieuTextView);
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFChoixLieuFragment);
        View map = TestSupport.top(main).getChildFragmentManager().findFragmentById(R.id.mapFragment).getView();
        // A down event at (100, 100), then a move and an up event at (140, 140), drag the map view
        // before the place is validated.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            float shift = action == MotionEvent.ACTION_DOWN ? 0 : 40;
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100 + shift, 100 + shift, 0));
        }
        TestSupport.click(main, R.id.validerTextView);
        // Validating the place returns to the same SFDefiFragment instance, so the fields filled
        // before stay filled.
        assertTrue(TestSupport.top(main) == defi);
        assertTrue(TestSupport.topText(main, R.id.lieuTextView).startsWith(main.getString(R.string.Coordonnees_du_terrain_)));

        TestSupport.click(main, R.id.typeRencontreTextView);
        // Item 1 of the meeting-type dialog, confirmed with the positive button, is stored on the
        // server as "meeting":2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        TestSupport.fill(main, R.id.descriptionEditText, "Revanche");
        TestSupport.click(main, R.id.validerTextView);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && main.getString(R.string.Votre_evenement_a_ete_cree_avec_succes).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestSupport.top(main) instanceof SFEvenementsFragment);

        // Carl, captain of the challenged team, has a type 7 notification as his newest, and its
        // event_id leads to the new event.
        assertEquals("7", TestSupport.json(SFWebServices.getNotifs(carl, 1), "data", 0, "type"));
        long id = TestSupport.id(SFWebServices.getNotifs(carl, 1), "data", 0, "event_id");
        String event = TestSupport.json(SFWebServices.getEvent(carl, id), "event");
        // The event is checked by its JSON text: type 3, state 4, meeting 2, and start_at built
        // from LocalDate's yyyy-MM-dd text plus 18:30:00. Its latitude must equal the location
        // kept by the form.
        assertTrue(event, event.contains("\"type\":3") && event.contains("\"state\":4") && event.contains("\"meeting\":2")
                && event.contains("\"start_at\":\"" + tomorrow + " 18:30:00\"") && event.contains("\"lat\":" + defi.location.latitude));
        // The challenger's team comes first and the challenged team second: aigles, then loups.
        assertEquals(aigles + "," + loups, TestSupport.json(SFWebServices.getEvent(carl, id), "event", "teams", 0, "id") + ","
                + TestSupport.json(SFWebServices.getEvent(carl, id), "event", "teams", 1, "id"));
    }

    @Test
    public void challengedCaptainAcceptsFromTheWallThenViewsTheEvent() {
        // Alice challenges Les Loups through the web service, two days ahead at 18:00, skipping
        // the form.
        long id = TestSupport.id(SFWebServices.addEventDefi(alice, TestSupport.day(2, 18), "Lyon", 45.76, 4.86, 0, "Revanche", loups),
                "event", "id");
        main = TestSupport.signIn("carl@test.fr", "motdepasse");
        TestSupport.click(main, R.id.btnNotifImageView);
        // On Carl's wall, the type 7 row shows a second message and the answer buttons; button1
        // accepts the challenge.
        View row = TestSupport.wallRow(main, 7);
        assertTrue(row.findViewById(R.id.message2TextView).isShown() && row.findViewById(R.id.buttonsLayout).isShown());
        row.findViewById(R.id.button1TextView).performClick();
        ListView wall = TestSupport.top(main).getView().findViewById(R.id.notificationsListView);
        // Waits until the wall shows again and its first item has reached state 1, after which the
        // row no longer shows the buttons.
        TestSupport.waitFor(() -> wall.isShown() && ((SFNotif) wall.getItemAtPosition(0)).getState() == 1);
        assertFalse(TestSupport.wallRow(main, 7).findViewById(R.id.buttonsLayout).isShown());
        // Accepting sets the event to state 0 on the server and gives Alice a type 10 notification
        // as her newest.
        assertEquals("0", TestSupport.json(SFWebServices.getEvent(carl, id), "event", "state"));
        assertEquals("10", TestSupport.json(SFWebServices.getNotifs(alice, 1), "data", 0, "type"));

        TestSupport.wallRow(main, 7).findViewById(R.id.evenementLayout).performClick();
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFFicheEvenementFragment);
        assertEquals(main.getString(R.string.DEFI), TestSupport.topText(main, R.id.typeTextView));
        // The event page shows DEFI as its type and hides the waiting text once the challenge is
        // accepted.
        assertFalse(TestSupport.top(main).getView().findViewById(R.id.attenteTextView).isShown());
    }

    /**
     * Passes if recreating the activity with the challenge form's date picker open and draining
     * the looper throws nothing.
     */
    @Test
    public void recreatingTheActivityWithTheDatePickerOpenDoesNotCrash() {
        challengeTheOtherTeam();
        TestSupport.click(main, R.id.dateTextView);
        // the system recreates the picker along with the form
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Robolectric tests of the player search and the screens it leads to. setUp places Paul and Pierre
 * near Jean's Paris location and Marie in Lyon, has Marie rate Paul, then signs Jean in and opens
 * the search. Helpers read views from the fragment on top and wait until the list shows exactly
 * the given first names in order. The tests cover filtering by name and radius, Paul's page and
 * its back button, and reporting his profile with and without a description. Three tests hold the
 * StubServer lock to cover timing: a search replaced by a newer one, a page delivered to the main
 * thread, and leaving the report before its answer.
 */
package fr.valvitia.fragments.profil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.signalement.SFSignalementFragment;
import fr.valvitia.models.SFPlayer;
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.webservices.SFWebServices;

@RunWith(RobolectricTestRunner.class)
public class SFRechercheJoueursFragmentTest {

    private SFMainActivity main;

    /** Around Jean in Paris: Paul 0.5 km away (rated 4 and 2 by Marie), Pierre 8 km away; Marie in Lyon. */
    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.register("jean@test.fr", "motdepasse", "Dupont", "Jean");
        Context paul = TestSupport.as("paul@test.fr", "Paul");
        SFWebServices.editLatitudeLongitude(paul, 48.86, 2.35);
        // The last two arguments show on Paul's page as Poste_DC and the level 4.
        SFWebServices.editProfil(paul, "Martin", "Paul", "1990-05-14", 0, "Paris", "75001", 2, 4);
        // Pierre only gets a position, so his row needs no profile.
        SFWebServices.editLatitudeLongitude(TestSupport.as("pierre@test.fr", "Pierre"), 48.90, 2.45);
        Context marie = TestSupport.as("marie@test.fr", "Marie");
        // Marie is in Lyon, far from Paris, so she never appears in Jean's results.
        SFWebServices.editLatitudeLongitude(marie, 45.76, 4.83);
        long event = TestSupport.id(SFWebServices.addEventMatchDate(marie, "2030-06-01 18:00:00", "Lyon", 45.76, 4.83, 10, 0, ""), "event", "id");
        SFWebServices.addNote(marie, event, TestSupport.userId(paul), 4, 2);

        // Location permissions let the search use the position given by TestSupport.locate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        main = TestSupport.signIn("jean@test.fr", "motdepasse");
        // Jean's position is set after sign-in and before the search screen opens.
        TestSupport.locate(48.8566, 2.3522);
        TestSupport.click(main, R.id.loupeImageView);
    }

    /** The view of the screen on top (hidden screens and list rows reuse some ids). */
    private View view(int id) {
        return TestSupport.top(main).requireView().findViewById(id);
    }

    private String text(int id) {
        return TestSupport.topText(main, id);
    }

    private ListView list() {
        return (ListView) view(R.id.joueursListView);
    }

    private void waitForPlayers(String... firstnames) {
        TestSupport.waitFor(() -> {
            List<String> shown = new ArrayList<>();
            // Rows are read only while the list is visible, and visibility is checked again at the
            // end, so a hidden list never matches. Calling with no names waits for a visible empty
            // list.
            for (int i = 0; list().getVisibility() == View.VISIBLE && i < list().getAdapter().getCount(); i++) {
                shown.add(((SFPlayer) list().getAdapter().getItem(i)).getFirstname());
            }
            return list().getVisibility() == View.VISIBLE && shown.equals(List.of(firstnames));
        });
    }

    private void openPaul() {
        waitForPlayers("Paul", "Pierre");
        // Row 0 is Paul, the nearer of the two players.
        list().performItemClick(null, 0, 0);
        TestSupport.advance(0);
    }

    @Test
    public void searchListsPlayersInRangeThenByNameAndRadius() {
        waitForPlayers("Paul", "Pierre");
        EditText search = (EditText) view(R.id.searchEditText);
        search.setText("pier");
        // "pier" keeps only Pierre.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForPlayers("Pierre");
        SeekBar radius = (SeekBar) view(R.id.distanceSeekBar);
        radius.setProgress(1);
        // Setting the progress alone does not search; the stop-tracking callback is called by
        // hand, as a finger release would. With "pier" still in the box, Pierre at 8 km is outside
        // 1 km, so the list ends up empty.
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        assertEquals(main.getString(R.string.Distance_) + " 1 km", text(R.id.distanceTextView));
        waitForPlayers();
    }

    @Test
    public void playerPageShowsHisDetailsAndRatingsThenBack() {
        openPaul();
        assertTrue(TestSupport.top(main) instanceof SFUserFragment);
        assertEquals("Paul Martin", text(R.id.nomTextView));
        assertEquals(main.getString(R.string.Ville) + " : Paris", text(R.id.villeTextView));
        assertEquals("4", text(R.id.etoileTextView));
        assertEquals(main.getString(R.string.Poste_DC), text(R.id.posteTextView));
        assertEquals(4f, ((RatingBar) view(R.id.noteNiveauRatingBar)).getRating(), 0);
        assertEquals(2f, ((RatingBar) view(R.id.noteComportementRatingBar)).getRating(), 0);
        // Back removes the player page and shows the search again.
        TestSupport.click(main, R.id.backImageView);
        assertTrue(TestSupport.top(main) instanceof SFRechercheJoueursFragment);
    }

    @Test
    public void reportAProfileThanksThenOpensMyProfile() {
        openPaul();
        TestSupport.click(main, R.id.signalerLayout);
        assertEquals(main.getString(R.string.Signaler_le_profil), text(R.id.titreTextView));
        // The report screen hides the tab bar; it shows again once the thank-you dialog is
        // answered.
        assertEquals(View.GONE, main.tabbarLayout.getVisibility());
        TestSupport.type(main, R.id.descriptionEditText, "Propos insultants");
        TestSupport.click(main, R.id.validerTextView);
        // The thank-you dialog only appears once the report is answered, hence the wait.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.Merci_pour_votre_signalement),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming leads to Jean's own profile, not back to Paul's page.
        assertTrue(TestSupport.top(main) instanceof SFProfilFragment);
        assertEquals(View.VISIBLE, main.tabbarLayout.getVisibility());
    }

    @Test
    public void emptyReportAsksForADescription() {
        openPaul();
        TestSupport.click(main, R.id.signalerLayout);
        TestSupport.click(main, R.id.validerTextView);
        // An empty description is refused at once: the screen stays and no dialog opens.
        assertEquals(main.getString(R.string.Merci_de_decrire_votre_signalement), text(R.id.errorTextView));
        assertEquals(View.VISIBLE, view(R.id.errorLinearLayout).getVisibility());
        assertTrue(TestSupport.top(main) instanceof SFSignalementFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewSearchDropsTheAnswerOfTheEarlierOne() {
        waitForPlayers("Paul", "Pierre");
        SeekBar radius = (SeekBar) view(R.id.distanceSeekBar);
        // Both the name search and the radius search are sent while the lock is held, so both are
        // in flight before either answers.
        synchronized (StubServer.class) { // the stand-in server answers no call meanwhile
            EditText search = (EditText) view(R.id.searchEditText);
            search.setText("pier");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            radius.setProgress(1);
            shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        }
        long end = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end); // both answers come back
        // The expected empty list is the later radius search's result; the earlier "pier" search
        // alone would show Pierre.
        waitForPlayers();
    }

    @Test
    @Config(qualifiers = "h640dp") // a screen where the last row fits in the list
    public void theNextPageReachesTheListOnTheMainThread() throws Exception {
        // Ten more players near Jean make twelve results: a first page of 10 and a second page of
        // 2.
        for (int i = 0; i < 10; i++) {
            SFWebServices.editLatitudeLongitude(TestSupport.as("joueur" + i + "@test.fr", "Joueur" + i), 48.85, 2.34);
        }
        waitForPlayers("Paul", "Pierre");
        ((EditText) view(R.id.searchEditText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(() -> list().getVisibility() == View.VISIBLE && list().getAdapter().getCount() == 10);
        synchronized (StubServer.class) { // the stand-in server answers no call meanwhile
            list().setSelection(9);
            shadowOf(Looper.getMainLooper()).idle(); // the end of the list asks for page 2
        }
        Thread.sleep(1000); // page 2 has come back, but the main thread has not run since
        // Still 10: the answered page is not in the adapter until the main thread runs.
        assertEquals(10, list().getAdapter().getCount());
        TestSupport.waitFor(() -> list().getAdapter().getCount() == 12);
    }

    @Test
    public void leavingTheReportBeforeItsAnswerIsSafe() {
        openPaul();
        TestSupport.click(main, R.id.signalerLayout);
        TestSupport.type(main, R.id.descriptionEditText, "Propos insultants");
        synchronized (StubServer.class) { // the stand-in server answers no call meanwhile
            // The report is sent, and back leaves the report screen before its answer can arrive.
            TestSupport.click(main, R.id.validerTextView);
            main.onBackPressed();
            TestSupport.advance(1000);
        }
        // Once the answer is handled the loading overlay hides, Paul's page stays on top and no
        // thank-you dialog appears.
        TestSupport.waitFor(() -> main.mainLoadingLayout.getVisibility() == View.GONE);
        assertTrue(TestSupport.top(main) instanceof SFUserFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

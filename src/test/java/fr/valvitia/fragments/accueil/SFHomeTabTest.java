/*
 * Robolectric tests of the home tab's event list. Each test seeds events through the web services
 * as one user, signs in as another and feeds a simulated network fix. It then waits for the list
 * adapter before checking the results text, row count, paging, the distance bar, a row tap or the
 * rate-the-app dialog. setUp has to run first: it starts the server, grants both location
 * permissions and enables the network provider that the fix in open is simulated on.
 */
package fr.valvitia.fragments.accueil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.evenements.SFFicheEvenementFragment;
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.webservices.SFWebServices;

@RunWith(RobolectricTestRunner.class)
public class SFHomeTabTest {

    /**
     * Context of the user who creates every event; this is not the account that signs in.
     */
    private Context alice;
    /**
     * Activity returned by the sign-in inside open; each test reads it only after calling open.
     */
    private SFMainActivity main;

    @Before
    public void setUp() {
        TestSupport.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix in open is simulated on the network provider, so that provider is enabled before
        // any activity starts.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        alice = TestSupport.as("alice@test.fr", "Alice");
        // This is the account open signs in with, distinct from the creator of the events.
        TestSupport.register("jean@test.fr", "motdepasse", "Dupont", "Jean");
    }

    /** near events about 1 km from the user, and one 50 km away, all tomorrow; then signs in and gets a fix. */
    private ListView open(int near) {
        // Hours cycle through i % 10, so with 11 events i = 10 lands on noon again, like i = 0.
        for (int i = 0; i < near; i++) {
            SFWebServices.addEventMatchDate(alice, TestSupport.day(1, 12 + i % 10), "Lyon", 45.76, 4.86, 10, 0, "Près " + i);
        }
        // Latitude 46.2 is 0.45 degrees, about 50 km, north of the fix at 45.75. The near events
        // differ by 0.01 degrees, about 1 km.
        SFWebServices.addEventMatchDate(alice, TestSupport.day(1, 8), "Mâcon", 46.2, 4.85, 10, 0, "Loin");
        main = TestSupport.signIn("jean@test.fr", "motdepasse");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(45.75);
        fix.setLongitude(4.85);
        // The fix is simulated only after sign-in, on the signed-in activity's location manager,
        // so the home tab is already listening.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ListView list = main.findViewById(R.id.accueilListView);
        // The adapter is set once the location-driven load has answered; callers rely on the list
        // being filled on return.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void locationFixLoadsTheNearbyEvents() {
        ListView list = open(1);
        // One near event plus the far one makes 2 results, yet the list counts 3. One row precedes
        // the events, which is why a tap at position 1 opens the first event.
        assertEquals("2 " + main.getString(R.string.resultats_), TestSupport.text(main, R.id.resultatsTextView));
        assertEquals(3, list.getCount());
    }

    @Test
    public void releasingTheDistanceBarReloadsWithinTheNewRadius() {
        open(1);
        // Touching at a tenth of the bar's width shrinks the radius; the singular "1" text shows
        // the far event has dropped out.
        TestSupport.touch(main.findViewById(R.id.distanceSeekBar), 0.1f);
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.resultatsTextView).equals("1 " + main.getString(R.string.resultat_)));
        // The radius is read back from the stored preferences, which shows the release both saved
        // it and drove the label.
        String km = new SFAppPreferences(main).getVariable("distance");
        assertTrue(Integer.parseInt(km) < 50);
        assertEquals(main.getString(R.string.Distance_) + " " + km + " km", TestSupport.text(main, R.id.distanceTextView));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPage() {
        // Eleven near events plus the far one are 12, but the first load reports 10, so a page
        // holds 10 events.
        ListView list = open(11);
        assertEquals("10 " + main.getString(R.string.resultats_), TestSupport.text(main, R.id.resultatsTextView));
        // Selecting the last row stands in for scrolling to the end, which asks for the next page.
        list.setSelection(list.getCount() - 1);
        TestSupport.waitFor(() -> TestSupport.text(main, R.id.resultatsTextView).equals("12 " + main.getString(R.string.resultats_)));
        // The 12 events plus the one leading row make 13.
        assertEquals(13, list.getCount());
    }

    @Test
    public void tappingARowOpensTheEvent() {
        ListView list = open(1);
        // Position 1 is the first event; position 0 is the row ahead of the events.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTrue(TestSupport.top(main) instanceof SFFicheEvenementFragment);
        assertEquals("Près 0", TestSupport.topText(main, R.id.contentTextView));
    }

    @Test
    public void secondHomeAsksToRateTheApp() {
        // No events are needed; clicking the home entry after open makes the second visit to home
        // that brings up the dialog.
        open(0);
        TestSupport.click(main, R.id.accueilLayout);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=fr.valvitia", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNextPageThatFailsIsAskedAgainAtTheNextScroll() {
        ListView list = open(11);
        // Only the next getEventsAround call fails, so the first next-page request gets a 500 and
        // later calls get real data.
        StubServer.answerNext("getEventsAround", 500, "");
        // The selection is redone on every poll because the failed page has to be asked for again
        // by a new scroll; the wait ends when the count reaches 12.
        TestSupport.waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return TestSupport.text(main, R.id.resultatsTextView).equals("12 " + main.getString(R.string.resultats_));
        });
    }

    @Test
    public void anEventsEntryThatIsNotAnObjectIsSkipped() {
        // The first getEventsAround answer holds a single null entry, and open(0) is what triggers
        // that call.
        StubServer.answerNext("getEventsAround", 200, "{\"data\":{\"events\":[null]}}");
        open(0);
        // The null entry is skipped, not counted, so the text shows 0 with the singular string.
        assertEquals("0 " + main.getString(R.string.resultat_), TestSupport.text(main, R.id.resultatsTextView));
    }
}

/*
 * Tests the events tab under the French locale: one list holds the events the user organises, the
 * other the events the user has joined, and a row opens the event's page. The second test holds
 * the stub server so that both tab loads are in flight at once. The list must then show only the
 * tab that was picked last, whatever order the answers come in.
 */
package fr.valvitia.fragments.evenements;

import static fr.valvitia.fragments.evenements.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.webservices.SFWebServices;

/** J20, J43, J44: the events tab, its two lists and opening an event. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class SFEvenementsFragmentTest {

    @Test
    public void tabsListTheEventsIOrganiseAndThoseIJoinedThenOpenOne() throws Exception {
        // Jean organises the Lyon match and joins Paul's Nantes match. Paul's Brest match belongs
        // to neither of Jean's lists, so it must not appear in either.
        users();
        match("jean@test.fr", "Lyon", 10, 0);
        long id = match("paul@test.fr", "Nantes", 10, 0);
        match("paul@test.fr", "Brest", 10, 0);
        as("jean@test.fr", () -> SFWebServices.particpateEvent(app(), id));
        SFMainActivity main = TestSupport.signIn("jean@test.fr", PW);

        TestSupport.click(main, R.id.evenementsLayout);
        assertEquals(List.of("Lyon"), cities(events(main)));
        // The empty text stays hidden while the list has events.
        assertEquals(View.GONE, view(main, R.id.emptyTextView).getVisibility());
        tap(main, R.id.jeParticipeLayout);
        assertEquals(List.of("Nantes"), cities(events(main)));

        tapRow(events(main), 1);
        assertTrue(TestSupport.top(main) instanceof SFFicheEvenementFragment);
        assertEquals("à 18H30 - Nantes", text(main, R.id.heureTextView));
    }

    @Test
    public void switchingTabWhileTheListLoadsShowsOnlyThatTabsEvents() throws Exception {
        users();
        match("jean@test.fr", "Lyon", 10, 0);
        long id = match("paul@test.fr", "Nantes", 10, 0);
        as("jean@test.fr", () -> SFWebServices.particpateEvent(app(), id));
        SFMainActivity main = TestSupport.signIn("jean@test.fr", PW);

        // the server answers no call while the test holds it: both loads run at once
        synchronized (StubServer.class) {
            TestSupport.click(main, R.id.evenementsLayout);
            Thread.sleep(300);
            view(main, R.id.jeParticipeLayout).performClick();
            Thread.sleep(300);
        }
        // After the lock is released, 500 ms lets both answers arrive. The list must then show
        // Nantes only, so the answer for the first tab must not replace the list of the tab picked
        // later.
        Thread.sleep(500);
        assertEquals(List.of("Nantes"), cities(events(main)));
    }
}

/*
 * Robolectric tests of the notification wall. setUp starts the server, creates Jean and Bob, and
 * has Jean create one evening match event. Each test then drives SFMainActivity to the wall
 * (SFMurNotifsFragment) and checks what it shows. The tests cover how a push tap reaches the wall,
 * how polling lights the bell, how pages of ten rows are appended on scroll, how informational
 * rows and the type-10 event row render, and how a failed or malformed page answer is handled.
 * Most checks poll a condition through TestSupport.waitFor rather than asserting at once.
 */
package fr.valvitia.fragments.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFApplication;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.evenements.SFFicheEvenementFragment;
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.webservices.SFWebServices;

@RunWith(RobolectricTestRunner.class)
public class SFWallTest {

    /**
     * Contexts acting as each user. Jean is the one who signs in to the app, and Bob's actions
     * produce his notifications.
     */
    private Context jean, bob;
    /**
     * Id of Jean's match, read from the addEventMatchDate answer at event.id. Tests that notify
     * Jean act on this event.
     */
    private long event;

    @Before
    public void setUp() {
        TestSupport.startServer();
        jean = TestSupport.as("jean@test.fr", "Jean");
        bob = TestSupport.as("bob@test.fr", "Bob");
        // A 10-player match titled "Match du soir", so type10RowOpensTheEvent can expect that
        // title and a players line out of 10.
        event = TestSupport.id(SFWebServices.addEventMatchDate(jean, TestSupport.day(1, 18), "Lyon", 45.76, 4.86, 10, 0, "Match du soir"),
                "event", "id");
    }

    /**
     * Signs Jean in and taps the bell, which opens the wall and loads its first page.
     */
    private SFMainActivity openWall() {
        SFMainActivity main = TestSupport.signIn("jean@test.fr", "motdepasse");
        TestSupport.click(main, R.id.btnNotifImageView);
        return main;
    }

    /**
     * Looks the list up again on each call from the fragment on top, so a stale view is never read
     * after the screen changes.
     */
    private static ListView list(SFMainActivity main) {
        return TestSupport.top(main).getView().findViewById(R.id.notificationsListView);
    }

    @Test
    public void pushTapOpensTheWallWhetherTheMainScreenRunsStartsOrComesLater() {
        SFMainActivity first = TestSupport.signIn("jean@test.fr", "motdepasse");
        // The same tap intent, carrying the notif extra, is used three ways: sent to a running
        // activity via newIntent, used to start a new one, and followed by a launch after the
        // application's mainActivity is cleared.
        Intent tap = new Intent(first, SFMainActivity.class).putExtra("notif", "ok")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ActivityController<SFMainActivity> running = Robolectric.buildActivity(SFMainActivity.class).setup();
        running.newIntent(tap);
        TestSupport.waitFor(() -> TestSupport.top(running.get()) instanceof SFMurNotifsFragment);
        // The empty-state text showing means the wall finished loading with nothing to list, since
        // no one has acted on Jean's event yet.
        TestSupport.waitFor(() -> TestSupport.visible(running.get(), R.id.emptyTextView).isShown());

        assertTrue(TestSupport.top(TestSupport.openMain(tap)) instanceof SFMurNotifsFragment);

        SFApplication app = (SFApplication) RuntimeEnvironment.getApplication();
        // With mainActivity null and the Notification task run, an SFMainActivity opened
        // afterwards must still land on the wall.
        app.mainActivity = null;
        app.new Notification().startTask();
        SFMainActivity later = TestSupport.openMain(new Intent(app, SFMainActivity.class));
        TestSupport.waitFor(() -> TestSupport.top(later) instanceof SFMurNotifsFragment);
    }

    @Test
    public void pollingLightsTheBellWhenTheTotalGrows() {
        SFMainActivity main = TestSupport.signIn("jean@test.fr", "motdepasse");
        assertFalse(main.showNotif);
        SFWebServices.particpateEvent(bob, event);
        TestSupport.waitFor(() -> {
            // Each attempt moves the clock 30 seconds so the periodic poll gets a chance to run
            // and see the grown total.
            TestSupport.advance(30000);
            return main.showNotif;
        });
        // On the home screen the bell must now be drawn from btn_notif_on.
        TestSupport.click(main, R.id.accueilLayout);
        ImageView bell = TestSupport.top(main).getView().findViewById(R.id.btnNotifImageView);
        assertEquals(R.drawable.btn_notif_on, shadowOf(bell.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void wallListsTheNotificationsAndAppendsPagesTwoAndThree() {
        // 25 messages make three pages at ten rows each, so the count goes 10, then 20, then 25.
        for (int i = 0; i < 25; i++) {
            SFWebServices.addMessage(bob, event, "Message " + i);
        }
        SFMainActivity main = openWall();
        TestSupport.waitFor(() -> list(main).getCount() == 10);
        // Opening the wall stores the server total of 25 as nb_notifs and turns the bell flag off.
        assertEquals("25", new SFAppPreferences(main).getVariable("nb_notifs"));
        assertFalse(main.showNotif);
        for (int total : new int[] { 20, 25 }) {
            // Selecting the last row scrolls to the end, which must fetch the next page. Each pass
            // waits for the next expected total.
            list(main).setSelection(list(main).getCount() - 1);
            TestSupport.waitFor(() -> list(main).getCount() == total);
        }
    }

    @Test
    public void informationalRowsShowTheirTitleAndTheMessageOfType9() {
        Context alice = TestSupport.as("alice@test.fr", "Alice");
        long aigles = TestSupport.team(alice, "Les Aigles"), loups = TestSupport.team(bob, "Les Loups");
        long me = TestSupport.userId(jean);
        // Jean applies to Alice's team, is refused, applies again, is accepted and made captain.
        // He then challenges Bob's team, and Bob answers with 0. This yields the rows of types 1,
        // 3, 8 and 9 checked below.
        SFWebServices.candidateTeam(jean, aigles);
        SFWebServices.deleteUserTeam(alice, me, 0);
        SFWebServices.candidateTeam(jean, aigles);
        SFWebServices.acceptUserTeam(alice, me, 0);
        SFWebServices.changeCaptain(alice, me);
        long defi = TestSupport.id(SFWebServices.addEventDefi(jean, TestSupport.day(2, 18), "Lyon", 45.76, 4.86, 0, "Amical", loups),
                "event", "id");
        SFWebServices.defiReponse(bob, 0, 0, defi);

        SFMainActivity main = openWall();
        // Indexed by notification type. Only indices 1, 3, 8 and 9 are read; the empty strings
        // just fill the gaps.
        String[] titles = { "", "acceptée", "", "refusée", "", "", "", "", "capitaine", "refusé" };
        for (int type : new int[] { 1, 3, 8, 9 }) {
            View row = TestSupport.wallRow(main, type);
            assertTrue(((TextView) row.findViewById(R.id.messageTextView)).getText().toString().contains(titles[type]));
            // Only type 9 shows the second message line, and no informational row shows the
            // buttons or the event block.
            assertEquals(type == 9, row.findViewById(R.id.message2TextView).isShown());
            assertFalse(row.findViewById(R.id.buttonsLayout).isShown() || row.findViewById(R.id.evenementLayout).isShown());
        }
        // The type-9 second line must mention annulé.
        assertTrue(((TextView) TestSupport.wallRow(main, 9).findViewById(R.id.message2TextView)).getText().toString().contains("annulé"));
    }

    @Test
    public void type10RowOpensTheEvent() {
        // Bob joining Jean's event produces the type-10 row whose event block is tapped.
        SFWebServices.particpateEvent(bob, event);
        SFMainActivity main = openWall();
        TestSupport.wallRow(main, 10).findViewById(R.id.evenementLayout).performClick();
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFFicheEvenementFragment);
        assertEquals("Match du soir", TestSupport.topText(main, R.id.contentTextView));
        // The players line reads 1 taken out of the event's 10 places.
        assertEquals(main.getString(R.string.JOUEURS) + " : 1/10", TestSupport.topText(main, R.id.visibilityTextView));
    }

    @Test
    public void aNextPageThatFailsIsAskedAgainAtTheNextScroll() {
        // 15 messages make a full first page of 10 and a second page of 5.
        for (int i = 0; i < 15; i++) {
            SFWebServices.addMessage(bob, event, "Message " + i);
        }
        SFMainActivity main = openWall();
        TestSupport.waitFor(() -> list(main).getCount() == 10);
        // The next getNotifs call answers 500 with an empty body. The loop keeps scrolling to the
        // end, so the failed page must be asked for again until the count reaches 15.
        StubServer.answerNext("getNotifs", 500, "");
        TestSupport.waitFor(() -> {
            list(main).setSelection(list(main).getCount() - 1);
            return list(main).getCount() == 15;
        });
    }

    @Test
    public void aNotificationEntryThatIsNotAnObjectIsSkipped() {
        for (int i = 0; i < 10; i++) {
            SFWebServices.addMessage(bob, event, "Message " + i);
        }
        SFMainActivity main = openWall();
        TestSupport.waitFor(() -> list(main).getCount() == 10);
        // The next page holds only a null entry, with total 11. The total is still stored as
        // nb_notifs, but no row is added, so the count stays at 10.
        StubServer.answerNext("getNotifs", 200, "{\"data\":[null],\"total\":11}");
        // Row 9 is the last of the first page, so selecting it asks for the next page.
        list(main).setSelection(9);
        TestSupport.waitFor(() -> "11".equals(new SFAppPreferences(main).getVariable("nb_notifs")));
        assertEquals(10, list(main).getCount());
    }
}

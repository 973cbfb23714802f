/*
 * Tests an event's discussion, opened from a message notification on the organiser's wall. setUp,
 * through the web service, makes Jean create a match that Bob joins and posts a message on, which
 * gives Jean a type 5 notification. openDiscussion signs Jean in and follows that notification to
 * the discussion. The tests then check the list, posting a reply, an empty message, a date without
 * seconds and a refused post.
 */
package fr.valvitia.fragments.evenements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.webservices.SFWebServices;

@RunWith(RobolectricTestRunner.class)
public class SFEventDiscussionTest {

    private Context bob;
    private SFMainActivity main;

    @Before
    public void setUp() {
        TestSupport.startServer();
        Context jean = TestSupport.as("jean@test.fr", "Jean");
        bob = TestSupport.as("bob@test.fr", "Bob");
        // Jean's match is a day ahead at 18:00 in Lyon, with room for 10 players.
        long event = TestSupport.id(SFWebServices.addEventMatchDate(jean, TestSupport.day(1, 18), "Lyon", 45.76, 4.86, 10, 0, "Match"),
                "event", "id");
        SFWebServices.particpateEvent(bob, event);
        SFWebServices.addMessage(bob, event, "Qui amène le ballon ?");
    }

    /** Jean's wall, then "VOIR LE MESSAGE" on Bob's message: the event page and its discussion on top. */
    private ListView openDiscussion() {
        main = TestSupport.signIn("jean@test.fr", "motdepasse");
        TestSupport.click(main, R.id.btnNotifImageView);
        // Type 5 is the message notification; clicking its event area opens the event page with
        // the discussion on top of it.
        TestSupport.wallRow(main, 5).findViewById(R.id.evenementLayout).performClick();
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFDiscussionFragment);
        ListView list = TestSupport.top(main).getView().findViewById(R.id.discussionListView);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Reads the message text of a laid-out child, so row is a child index and the list must
     * already show that row.
     */
    private static String message(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.messageTextView)).getText().toString();
    }

    @Test
    public void messageNotificationOpensTheEventDiscussion() {
        ListView list = openDiscussion();
        assertEquals(1, list.getCount());
        assertEquals("Qui amène le ballon ?", message(list, 0));
        // The event page sits just below the discussion in the activity's history, so going back
        // returns to it.
        assertTrue(main.historyFragments.get(main.historyFragments.size() - 2) instanceof SFFicheEvenementFragment);
    }

    @Test
    public void writingAMessageReloadsTheDiscussionAndNotifiesThePlayers() {
        ListView list = openDiscussion();
        TestSupport.click(main, R.id.posterLayout);
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFAddMessageFragment);
        TestSupport.type(main, R.id.descriptionEditText, "Moi !");
        TestSupport.click(main, R.id.validerTextView);
        // list is the same ListView captured before posting. Reaching two items shows the
        // discussion reloaded, with the newest message, "Moi !", in row 0.
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFDiscussionFragment && list.getCount() == 2);
        assertEquals("Moi !", message(list, 0));
        // Bob, the other player in the event, receives a type 5 notification for Jean's message.
        assertEquals("5", TestSupport.json(SFWebServices.getNotifs(bob, 1), "data", 0, "type"));
    }

    @Test
    public void emptyMessageShowsTheBanner() {
        openDiscussion();
        TestSupport.click(main, R.id.posterLayout);
        // Validating with an empty message keeps the add-message screen on top and shows the
        // banner.
        TestSupport.click(main, R.id.validerTextView);
        assertTrue(TestSupport.top(main) instanceof SFAddMessageFragment);
        assertTrue(TestSupport.top(main).getView().findViewById(R.id.errorLinearLayout).isShown());
        assertEquals(main.getString(R.string.Merci_de_saisir_un_message), TestSupport.topText(main, R.id.errorTextView));
    }

    @Test
    public void messageWithADateWithoutSecondsShowsNoDate() {
        // Replaces only the next getMessagesForEvent answer. Its created_at "2040-06-14T18:30" has
        // no seconds, so the row shows the message with an empty date.
        StubServer.answerNext("getMessagesForEvent", 200,
                "{\"messages\":[{\"id\":1,\"message\":\"À ce soir\",\"created_at\":\"2040-06-14T18:30\","
                        + "\"author\":{\"id\":2,\"firstname\":\"Bob\",\"lastname\":\"Test\",\"profile_img\":\"\",\"sexe\":0}}]}");
        ListView list = openDiscussion();
        assertEquals("À ce soir", message(list, 0));
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.dateTextView)).getText().toString());
    }

    @Test
    public void refusedMessageStaysOnScreenWithTheError() {
        openDiscussion();
        TestSupport.click(main, R.id.posterLayout);
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFAddMessageFragment);
        TestSupport.type(main, R.id.descriptionEditText, "Moi !");
        // Only the next addMessage call fails with a 500. The screen then stays open with the
        // generic error, and the typed text is kept so it can be sent again.
        StubServer.answerNext("addMessage", 500, "{\"errors\":[]}");
        TestSupport.click(main, R.id.validerTextView);
        TestSupport.waitFor(() -> main.mainLoadingLayout.getVisibility() == View.GONE);
        assertTrue(TestSupport.top(main) instanceof SFAddMessageFragment);
        assertEquals(main.getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement), TestSupport.topText(main, R.id.errorTextView));
        assertEquals("Moi !", TestSupport.topText(main, R.id.descriptionEditText));
    }
}

/*
 * Robolectric tests that seed events through SFWebServices as several users, then drive the app as
 * one signed-in user from the notification wall to the rating and score screens. setUp starts the
 * server and creates the alice and bob contexts before each test. openFromWall keeps the signed-in
 * activity in main, which list and every wait read, so it must run before them. A past match lets
 * a player rate another player, and the test reads the stored values back from the server. A past
 * défi lets its creator send a full score, and the screen refuses a partial one.
 */
package fr.valvitia.fragments.evenements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.willy.ratingbar.ScaleRatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.webservices.SFWebServices;

@RunWith(RobolectricTestRunner.class)
public class SFRatingTest {

    /**
     * Contexts returned by TestSupport.as, passed as the acting user to SFWebServices calls; alice
     * creates every seeded event.
     */
    private Context alice, bob;
    /**
     * Only set by openFromWall; list and the waits dereference it, so a test must open the wall
     * first.
     */
    private SFMainActivity main;

    @Before
    public void setUp() {
        TestSupport.startServer();
        alice = TestSupport.as("alice@test.fr", "Alice");
        bob = TestSupport.as("bob@test.fr", "Bob");
    }

    /** Signs in, opens the wall and taps "VOIR L'ÉVÉNEMENT" on the first notification of that type. */
    private void openFromWall(String email, int type) {
        main = TestSupport.signIn(email, "motdepasse");
        TestSupport.click(main, R.id.btnNotifImageView);
        // Taps the event block of the first wall row with the given notification type; the tests
        // pass 6 for the match and 11 for the défi.
        TestSupport.wallRow(main, type).findViewById(R.id.evenementLayout).performClick();
    }

    private ListView list(int id) {
        // Reads the view of the fragment on top, so call it only after a wait has put the wanted
        // screen there.
        return TestSupport.top(main).getView().findViewById(id);
    }

    @Test
    public void endedMatchLetsAPlayerRateTheOthersAndLeavesTheEventPlayersWhole() {
        Context jean = TestSupport.as("jean@test.fr", "Jean"), carl = TestSupport.as("carl@test.fr", "Carl");
        long event = TestSupport.id(SFWebServices.addEventMatchDate(alice, TestSupport.day(1, 18), "Lyon", 45.76, 4.86, 10, 0, "Match"),
                "event", "id");
        for (Context player : new Context[] { jean, bob, carl }) {
            SFWebServices.particpateEvent(player, event);
        }
        // The date is moved to the previous day only after jean, bob and carl have joined, so the
        // joins go to an upcoming event and the screens then see a past one.
        SFWebServices.editEvent(alice, TestSupport.day(-1, 18), "Lyon", 45.76, 4.86, 0, "Match", event);

        openFromWall("jean@test.fr", 6);
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFNotesFragment);
        ListView players = list(R.id.participantsListView);
        // Three players joined, but jean's list holds 2 rows; row 0 is the one tapped next and is
        // asserted to be Bob.
        assertEquals(2, players.getCount());
        players.performItemClick(players.getChildAt(0), 0, 0);
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFNoterPlayerFragment && !main.mainLoadingLayout.isShown());
        assertEquals(main.getString(R.string.Noter) + " Bob Test", TestSupport.topText(main, R.id.noterTextView));
        View page = TestSupport.top(main).getView();
        // The stars are set by touching at 70% and 30% of each bar's width, so the check below
        // only needs level > behavior > 0 and not exact star counts.
        TestSupport.touch(page.findViewById(R.id.niveauRatingBar), 0.7f);
        TestSupport.touch(page.findViewById(R.id.comportementRatingBar), 0.3f);
        // getRating is a float; the int cast truncates it, and the string of that int is what the
        // server values are compared with.
        int level = (int) ((ScaleRatingBar) page.findViewById(R.id.niveauRatingBar)).getRating();
        int behavior = (int) ((ScaleRatingBar) page.findViewById(R.id.comportementRatingBar)).getRating();
        assertTrue(level > behavior && behavior > 0);
        TestSupport.click(main, R.id.envoyerTextView);
        TestSupport.waitFor(() -> !main.mainLoadingLayout.isShown());
        // After the send, the positive button of the dialog that follows leads back to the player
        // list.
        TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestSupport.top(main) instanceof SFNotesFragment);
        // The level is read through getNote as jean, the rater, while the behavior is read from
        // bob's own user info.
        assertEquals(level + "", TestSupport.json(SFWebServices.getNote(jean, event, TestSupport.userId(bob)), "rating", "rating_level"));
        assertEquals(behavior + "", TestSupport.json(SFWebServices.getUserInfo(bob), "data", "rating_behavior"));

        TestSupport.click(main, R.id.backImageView);
        TestSupport.click(main, R.id.participantsLayout);
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFParticipantsFragment);
        // The participants screen still lists all 3 players, so rating a player removes no one
        // from the event.
        assertEquals(3, list(R.id.participantsListView).getCount());
    }

    /** A défi of yesterday between Alice's team (with Bob) and Carl's (with Dan), accepted by Carl. */
    private long playedDefi() {
        Context carl = TestSupport.as("carl@test.fr", "Carl"), dan = TestSupport.as("dan@test.fr", "Dan");
        TestSupport.team(alice, "Les Aigles", bob);
        long loups = TestSupport.team(carl, "Les Loups", dan);
        // The défi is dated the previous day and is made against the id of carl's team, so it is
        // already past when its creator opens it.
        long defi = TestSupport.id(SFWebServices.addEventDefi(alice, TestSupport.day(-1, 18), "Lyon", 45.76, 4.86, 1, "Revanche", loups),
                "event", "id");
        SFWebServices.defiReponse(carl, 1, 0, defi);
        openFromWall("alice@test.fr", 11);
        // Returns with main already on SFScoreFragment, so callers start typing the score at once.
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFScoreFragment);
        return defi;
    }

    @Test
    public void endedDefiLetsItsCreatorEnterTheScore() {
        long defi = playedDefi();
        assertEquals("Les Aigles", TestSupport.topText(main, R.id.equipe1TextView));
        assertEquals("Les Loups", TestSupport.topText(main, R.id.equipe2TextView));
        TestSupport.fill(main, R.id.score1TextView, "3");
        TestSupport.fill(main, R.id.score2TextView, "1");
        TestSupport.click(main, R.id.envoyerTextView);
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFMurNotifsFragment);
        // After the send the wall is on top, and the entry just below it in the history is the
        // event sheet.
        assertTrue(main.historyFragments.get(main.historyFragments.size() - 2) instanceof SFFicheEvenementFragment);
        String score = TestSupport.json(SFWebServices.getEvent(alice, defi), "event", "score");
        // The score comes back as JSON text; contains checks each field whatever the key order,
        // and passing score as the message shows it when the assertion fails.
        assertTrue(score, score.contains("\"score_1\":3") && score.contains("\"score_2\":1") && score.contains("\"state\":1"));
    }

    @Test
    public void emptyScoreShowsTheBanner() {
        playedDefi();
        TestSupport.fill(main, R.id.score1TextView, "3");
        TestSupport.click(main, R.id.envoyerTextView);
        // With only the first score filled, the send stays on SFScoreFragment and only fills the
        // error banner.
        assertTrue(TestSupport.top(main) instanceof SFScoreFragment);
        assertEquals(main.getString(R.string.Merci_de_renseigner_le_score), TestSupport.topText(main, R.id.errorTextView));
    }
}

/*
 * Robolectric test of the team chat: a member posts from the team menu, then the captain opens
 * that message from a type-5 wall row. Before each test seed(true) prepares a team that has both
 * users as members, and messages waits for the discussion screen to be on top with its progress
 * bar gone before returning the list.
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
import fr.valvitia.fragments.evenements.SFAddMessageFragment;
import fr.valvitia.fragments.evenements.SFDiscussionFragment;

/** The team chat: a member writes from his team menu, the captain reads it from the wall (type 5, event 0). */
@RunWith(RobolectricTestRunner.class)
public class SFDiscussionEquipeTest {

    @Before
    public void setUp() throws Exception {
        seed(true);
    }

    /**
     * Called both to reach the screen and inside waitFor polls, where each call re-checks the
     * screen and returns the list as it is now.
     */
    private static ListView messages(SFMainActivity main) {
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFDiscussionFragment
                && find(main, R.id.waitProgressBar).getVisibility() == View.GONE);
        return (ListView) find(main, R.id.discussionListView);
    }

    @Test
    public void memberWritesToTheTeamAndTheCaptainReadsItFromTheWall() throws Exception {
        SFMainActivity paul = signIn(PLAYER);
        teamMenu(paul, 0);
        messages(paul);
        // With no message yet, the empty text is visible.
        assertEquals(View.VISIBLE, find(paul, R.id.emptyTextView).getVisibility());
        tap(paul, R.id.posterLayout);
        assertTrue(TestSupport.top(paul) instanceof SFAddMessageFragment);
        TestSupport.fill(paul, R.id.descriptionEditText, "Entraînement jeudi à 19h");
        tap(paul, R.id.validerTextView);
        // After posting, the discussion list is waited on until it holds exactly one message.
        TestSupport.waitFor(() -> messages(paul).getAdapter() != null && messages(paul).getAdapter().getCount() == 1);

        SFMainActivity carole = signIn(CAPTAIN);
        View row = fromWall(carole, 5);
        // The type-5 row's link reads VOIR_LE_MESSAGE and leads to the same discussion.
        assertEquals(message(R.string.VOIR_LE_MESSAGE), text(row.findViewById(R.id.evenementTextView)));
        tap(row.findViewById(R.id.evenementLayout));
        TestSupport.waitFor(() -> messages(carole).getAdapter() != null && messages(carole).getAdapter().getCount() == 1);
        assertTrue(text(row(messages(carole), 0).findViewById(R.id.messageTextView)).contains("Entraînement jeudi"));
    }
}

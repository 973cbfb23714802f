package fr.valvitia.fragments.equipes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.webservices.SFWebServices;

/** Steps shared by the team tests: seeding as a given user, signing in, and the team page, wall and dialogs. */
final class Steps {

    /**
     * All three users sign up with the same password, which signIn below passes.
     */
    static final String CAPTAIN = "carole@test.fr", PLAYER = "paul@test.fr", OTHER = "zoe@test.fr";

    private Steps() {
    }

    /**
     * Set again by every seed call, so each test works on the users of its own server.
     */
    static Context captain, player, other;

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The server, with Carole captain of "Les Aigles" (Lyon) and Paul in it if asked, Zoé without a team. */
    static long seed(boolean paulInTeam) {
        // Started before the users, since the users and the team below are all created on this
        // server.
        TestSupport.startServer();
        captain = TestSupport.as(CAPTAIN, "Carole");
        player = TestSupport.as(PLAYER, "Paul");
        other = TestSupport.as(OTHER, "Zoé");
        // Returns the team's id. With an empty array Carole is its only member.
        return TestSupport.team(captain, "Les Aigles", paulInTeam ? new Context[] {player} : new Context[0]);
    }

    static JSONObject user(Context user) throws Exception {
        return SFWebServices.getUserInfo(user).getResultDict().getJSONObject("data");
    }

    /** The user's notifications of that type. */
    static int notifs(Context user, int type) throws Exception {
        // Only page 1 of the notifications is read, so older ones beyond it are not counted.
        JSONArray all = SFWebServices.getNotifs(user, 1).getResultDict().getJSONArray("data");
        int found = 0;
        for (int i = 0; i < all.length(); i++) {
            found += all.getJSONObject(i).getInt("type") == type ? 1 : 0;
        }
        return found;
    }

    /** Signs in from the login screen as a user does, after whoever was signed in. */
    static SFMainActivity signIn(String email) {
        return TestSupport.signIn(email, "motdepasse");
    }

    static View find(SFMainActivity main, int id) {
        // Looks in the fragment on top, not the whole activity, so an id that is also in a screen
        // underneath is not picked up.
        return TestSupport.top(main).getView().findViewById(id);
    }

    static void tap(View view) {
        view.performClick();
        // Runs the work the click posted to the main looper before returning. Server answers may
        // still arrive later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(SFMainActivity main, int id) {
        tap(find(main, id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Types a search and presses the keyboard's search key. */
    static void search(SFMainActivity main, String text) {
        // Typing alone does not search; the keyboard's search action below starts it.
        TestSupport.fill(main, R.id.searchEditText, text);
        ((TextView) find(main, R.id.searchEditText)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** A row of the list, built by its adapter (position 0 is the team page's header). */
    static View row(ListView list, int position) {
        // Builds a fresh row with no view to reuse, so it works even when the list has not laid
        // out its children.
        return list.getAdapter().getView(position, null, list);
    }

    static void clickRow(ListView list, int position) {
        // The id is not checked by the click handlers, so 0 is passed.
        list.performItemClick(row(list, position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // This can be an earlier dialog that is already dismissed; ok checks that it is showing
        // and that its message matches.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(int id) {
        return app().getString(id);
    }

    /** Waits for the dialog with that message, then taps its positive button. */
    static void ok(int messageId) {
        // String.valueOf turns a dialog without a message into "null", which never equals a real
        // message.
        TestSupport.waitFor(() -> dialog() != null && dialog().isShowing()
                && message(messageId).equals(String.valueOf(shadowOf(dialog()).getMessage())));
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** Picks an item of the shown list dialog (action sheet, photo source). */
    static void pick(int item) {
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Équipes tab, which opens the user's team page; returns its list once loaded. */
    static ListView teamsTab(SFMainActivity main) {
        TestSupport.click(main, R.id.equipesLayout);
        return loaded(main);
    }

    /** Opens the user's team page and picks an item of its header menu. */
    static void teamMenu(SFMainActivity main, int item) {
        teamsTab(main);
        tap(header(main, R.id.menuImageView));
        pick(item);
    }

    /** The list of the team page on top, once getTeam answered. */
    static ListView loaded(SFMainActivity main) {
        // The adapter is only set once getTeam answered, so it marks the page as loaded.
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFEquipeFragment && TestSupport.top(main).getView() != null
                && ((ListView) find(main, R.id.equipeListView)).getAdapter() != null);
        return (ListView) find(main, R.id.equipeListView);
    }

    /** A view of the team page's header. */
    static View header(SFMainActivity main, int id) {
        ListView list = (ListView) find(main, R.id.equipeListView);
        // A header freshly built from the adapter, not the one on screen, so it reflects the
        // adapter's current data.
        return row(list, 0).findViewById(id);
    }

    /** The bell: the wall, once its notifications are loaded. */
    static ListView wall(SFMainActivity main) {
        tap(main, R.id.btnNotifImageView);
        return reloaded(main);
    }

    /** The wall opened from the bell: the row of its newest notification of that type. */
    static View fromWall(SFMainActivity main, int type) {
        wall(main);
        return TestSupport.wallRow(main, type);
    }

    static ListView reloaded(SFMainActivity main) {
        // Both the wall's own spinner and the activity's loading layout must be gone before the
        // list is read.
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFMurNotifsFragment
                && find(main, R.id.waitProgressBar).getVisibility() == View.GONE
                && main.mainLoadingLayout.getVisibility() == View.GONE);
        return (ListView) find(main, R.id.notificationsListView);
    }

    static SFMyUser me(SFMainActivity main) {
        return SFMyUser.getUser(main);
    }
}

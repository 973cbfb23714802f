package fr.valvitia.fragments.evenements;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.webservices.SFWebServices;

/** Seeding through the app's client and the user's steps on the event screens. */
final class Steps {

    /**
     * Shared password of every seeded user.
     */
    static final String PW = "motdepasse";
    /**
     * A fixed time far ahead, so seeded events stay upcoming whenever the tests run.
     */
    static final String WHEN = "2040-06-14 18:30:00";

    private Steps() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the three users of the tests: jean (the one signing in), paul and marc. */
    static void users() {
        TestSupport.startServer();
        TestSupport.register("jean@test.fr", PW, "Dupont", "Jean");
        TestSupport.register("paul@test.fr", PW, "Martin", "Paul");
        TestSupport.register("marc@test.fr", PW, "Petit", "Marc");
    }

    /** Makes one call as that user, then puts back the token of the signed-in user. */
    static JSONObject as(String email, Callable<SFResultFlux> call) throws Exception {
        SFAppPreferences prefs = new SFAppPreferences(app());
        String mine = prefs.getVariable("access_token");
        JSONObject login = SFWebServices.userLogin(app(), email, PW).getResultDict();
        // The token is nested one level deep, under access_token inside access_token.
        prefs.saveVariable("access_token", login.getJSONObject("access_token").getString("access_token"));
        try {
            return call.call().getResultDict();
        } finally {
            prefs.saveVariable("access_token", mine);
        }
    }

    static long match(String email, String city, int players, int meetingIndex) throws Exception {
        return as(email, () -> SFWebServices.addEventMatchDate(app(), WHEN, city, 45.75, 4.85, players, meetingIndex, "Foot à 5"))
                .getJSONObject("event").getLong("id");
    }

    static long tournoi(String email, String city, int teams) throws Exception {
        return as(email, () -> SFWebServices.addEventTournoiDate(app(), WHEN, city, 45.75, 4.85, teams, 5, 0, "Tournoi d'été"))
                .getJSONObject("event").getLong("id");
    }

    static void team(String email, String name) throws Exception {
        as(email, () -> SFWebServices.createTeam(app(), name, "69001", "Lyon"));
    }

    /** Signs in with location allowed, then gets a fix in Lyon, where the seeded events are. */
    static SFMainActivity signInInLyon(String email) {
        // Permissions and the network provider are set before the activity starts, so its location
        // check finds them ready.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SFMainActivity main = TestSupport.signIn(email, PW);
        // The fix is close to the coordinates used to seed events, so they count as around.
        TestSupport.locate(45.764, 4.8357);
        return main;
    }

    /** Opens the first event of the home list (the events around). */
    static void openAround(SFMainActivity main) {
        ListView list = view(main, R.id.accueilListView);
        // Position 0 is not an event, so the list needs more than one item, and the first event is
        // at 1.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        tapRow(list, 1);
    }

    static void idle() {
        // Runs the tasks queued on the main looper so a tap's effects are applied before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the screen on top. */
    static <T extends View> T view(SFMainActivity main, int id) {
        // requireView fails at once when the top fragment has no view yet, instead of returning
        // null.
        return TestSupport.top(main).requireView().findViewById(id);
    }

    static void tap(SFMainActivity main, int id) {
        view(main, id).performClick();
        idle();
    }

    static String text(SFMainActivity main, int id) {
        return ((TextView) view(main, id)).getText().toString();
    }

    /** The events screen once its list is loaded. */
    static ListView events(SFMainActivity main) {
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFEvenementsFragment
                && view(main, R.id.waitProgressBar).getVisibility() == View.GONE);
        return view(main, R.id.evenementsListView);
    }

    /** The cities shown by the event rows. */
    static List<String> cities(ListView list) {
        List<String> cities = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Adapter positions include header and footer rows, so both are skipped. getView with null
        // builds each row fresh, so rows off screen are read too.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            cities.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.lieuTextView)).getText().toString());
        }
        return cities;
    }

    static void tapRow(ListView list, int position) {
        // The row view comes from the adapter, so a row that is not laid out can still be tapped.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /** Opens the tab bar's events, then the event of the given row on the "J'organise" tab or the other one. */
    static void openEvent(SFMainActivity main, boolean jeParticipe, int row) {
        TestSupport.click(main, R.id.evenementsLayout);
        if (jeParticipe) {
            // The list must be loaded before switching tab, or the tap can hit a screen that is
            // not ready.
            events(main);
            tap(main, R.id.jeParticipeLayout);
        }
        // Offset by one because the first position is not an event row, as in openAround.
        tapRow(events(main), row + 1);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Checks an item of the latest single-choice or list dialog, then presses OK when it has one. */
    static void choose(int item) {
        AlertDialog dialog = dialog();
        shadowOf(dialog).clickOnItem(item);
        idle();
        // A single-choice dialog stays open after an item click and needs OK; a plain list dialog
        // closes on the click.
        if (dialog.isShowing()) {
            TestSupport.answer(AlertDialog.BUTTON_POSITIVE);
        }
    }

    static void pickDate(SFMainActivity main, int id, int year, int month, int day) {
        tap(main, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, as in Calendar.
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickTime(SFMainActivity main, int id, int hour, int minute) {
        tap(main, id);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the map from the form's place field and validates the point under the target. */
    static void pickPlace(SFMainActivity main) {
        tap(main, R.id.lieuTextView);
        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFChoixLieuFragment);
        // Validates whatever point the map is centred on; no location is chosen here.
        tap(main, R.id.validerTextView);
    }

    /** Waits for the loading overlay shown by a send to go. */
    static void sent(SFMainActivity main) {
        // Waits for GONE instead of !isShown, so a hidden parent does not end the wait early.
        TestSupport.waitFor(() -> main.mainLoadingLayout.getVisibility() == View.GONE);
    }
}

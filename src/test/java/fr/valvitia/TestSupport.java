package fr.valvitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Callable;

import fr.valvitia.activities.SFHomeActivity;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFNotif;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.webservices.SFWebServices;

/**
 * Shared steps of the UI tests: the stand-in server on the port of the server_url setting, waiting
 * for background tasks, and signing in as a user does.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in server (once) and empties it. */
    public static void startServer() {
        // The app sends its calls to server_url, so the server must listen on that URL's port.
        // Uri.getPort gives -1 when the URL names no port.
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        StubServer.start(Uri.parse(url).getPort());
        // Reset on every call, so each test starts without the users and data stored by earlier
        // tests.
        StubServer.reset();
    }

    /** Registers a user on the stand-in server through the app's own client. */
    public static void register(String email, String password, String lastname, String firstname) {
        SFWebServices.userRegister(RuntimeEnvironment.getApplication(), email, password, lastname, firstname, "1990/05/14");
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is wall-clock time, not looper time: the app's calls run on real threads,
        // which the sleep below gives time to finish.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Idle before checking, so results posted by finished tasks reach the main thread
                // first. The condition is checked once more even after the deadline has passed.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not reached");
                }
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the main looper's clock, running what was posted with a delay. */
    public static void advance(long millis) {
        // Only the paused looper's clock moves; runnables due within that span run, in order of
        // their due time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the visible view with that id (fragments hidden in the history keep theirs). */
    public static void click(Activity activity, int id) {
        // Idle after the click, so work the click posted has run before the caller asserts.
        View view = visible(activity, id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View visible(Activity activity, int id) {
        // getTouchables only descends into visible children and only lists enabled, clickable
        // views. A view in a hidden fragment with the same id is therefore passed over.
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view.getId() == id) {
                return view;
            }
        }
        // Fallback for views that are not touchable; this one may belong to a hidden fragment.
        return activity.findViewById(id);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) visible(activity, id)).getText().toString();
    }

    /** The fragment on top of the activity's history. */
    public static Fragment top(SFMainActivity activity) {
        // The last entry of the history is the top. An empty history throws
        // IndexOutOfBoundsException.
        return activity.historyFragments.get(activity.historyFragments.size() - 1);
    }

    /** The launcher after its splash: the login screen. */
    public static SFHomeActivity launch() {
        SFHomeActivity home = Robolectric.buildActivity(SFHomeActivity.class).setup().get();
        // 2000 ms of looper time covers the splash's delayed switch to the login screen.
        advance(2000);
        return home;
    }

    /** Signs in from the login screen and returns the main activity it opens. */
    public static SFMainActivity signIn(String email, String password) {
        // a previous session's token would skip the login screen
        new SFAppPreferences(RuntimeEnvironment.getApplication()).saveVariable("access_token", null);
        SFHomeActivity home = launch();
        type(home, R.id.emailEditText, email);
        type(home, R.id.passwordEditText, password);
        click(home, R.id.seConnecterTextView);
        // The login screen finishes itself once sign-in succeeds, so by then it has started the
        // main activity.
        waitFor(home::isFinishing);
        // Robolectric only records the started intent, so the test builds the activity from it.
        return openMain(nextStarted(home));
    }

    public static SFMainActivity openMain(Intent intent) {
        SFMainActivity main = Robolectric.buildActivity(SFMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Types into the visible field with that id (fragments hidden in the history keep theirs). */
    public static void fill(Activity activity, int id, String text) {
        ((TextView) visible(activity, id)).setText(text);
    }

    /** Registers a user and returns a context that calls the server as him, leaving the app's own sign-in alone. */
    public static Context as(String email, String firstname) {
        register(email, "motdepasse", "Test", firstname);
        Context user = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Returning itself keeps code that asks for the application context on this user's
            // preferences, not the app's.
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences(name + email, mode);
            }
        };
        new SFAppPreferences(user).saveVariable("access_token",
                json(SFWebServices.userLogin(user, email, "motdepasse"), "access_token", "access_token"));
        return user;
    }

    /** The value at that path (keys, or indexes into arrays) of a server answer, as text. */
    public static String json(SFResultFlux answer, Object... path) {
        try {
            Object value = answer.getResultDict();
            for (Object key : path) {
                // Integer keys index arrays and every other key is cast to String, e.g. ("data",
                // 0, "id") reads data[0].id. A wrong container type throws ClassCastException,
                // which is not wrapped.
                value = key instanceof Integer ? ((JSONArray) value).get((Integer) key) : ((JSONObject) value).get((String) key);
            }
            // A JSON null comes back as the text "null".
            return String.valueOf(value);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public static long id(SFResultFlux answer, Object... path) {
        // "null" or any non-numeric value throws NumberFormatException.
        return Long.parseLong(json(answer, path));
    }

    public static long userId(Context user) {
        return id(SFWebServices.getUserInfo(user), "data", "id");
    }

    /** Creates a team led by captain, with the members accepted into it; returns its id. */
    public static long team(Context captain, String name, Context... members) {
        long team = id(SFWebServices.createTeam(captain, name, "69001", "Lyon"), "data", "id");
        for (Context member : members) {
            SFWebServices.candidateTeam(member, team);
            // The first entry of the captain's first notification page is taken as the application
            // the member just made.
            SFWebServices.acceptUserTeam(captain, userId(member), id(SFWebServices.getNotifs(captain, 1), "data", 0, "id"));
        }
        return team;
    }

    /** A date days from today at hour:00, as the event calls send it. */
    public static String day(int days, int hour) {
        // Local date and zone; e.g. day(1, 18) is tomorrow's date followed by " 18:00:00".
        return LocalDate.now().plusDays(days).atTime(hour, 0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A tap and release at that fraction of the view's width, as on a seek or rating bar. */
    public static void touch(View view, float fraction) {
        // E.g. width 200 and fraction 0.75 give x = 150, at the view's vertical middle.
        float x = view.getWidth() * fraction, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 10 ms after the down at the same point, so the bar sees a tap, not a
        // drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the wall on top to load and returns the row of its first notification of that type. */
    public static View wallRow(SFMainActivity main, int type) {
        // An adapter on the list marks the wall's data as loaded; until then the fragment or its
        // view may be missing.
        waitFor(() -> top(main) instanceof SFMurNotifsFragment && top(main).getView() != null
                && ((ListView) top(main).getView().findViewById(R.id.notificationsListView)).getAdapter() != null);
        ListView list = top(main).getView().findViewById(R.id.notificationsListView);
        for (int i = 0; i < list.getCount(); i++) {
            if (((SFNotif) list.getItemAtPosition(i)).getType() == type) {
                // Selecting scrolls the row into the laid-out window, and idle applies that
                // layout.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                // Children are indexed from the first visible row, e.g. item 12 with row 10 first
                // visible is child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no notification of type " + type);
    }

    /** The text of that view in the fragment on top. */
    public static String topText(SFMainActivity main, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) top(main).getView().findViewById(id)).getText().toString();
    }

    /** Taps a button (AlertDialog.BUTTON_POSITIVE, …) of the latest dialog, date and time pickers included. */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A network fix, as the device's LocationManager gives it to the registered listeners. */
    public static void locate(double latitude, double longitude) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the registered listeners; idle runs the callbacks they
        // post to the main thread.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, past the permission requests that Robolectric records as started too. */
    public static Intent nextStarted(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** FileProvider keeps the first test's files folder for good, and each test has its own: camera tests forget it. */
    public static void forgetFileProviderRoots() throws Exception {
        // A private static field, reached by reflection; if the field is renamed, this throws
        // NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The gallery's answer to the media query: the picture's path (a null path: a value-less row). */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so it is shared by every instance and kept between tests until it is set again.
         */
        public static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Each query answers one row whatever the uri or selection. MatrixCursor.addRow throws
            // unless the query asks for exactly one column.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

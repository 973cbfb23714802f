package fr.valvitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import fr.valvitia.activities.SFHomeActivity;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.stubserver.StubServer;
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
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        StubServer.start(Uri.parse(url).getPort());
        StubServer.reset();
    }

    /** Registers a user on the stand-in server through the app's own client. */
    public static void register(String email, String password, String lastname, String firstname) {
        SFWebServices.userRegister(RuntimeEnvironment.getApplication(), email, password, lastname, firstname, "1990/05/14");
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the visible view with that id (fragments hidden in the history keep theirs). */
    public static void click(Activity activity, int id) {
        View view = visible(activity, id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View visible(Activity activity, int id) {
        for (View view : activity.getWindow().getDecorView().getTouchables()) {
            if (view.getId() == id) {
                return view;
            }
        }
        return activity.findViewById(id);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) visible(activity, id)).getText().toString();
    }

    /** The fragment on top of the activity's history. */
    public static Fragment top(SFMainActivity activity) {
        return activity.historyFragments.get(activity.historyFragments.size() - 1);
    }

    /** The launcher after its splash: the login screen. */
    public static SFHomeActivity launch() {
        SFHomeActivity home = Robolectric.buildActivity(SFHomeActivity.class).setup().get();
        advance(2000);
        return home;
    }

    /** Signs in from the login screen and returns the main activity it opens. */
    public static SFMainActivity signIn(String email, String password) {
        SFHomeActivity home = launch();
        type(home, R.id.emailEditText, email);
        type(home, R.id.passwordEditText, password);
        click(home, R.id.seConnecterTextView);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return openMain(shadowOf(home).getNextStartedActivity());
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
}

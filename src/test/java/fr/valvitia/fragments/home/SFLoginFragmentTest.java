/*
 * Robolectric tests of SFHomeActivity's entry screens against the stub server, with jean
 * registered before each test. Most tests launch the home activity, fill the login fields through
 * signIn and check the result either in the error banner or through the main activity being
 * started and home finishing. They cover the splash with a stored token, the language picked from
 * device qualifiers or from a saved choice, and the quit dialog. They also cover the order of
 * field checks, the temporary-password flow, including a server failure forced with
 * StubServer.answerNext, robustness to recreation and fragment swaps, the forgotten-password mail
 * and the external links.
 */
package fr.valvitia.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFHomeActivity;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.webservices.SFWebServices;

/** Launcher, splash, language, quit, sign in, temporary and forgotten password, links. */
@RunWith(RobolectricTestRunner.class)
public class SFLoginFragmentTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.register("jean@test.fr", "motdepasse", "Dupont", "Jean");
    }

    private static String error(SFHomeActivity home) {
        // Reads the error banner of the current fragment; the banner text is replaced on each
        // attempt.
        return ((TextView) home.getCurrentFragment().getView().findViewById(R.id.errorTextView)).getText().toString();
    }

    private static void signIn(SFHomeActivity home, String email, String password) {
        TestSupport.fill(home, R.id.emailEditText, email);
        TestSupport.fill(home, R.id.passwordEditText, password);
        TestSupport.click(home, R.id.seConnecterTextView);
    }

    /** J4: the home activity opens the main one and closes. */
    private static void assertEntersApp(SFHomeActivity home) {
        // Sign-in answers asynchronously, so this polls until an activity start is recorded;
        // getNextStartedActivity then consumes that intent.
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(SFMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    private static void pressOk(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the clock once after the dialog button so the work the click posts is done before
        // the next step.
        TestSupport.advance(0);
    }

    @Test
    public void signInSavesTokenAndEntersApp() {
        SFHomeActivity home = TestSupport.launch();
        signIn(home, "jean@test.fr", "motdepasse");
        assertEntersApp(home);
        assertNotNull(new SFAppPreferences(home).getVariable("access_token"));
    }

    @Test
    public void splashWithStoredTokenOpensMain() {
        // Signing in through TestSupport first stores a token, so the activity built next finds it
        // while its splash is up.
        TestSupport.signIn("jean@test.fr", "motdepasse");
        SFHomeActivity home = Robolectric.buildActivity(SFHomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.splashLayout).getVisibility());
        // 2000 ms gets past the splash, after which the stored token leads straight into the main
        // activity.
        TestSupport.advance(2000);
        assertEntersApp(home);
    }

    @Test
    @Config(qualifiers = "fr")
    public void frenchDeviceGetsFrench() {
        SFHomeActivity home = TestSupport.launch();
        // A French device stores "fr", while a German one falls back to "en"; the button label
        // shows which resources were applied.
        assertEquals("fr", new SFAppPreferences(home).language());
        assertEquals("SE CONNECTER", TestSupport.text(home, R.id.seConnecterTextView));
    }

    @Test
    @Config(qualifiers = "de")
    public void otherDeviceGetsEnglish() {
        SFHomeActivity home = TestSupport.launch();
        assertEquals("en", new SFAppPreferences(home).language());
        assertEquals("LOG IN", TestSupport.text(home, R.id.seConnecterTextView));
    }

    @Test
    @Config(qualifiers = "fr")
    public void savedLanguageWins() {
        // Saved before launch, so "en" wins over the French device qualifier.
        new SFAppPreferences(RuntimeEnvironment.getApplication()).saveLanguage("en");
        SFHomeActivity home = TestSupport.launch();
        assertEquals("LOG IN", TestSupport.text(home, R.id.seConnecterTextView));
    }

    @Test
    public void backAtRootAsksToQuit() {
        SFHomeActivity home = TestSupport.launch();
        home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title comes from the Quitter string with its @appname placeholder replaced by the
        // app name.
        assertEquals(home.getString(R.string.Quitter).replace("@appname", home.getString(R.string.app_name)),
                shadowOf(dialog).getTitle().toString());
        pressOk(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void signInChecksFieldsInOrder() {
        SFHomeActivity home = TestSupport.launch();
        // Each attempt fixes one field so the next check shows: empty fields give the email rule
        // first, "jean@test" fails the address format, and then the 5-character "court" fails the
        // 8-character minimum.
        signIn(home, "", "");
        assertEquals(home.getString(R.string.L_adresse_email_est_obligatoire), error(home));
        signIn(home, "jean@test", "motdepasse");
        assertEquals(home.getString(R.string.L_adresse_email_n_est_pas_valide), error(home));
        signIn(home, "jean@test.fr", "court");
        assertEquals(home.getString(R.string.Le_mot_de_passe_doit_contenir_au_moins_8_caracteres), error(home));
        assertTrue(home.findViewById(R.id.errorLinearLayout).isShown());
    }

    @Test
    public void wrongPasswordShowsBanner() {
        SFHomeActivity home = TestSupport.launch();
        signIn(home, "jean@test.fr", "mauvaismotdepasse");
        // The wrong password is refused by the server, so the banner is polled for and no activity
        // is started.
        TestSupport.waitFor(() -> home.getString(R.string.Adresse_email_ou_mot_de_passe_invalide).equals(error(home)));
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    /** Asks for a reset and returns the temporary password of the mail the stand-in server prints. */
    private static String temporaryPassword() {
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // The stub server prints the reset mail on standard output, so output is captured here and
        // restored in finally even when the call throws.
        System.setOut(new PrintStream(mail, true));
        try {
            SFWebServices.resetPassword(RuntimeEnvironment.getApplication(), "jean@test.fr");
        } finally {
            System.setOut(out);
        }
        // trim drops trailing whitespace, then the greedy "(?s).* " removes everything up to the
        // last space across lines, so a mail "a b\nc d" yields "d".
        return mail.toString().trim().replaceAll("(?s).* ", "");
    }

    @Test
    public void temporaryPasswordAsksForNewOneThenEntersApp() {
        String temporary = temporaryPassword();

        SFHomeActivity home = TestSupport.launch();
        signIn(home, "jean@test.fr", temporary);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.Entrez_votre_nouveau_mot_de_passe), shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText("nouveaumdp");
        pressOk(DialogInterface.BUTTON_POSITIVE);
        assertEntersApp(home);
        // A 200 login with the new password shows the server saved the change.
        assertEquals(200, SFWebServices.userLogin(home, "jean@test.fr", "nouveaumdp").getStatus());
    }

    @Test
    public void refusedPasswordChangeShowsErrorAndStaysOnLogin() {
        String temporary = temporaryPassword();
        SFHomeActivity home = TestSupport.launch();
        signIn(home, "jean@test.fr", temporary);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("nouveaumdp");
        // Only the next editPassword call answers 500, so the dialog's OK hits that failure and
        // the login screen shows the generic error.
        StubServer.answerNext("editPassword", 500, "{\"errors\":[]}");
        pressOk(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> home.getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement).equals(error(home)));
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void rotatingWhileSignInRunsDoesNotCrash() {
        ActivityController<SFHomeActivity> controller = Robolectric.buildActivity(SFHomeActivity.class).setup();
        TestSupport.advance(2000);
        SFHomeActivity home = controller.get();
        // the stand-in server answers only once this lock is released, so the rotation comes first
        synchronized (StubServer.class) {
            signIn(home, "jean@test.fr", "mauvaismotdepasse");
            controller.recreate();
        }
        // Waits on the old instance's loading overlay; the new instance must show its login
        // button.
        TestSupport.waitFor(() -> home.mainLoadingLayout.getVisibility() == View.GONE);
        assertTrue(controller.get().findViewById(R.id.seConnecterTextView).isShown());
    }

    @Test
    public void backSoonAfterScreenSwapsKeepsLogin() {
        SFHomeActivity home = TestSupport.launch();
        // Back is pressed after each screen swap with 700 ms between, and the last back at the
        // root must open the quit dialog with the login still visible.
        home.replaceFragment(new SFInscriptionFragment(), false);
        home.onBackPressed();
        TestSupport.advance(700);
        home.pushFragmentAndRemoveOther(new SFMotDePasseOublieFragment(), false);
        home.onBackPressed();
        TestSupport.advance(700);
        home.onBackPressed();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(home.findViewById(R.id.seConnecterTextView).isShown());
    }

    @Test
    public void delayedRemovalAfterLeavingTheAppDoesNotCrash() {
        ActivityController<SFHomeActivity> controller = Robolectric.buildActivity(SFHomeActivity.class).setup();
        TestSupport.advance(2000);
        Fragment forgotten = new SFMotDePasseOublieFragment();
        controller.get().pushFragment(forgotten, false);
        // The removal is asked with true, then the activity is paused and stopped before the clock
        // moves, so the pending work runs on a stopped activity; afterwards the fragment is no
        // longer added.
        controller.get().removeFragment(forgotten, true);
        controller.pause().stop();
        TestSupport.advance(1000);
        assertFalse(forgotten.isAdded());
    }

    @Test
    public void forgotPasswordSendsMail() {
        SFHomeActivity home = TestSupport.launch();
        TestSupport.click(home, R.id.motDePasseOublieTextView);
        TestSupport.fill(home, R.id.emailEditText, "jean@test.fr");
        TestSupport.click(home, R.id.validerTextView);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(home.getString(R.string.Un_e_mail_a_ete_envoye),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void linksOpenBrowser() {
        SFHomeActivity home = TestSupport.launch();
        // Each tap must start one https ACTION_VIEW intent; getNextStartedActivity consumes it, so
        // each pass checks its own link.
        for (int id : new int[] {R.id.instagramImageView, R.id.facebookImageView, R.id.youtubeImageView, R.id.siteTextView}) {
            TestSupport.click(home, id);
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https", intent.getData().getScheme());
        }
    }
}

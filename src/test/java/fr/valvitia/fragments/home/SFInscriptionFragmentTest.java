/*
 * Robolectric tests of the sign-up path of SFHomeActivity. setUp starts the server, launches the
 * home activity and taps the sign-up link, so each test starts on the form. submit fills the form,
 * answers the date picker and validates. accept then marks the terms page as loaded and approves
 * it. The tests check entry into the main activity with the user and birth date stored, the
 * quit-only refusal dialog, local and server errors, and recreating the activity while the date
 * picker is open.
 */
package fr.valvitia.fragments.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Locale;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFHomeActivity;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.utils.SFAppPreferences;

/** Sign-up form, birth date picker, terms accepted or refused, registration. */
@RunWith(RobolectricTestRunner.class)
public class SFInscriptionFragmentTest {

    private SFHomeActivity home;

    @Before
    public void setUp() {
        TestSupport.startServer();
        home = TestSupport.launch();
        TestSupport.click(home, R.id.sinscrireLayout);
    }

    private String error() {
        // Text of the error banner of the fragment now shown; read after each validation attempt.
        return ((TextView) home.getCurrentFragment().getView().findViewById(R.id.errorTextView)).getText().toString();
    }

    /** Fills the form, answers the date picker with a birth date that many years ago, and taps VALIDER. */
    private Calendar submit(String email, int yearsAgo) {
        TestSupport.fill(home, R.id.nomEditText, "Martin");
        TestSupport.fill(home, R.id.prenomEditText, "Marie");
        TestSupport.fill(home, R.id.emailEditText, email);
        TestSupport.fill(home, R.id.passwordEditText, "motdepasse");
        TestSupport.click(home, R.id.dateNaissanceTextView);
        Calendar birth = Calendar.getInstance();
        // Today's date moved back by yearsAgo years, e.g. 30 keeps today's day and month 30 years
        // back; 15 puts the birth date under the 16-year limit tested below.
        birth.add(Calendar.YEAR, -yearsAgo);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are 0-based, like DatePickerDialog's, so the fields pass through
        // unchanged.
        picker.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.advance(0);
        TestSupport.click(home, R.id.validerTextView);
        // Returned so a caller can compare it with the birth date the app stores.
        return birth;
    }

    /** The terms screen once its page has finished, as the WebView host would report it. */
    private void termsLoaded() {
        assertTrue(home.getCurrentFragment() instanceof SFConditionsFragment);
        WebView web = home.getCurrentFragment().getView().findViewById(R.id.contentWebView);
        assertFalse(TestSupport.visible(home, R.id.refusTextView).isShown());
        // Robolectric's WebView loads nothing, so the page end is reported by hand through the
        // registered WebViewClient with the last requested URL; before that the refuse button
        // stays hidden.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(TestSupport.visible(home, R.id.refusTextView).isShown());
    }

    private void accept() {
        termsLoaded();
        TestSupport.click(home, R.id.validerTextView);
        // Moves the clock 1000 ms after approval; the callers' waits come after this.
        TestSupport.advance(1000);
    }

    @Test
    public void acceptingTermsRegistersSignsInAndEntersApp() {
        Calendar birth = submit("marie@test.fr", 30);
        accept();
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(SFMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("Marie", SFMyUser.getUser(home).getFirstname());
        // %tF formats the Calendar as year-month-day with zero-padded month and day; Locale.ROOT
        // keeps ASCII digits whatever the device locale.
        assertEquals(String.format(Locale.ROOT, "%tF", birth), new SFAppPreferences(home).getVariable("birthdate"));
    }

    @Test
    public void refusingTermsOffersOnlyQuit() {
        submit("marie@test.fr", 30);
        termsLoaded();
        TestSupport.click(home, R.id.refusTextView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The refusal dialog shows only its positive button, and pressing it finishes the home
        // activity.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.advance(0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void formRefusesMissingNameThenUnder16() {
        // An empty form is refused first on the name; the same form is then filled with a
        // 15-year-old birth date, and the error banner switches to the age rule.
        TestSupport.click(home, R.id.validerTextView);
        assertEquals(home.getString(R.string.Le_nom_est_obligatoire), error());
        submit("marie@test.fr", 15);
        assertEquals(home.getString(R.string.Vous_devez_avoir_au_moins_16_ans_pour_utiliser_ValviTia), error());
        assertTrue(home.getCurrentFragment() instanceof SFInscriptionFragment);
    }

    @Test
    public void emailAlreadyUsedIsRefusedByServer() {
        // The address is registered beforehand with another password, so the form passes its own
        // checks and only the server refuses it after the terms are accepted.
        TestSupport.register("marie@test.fr", "autremotdepasse", "Martin", "Marie");
        submit("marie@test.fr", 30);
        accept();
        TestSupport.waitFor(() -> home.getString(R.string.Cette_adresse_email_est_deja_utilisee).equals(error()));
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void rotatingWithDatePickerOpenShowsLogin() {
        // Built with a controller instead of TestSupport.launch because recreate needs it; the
        // 2000 ms advance gets past the splash, as in the login tests.
        ActivityController<SFHomeActivity> controller = Robolectric.buildActivity(SFHomeActivity.class).setup();
        TestSupport.advance(2000);
        TestSupport.click(controller.get(), R.id.sinscrireLayout);
        TestSupport.click(controller.get(), R.id.dateNaissanceTextView);
        // Recreated while the date picker is open; answering the picker afterwards leaves the new
        // activity on the login screen, not on the form.
        controller.recreate();
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().getCurrentFragment() instanceof SFLoginFragment);
    }
}

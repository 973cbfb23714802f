/*
 * Robolectric tests of Jean's own profile screens. setUp gives Jean a profile in Lyon and has
 * Marie rate him on one of her events, so the profile has data to show. Each test then signs Jean
 * in and opens the profile tab. The tests check the displayed fields and ratings, the photo flow
 * from the camera (resize, upload, display), a gallery pick that has no file, the edit form that
 * saves and returns to the profile, and account deletion with a correct, a short and a wrong
 * password.
 */
package fr.valvitia.fragments.profil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.Period;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFHomeActivity;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.webservices.SFWebServices;

@RunWith(RobolectricTestRunner.class)
public class SFProfilFragmentTest {

    private SFMainActivity main;

    /** Jean has a city, a position, a level and Marie's ratings (4 level, 2 behaviour). */
    @Before
    public void setUp() throws Exception {
        TestSupport.forgetFileProviderRoots();
        TestSupport.startServer();
        Context jean = TestSupport.as("jean@test.fr", "Jean");
        // These values read back in myProfileShowsTheStoredUser: sexe 1 shows Femme, 10 shows as
        // Poste_BU and the last argument 3 as the level.
        SFWebServices.editProfil(jean, "Dupont", "Jean", "1990-05-14", 1, "Lyon", "69001", 10, 3);
        Context marie = TestSupport.as("marie@test.fr", "Marie");
        long event = TestSupport.id(SFWebServices.addEventMatchDate(marie, "2030-06-01 18:00:00", "Lyon", 45.76, 4.83, 10, 0, ""), "event", "id");
        // The note is attached to Marie's event; the event's own fields are never checked.
        SFWebServices.addNote(marie, event, TestSupport.userId(jean), 4, 2);
    }

    private void openProfile() {
        main = TestSupport.signIn("jean@test.fr", "motdepasse");
        TestSupport.click(main, R.id.profilLayout);
    }

    private String text(int id) {
        return TestSupport.text(main, id);
    }

    private float rating(int id) {
        return ((RatingBar) TestSupport.visible(main, id)).getRating();
    }

    @Test
    public void myProfileShowsTheStoredUser() {
        openProfile();
        assertEquals("Jean Dupont", text(R.id.nomTextView));
        // Computed from today so the expected age stays right as years pass.
        int age = Period.between(LocalDate.of(1990, 5, 14), LocalDate.now()).getYears();
        assertEquals(age + " " + main.getString(R.string.ans) + " - " + main.getString(R.string.Femme), text(R.id.ageTextView));
        assertEquals(main.getString(R.string.Ville) + " : Lyon", text(R.id.villeTextView));
        assertEquals("3", text(R.id.etoileTextView));
        assertEquals(main.getString(R.string.Poste_BU), text(R.id.posteTextView));
        assertEquals(4f, rating(R.id.noteNiveauRatingBar), 0);
        assertEquals(2f, rating(R.id.noteComportementRatingBar), 0);
        assertEquals(main.getString(R.string.AJOUTER_UNE_EQUIPE), text(R.id.equipeProfilTextView));
    }

    @Test
    public void cameraPhotoIsResizedUploadedAndShown() throws Exception {
        new File(SFProfilFragment.IMAGE_PATH).mkdirs(); // the app's data folder, which a device has
        // Granted up front so choosing the camera item leads straight to the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openProfile();
        TestSupport.click(main, R.id.btnPhotoImageView);
        // Item 0 of the photo dialog is the camera; galleryImageWithoutAFileEndsTheLoading picks
        // item 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // The camera app writes its picture where the intent says, then answers RESULT_OK.
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The last segment of the EXTRA_OUTPUT URI is used as the file name inside the activity's
        // external Pictures folder.
        try (OutputStream out = new FileOutputStream(new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Waits for both a saved profile image name and the loading overlay to be gone.
        TestSupport.waitFor(() -> !SFMyUser.getUser(main).getProfileImg().isEmpty() && main.mainLoadingLayout.getVisibility() == View.GONE);

        // Served under kUrlImage: the picture resized to 1136 px wide, as PNG (signature, then IHDR width and height).
        String url = SFWebServices.kUrlImage + "/" + SFMyUser.getUser(main).getProfileImg();
        try (InputStream in = new URL(url).openStream()) {
            byte[] png = in.readAllBytes();
            assertEquals(0x89504E47, ByteBuffer.wrap(png, 0, 4).getInt());
            // The 400 by 200 photo resized to 1136 wide keeps its 2 to 1 ratio, so its height is
            // 1136 / 2 = 568.
            assertEquals(1136, ByteBuffer.wrap(png, 16, 4).getInt());
            assertEquals(568, ByteBuffer.wrap(png, 20, 4).getInt());
        }
        // The profile then shows that picture (red) in place of the avatar.
        ImageView shown = (ImageView) TestSupport.visible(main, R.id.profilImageView);
        TestSupport.waitFor(() -> {
            if (!(shown.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
            // One sampled pixel with red above 200 and green below 60 allows for JPEG and scaling
            // loss while still requiring red.
            int pixel = ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(10, 10);
            return Color.red(pixel) > 200 && Color.green(pixel) < 60;
        });
    }

    @Test
    public void galleryImageWithoutAFileEndsTheLoading() {
        Robolectric.buildContentProvider(TestSupport.Gallery.class).create("test.gallery");
        // Gallery.path set to null is the case of a picked image that has no file.
        TestSupport.Gallery.path = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openProfile();
        TestSupport.click(main, R.id.btnPhotoImageView);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.gallery/images/1")));
        TestSupport.waitFor(() -> main.mainLoadingLayout.getVisibility() == View.GONE);
        // Only the loading overlay closes; no profile image name is saved.
        assertTrue(SFMyUser.getUser(main).getProfileImg().isEmpty());
    }

    @Test
    public void editProfileSendsTheFormThenShowsTheProfile() throws Exception {
        openProfile();
        TestSupport.click(main, R.id.modifierProfilLayout);
        assertTrue(TestSupport.top(main) instanceof SFModifyProfilFragment);
        // The edit screen hides the tab bar.
        assertEquals(View.GONE, main.tabbarLayout.getVisibility());
        assertEquals("Dupont", text(R.id.nomEditText));
        TestSupport.type(main, R.id.villeEditText, "Nantes");
        TestSupport.type(main, R.id.zipcodeEditText, "44000");
        TestSupport.click(main, R.id.sexeTextView);
        // Item 0 of the sex dialog and item 4 of the position and level dialogs are read back at
        // the end as sexe 0, poste_id 5 and level 5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.click(main, R.id.posteTextView);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        TestSupport.click(main, R.id.niveauTextView);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        TestSupport.click(main, R.id.dateNaissanceTextView);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1992, 2, 3);
        // The DatePicker month counts from 0, so month index 2 is saved as month 03 in the
        // birthdate.
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.click(main, R.id.validerTextView);

        TestSupport.waitFor(() -> TestSupport.top(main) instanceof SFProfilFragment);
        assertEquals(main.getString(R.string.Ville) + " : Nantes", text(R.id.villeTextView));
        assertEquals(main.getString(R.string.Poste_MC), text(R.id.posteTextView));
        // The user is read back from the server, not the screen, to confirm that each field was
        // sent.
        JSONObject stored = SFWebServices.getUserInfo(main).getResultDict().getJSONObject("data");
        assertEquals("Nantes 44000 1992-03-03 0 5 5", stored.getString("city") + " " + stored.getString("zipcode") + " "
                + stored.getString("birthdate") + " " + stored.getInt("sexe") + " " + stored.getInt("poste_id") + " " + stored.getInt("level"));
    }

    /**
     * Opens the delete dialog, types the password into its EditText view and confirms.
     */
    private void deleteWith(String password) {
        TestSupport.click(main, R.id.supprimerProfilLayout);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
        TestSupport.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void deleteAccountWithItsPasswordReturnsToLogin() {
        openProfile();
        deleteWith("motdepasse");
        // Deletion finishes the main activity and starts SFHomeActivity.
        TestSupport.waitFor(main::isFinishing);
        assertEquals(SFHomeActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
        assertNull(new SFAppPreferences(main).getVariable("access_token"));
        // A later login answers 401, so the account is gone on the server too.
        assertEquals(401, SFWebServices.userLogin(main, "jean@test.fr", "motdepasse").getStatus());
    }

    @Test
    public void deleteRefusesAShortThenAWrongPassword() {
        openProfile();
        deleteWith("court");
        // Checked at once, with no wait. "court" has 5 characters, fewer than the 8 required.
        assertEquals(main.getString(R.string.Le_mot_de_passe_doit_contenir_au_moins_8_caracteres), text(R.id.errorTextView));
        deleteWith("mauvaispass");
        // The wrong-password error is waited for, unlike the length check above.
        TestSupport.waitFor(() -> text(R.id.errorTextView).equals(main.getString(R.string.Le_mot_de_passe_est_incorrect)));
        assertEquals(View.VISIBLE, TestSupport.visible(main, R.id.errorLinearLayout).getVisibility());
        // The token is still stored, so neither failed attempt signed Jean out.
        assertNotNull(new SFAppPreferences(main).getVariable("access_token"));
    }
}

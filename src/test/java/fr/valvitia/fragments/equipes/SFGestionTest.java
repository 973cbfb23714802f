/*
 * Robolectric tests of team browsing and management: drawer search, the team page and its players
 * and events tabs, creation with form checks, editing, the logo from camera or gallery, deletion
 * and reporting. Each test calls TestSupport.forgetFileProviderRoots, then seed(true), which
 * returns the team id. Failures are forced by StubServer.answerNext on one named call. The two
 * race tests hold the server store's class lock so that answers wait until both searches are sent.
 */
package fr.valvitia.fragments.equipes;

import static fr.valvitia.fragments.equipes.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.evenements.SFFicheEvenementFragment;
import fr.valvitia.fragments.profil.SFProfilFragment;
import fr.valvitia.fragments.signalement.SFSignalementFragment;
import fr.valvitia.models.SFTeam;
import fr.valvitia.stubserver.StubServer;
import fr.valvitia.webservices.SFWebServices;

/** Browsing teams, the team page and its tabs, and the captain's create, edit, logo and delete; reporting a team. */
@RunWith(RobolectricTestRunner.class)
public class SFGestionTest {

    /**
     * Seeded team's id; compared with the captain's team id and used to read the logo back from
     * the server.
     */
    private long teamId;

    @Before
    public void setUp() throws Exception {
        TestSupport.forgetFileProviderRoots();
        teamId = seed(true);
    }

    /** The drawer's team search, then a tap on a row. */
    private static void openFromSearch(SFMainActivity main, String search, int rows) {
        TestSupport.click(main, R.id.rechercherLayout);
        ListView list = (ListView) find(main, R.id.equipesListView);
        if (search != null) {
            TestSupport.waitFor(() -> list.getAdapter() != null);
            search(main, search);
        }
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == rows);
        clickRow(list, 0);
        loaded(main);
    }

    /**
     * Passes only if validating stops on the given error message in the form's error label.
     */
    private static void valider(SFMainActivity main, int error) {
        tap(main, R.id.validerTextView);
        TestSupport.waitFor(() -> text(find(main, R.id.errorTextView)).equals(message(error)));
    }

    @Test
    public void browseAndSearchTeams() throws Exception {
        TestSupport.team(other, "Les Loups");
        SFMainActivity paul = signIn(PLAYER);
        // A lower-case part of the name is enough to find exactly one team.
        openFromSearch(paul, "loup", 1);
        assertEquals("Les Loups", text(header(paul, R.id.nomTextView)));
        assertEquals(message(R.string.Ville) + " : Lyon - 69001", text(header(paul, R.id.lieuTextView)));
        // A team made through TestSupport.team counts one member.
        assertEquals(message(R.string.Membres) + " : 1", text(header(paul, R.id.membresTextView)));
    }

    @Test
    public void teamListsSkipEntriesThatAreNotTeams() throws Exception {
        // The page's data array starts with the number 1, then the first real team, as in
        // {"data":[1,{...}]}. The number is not a team and must be skipped, leaving one row.
        String page = "{\"data\":[1," + SFWebServices.getAllTeamsWithPage(captain, 1).getResultDict().getJSONArray("data").get(0) + "]}";
        SFMainActivity zoe = signIn(OTHER);
        // The same doctored body answers both the list load and, below, the search.
        StubServer.answerNext("getAllTeamsWithPage", 200, page);
        TestSupport.click(zoe, R.id.rechercherLayout);
        ListView list = (ListView) find(zoe, R.id.equipesListView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
        StubServer.answerNext("searchTeam", 200, page);
        search(zoe, "aigle");
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 1);
    }

    @Test
    public void aSecondTeamSearchReplacesTheFirst() throws Exception {
        TestSupport.team(other, "Les Loups");
        SFMainActivity paul = signIn(PLAYER);
        // the stand-in server, whose calls share this lock, answers the list and the first search after the second is sent
        synchronized (Class.forName("fr.valvitia.stubserver.Store")) {
            TestSupport.click(paul, R.id.rechercherLayout);
            search(paul, "aigle");
            search(paul, "loup");
        }
        Thread.sleep(500); // every call answered
        ListView list = (ListView) find(paul, R.id.equipesListView);
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Only the second search's result is kept, though the first was still unanswered when the
        // second was sent.
        assertEquals(1, list.getCount());
        assertEquals("Les Loups", ((SFTeam) list.getItemAtPosition(0)).getName());
    }

    @Test
    public void teamPagePlayersAndEventsTabs() throws Exception {
        // The captain creates a tournament and joins it, so the team's events tab has an event to
        // list.
        long eventId = TestSupport.id(SFWebServices.addEventTournoiDate(captain, TestSupport.day(30, 18), "Paris", 48.85, 2.35, 4, 5, 0, "Tournoi"), "event", "id");
        SFWebServices.particpateEventTournoi(captain, eventId);
        SFMainActivity carole = signIn(CAPTAIN);
        ListView list = teamsTab(carole);
        tap(header(carole, R.id.evenementsLayout));
        // Two rows for one event: the leading row, then the event at position 1.
        assertEquals(2, list.getAdapter().getCount());
        clickRow(list, 1);
        TestSupport.waitFor(() -> TestSupport.top(carole) instanceof SFFicheEvenementFragment);
        // Back returns to the team page, where position 1 of the players tab opens a profile.
        TestSupport.click(carole, R.id.backImageView);
        tap(header(carole, R.id.joueursLayout));
        clickRow(list, 1);
        assertTrue(TestSupport.top(carole) instanceof SFProfilFragment);
    }

    @Test
    public void createTeamAfterEachMissingFieldAndATakenName() {
        SFMainActivity zoe = signIn(OTHER);
        TestSupport.click(zoe, R.id.profilLayout);
        tap(zoe, R.id.equipeProfilLayout);
        assertTrue(TestSupport.top(zoe) instanceof SFAddEquipeFragment);
        // The form checks one thing per attempt, in this order: name, postal code, city, then the
        // server's taken-name reply.
        valider(zoe, R.string.Merci_de_saisir_le_nom_de_l_equipe);
        TestSupport.fill(zoe, R.id.nomEditText, "Les Aigles");
        valider(zoe, R.string.Merci_de_renseigner_le_code_postal_de_l_equipe);
        TestSupport.fill(zoe, R.id.zipcodeEditText, "69001");
        valider(zoe, R.string.Merci_de_renseigner_la_ville_de_l_equipe);
        TestSupport.fill(zoe, R.id.cityEditText, "Lyon");
        // "Les Aigles" is the seeded team's name, so the server refuses it.
        valider(zoe, R.string.Ce_nom_d_equipe_est_deja_utilise);
        TestSupport.fill(zoe, R.id.nomEditText, "Les Loups");
        tap(zoe, R.id.validerTextView);
        TestSupport.waitFor(() -> TestSupport.top(zoe) instanceof SFProfilFragment);
        assertTrue(me(zoe).isCaptain());
        teamsTab(zoe);
        assertEquals("Les Loups", text(header(zoe, R.id.nomTextView)));
        // The new team's captain sees the photo button on his team page.
        assertEquals(View.VISIBLE, header(zoe, R.id.btnPhotoImageView).getVisibility());
    }

    @Test
    public void createTeamLeftDuringAFailureThenAnsweredWithoutBody() {
        SFMainActivity zoe = signIn(OTHER);
        TestSupport.click(zoe, R.id.profilLayout);
        // First pass: a 500 with back pressed before the answer. Second pass: a 201 with an empty
        // body. Both must end on the profile with loading hidden.
        for (int status : new int[] {500, 201}) {
            tap(zoe, R.id.equipeProfilLayout);
            TestSupport.fill(zoe, R.id.nomEditText, "Les Loups");
            TestSupport.fill(zoe, R.id.zipcodeEditText, "69001");
            TestSupport.fill(zoe, R.id.cityEditText, "Lyon");
            StubServer.answerNext("createTeam", status, "");
            // Clicked directly, so on the 500 pass back is pressed while the call is still out.
            find(zoe, R.id.validerTextView).performClick();
            if (status == 500) {
                zoe.onBackPressed();
            }
            TestSupport.waitFor(() -> zoe.mainLoadingLayout.getVisibility() == View.GONE && TestSupport.top(zoe) instanceof SFProfilFragment);
        }
    }

    @Test
    public void captainEditsHisTeam() {
        SFMainActivity carole = signIn(CAPTAIN);
        // For a captain, menu entry 0 opens the edit screen; for a member it opens the chat, as
        // SFDiscussionEquipeTest shows.
        teamMenu(carole, 0);
        assertTrue(TestSupport.top(carole) instanceof SFEditEquipeFragment);
        assertEquals("Les Aigles", text(find(carole, R.id.nomEditText)));
        TestSupport.fill(carole, R.id.zipcodeEditText, "13001");
        TestSupport.fill(carole, R.id.cityEditText, "Marseille");
        tap(carole, R.id.validerTextView);
        loaded(carole);
        assertEquals("Les Aigles", text(header(carole, R.id.nomTextView)));
        assertEquals(message(R.string.Ville) + " : Marseille - 13001", text(header(carole, R.id.lieuTextView)));
    }

    /**
     * A 400 by 300 PNG, written over the camera's target file or used as the gallery image.
     */
    private static void picture(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The photo button, a source (0 camera, 1 gallery), the picture given back; returns the team's logo then. */
    private String newLogo(SFMainActivity carole, int source, Uri picked) throws Exception {
        tap(header(carole, R.id.btnPhotoImageView));
        pick(source);
        Intent request = shadowOf(carole).getNextStartedActivityForResult().intent;
        if (picked == null) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            // Takes the first file in the pictures directory as the camera's target and writes a
            // real image into it.
            picture(carole.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0]);
        }
        // For the camera the result intent carries null data.
        shadowOf(carole).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        TestSupport.waitFor(() -> carole.mainLoadingLayout.getVisibility() == View.GONE);
        return SFWebServices.getTeam(captain, teamId).getResultDict().getJSONObject("data").getString("logo");
    }

    @Test
    public void captainChangesTheLogoFromCameraThenGallery() throws Exception {
        // IMAGE_PATH is a static field; when its directory can't be made it points to the test
        // classpath root, and it keeps that value afterwards.
        File images = new File(SFEquipeFragment.IMAGE_PATH);
        if (!images.isDirectory() && !images.mkdirs()) {
            SFEquipeFragment.IMAGE_PATH = TestSupport.class.getResource("/").getPath();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The gallery provider is registered under test.gallery, the authority of the content URI
        // given back below.
        Robolectric.buildContentProvider(TestSupport.Gallery.class).create("test.gallery");
        // The provider hands back this path for the picked image.
        TestSupport.Gallery.path = new File(SFEquipeFragment.IMAGE_PATH, "galerie.png").getPath();
        picture(new File(TestSupport.Gallery.path));
        SFMainActivity carole = signIn(CAPTAIN);
        teamsTab(carole);
        String shot = newLogo(carole, 0, null);
        // The camera gives a non-empty logo, and the gallery then gives a different one.
        assertNotEquals("", shot);
        assertNotEquals(shot, newLogo(carole, 1, Uri.parse("content://test.gallery/1")));
    }

    @Test
    public void galleryPictureWithoutPathKeepsTheLogo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.buildContentProvider(TestSupport.Gallery.class).create("test.gallery");
        // With no path from the provider, the upload can't happen and the logo must stay as it
        // was.
        TestSupport.Gallery.path = null;
        SFMainActivity carole = signIn(CAPTAIN);
        teamsTab(carole);
        String logo = SFWebServices.getTeam(captain, teamId).getResultDict().getJSONObject("data").getString("logo");
        assertEquals(logo, newLogo(carole, 1, Uri.parse("content://test.gallery/1")));
    }

    @Test
    public void captainDeletesHisTeam() throws Exception {
        SFMainActivity carole = signIn(CAPTAIN);
        // For a captain, menu entry 1 deletes the team after confirmation.
        teamMenu(carole, 1);
        ok(R.string.Etes_vous_certain_de_vouloir_supprimer_votre_equipe);
        TestSupport.waitFor(() -> TestSupport.top(carole) instanceof SFProfilFragment);
        assertEquals(0, me(carole).getTeamId());
        // Deleting removes the only team, sets the member's team_state to -1 and sends him a
        // type-8 notification.
        assertEquals(0, SFWebServices.getAllTeamsWithPage(captain, 1).getResultDict().getJSONArray("data").length());
        assertEquals(-1, user(player).getInt("team_state"));
        assertEquals(1, notifs(player, 8));
    }

    @Test
    public void deletionRefusedByTheServerKeepsTheTeam() {
        SFMainActivity carole = signIn(CAPTAIN);
        teamMenu(carole, 1);
        // Set after the menu opens but before confirming, so only deleteTeam fails.
        StubServer.answerNext("deleteTeam", 500, "");
        ok(R.string.Etes_vous_certain_de_vouloir_supprimer_votre_equipe);
        ok(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement);
        assertEquals(teamId, me(carole).getTeamId());
    }

    @Test
    public void playerReportsATeam() {
        SFMainActivity zoe = signIn(OTHER);
        openFromSearch(zoe, null, 1);
        // On another user's team page the header menu icon opens the report screen.
        tap(header(zoe, R.id.menuImageView));
        assertTrue(TestSupport.top(zoe) instanceof SFSignalementFragment);
        TestSupport.fill(zoe, R.id.descriptionEditText, "Propos insultants");
        tap(zoe, R.id.validerTextView);
        ok(R.string.Merci_pour_votre_signalement);
        assertTrue(TestSupport.top(zoe) instanceof SFProfilFragment);
    }
}

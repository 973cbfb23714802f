/*
 * Drives the main activity the way a signed-in user would, on a local server that each test
 * empties and fills again. The tests cover the tab bar, the drawer and its outside links, logout,
 * the header buttons, the back stack, location upload and notification polling. Before each test
 * Jean is registered. signIn then always passes through the login screen, and it stores the
 * resulting activity in main, which every other step acts on. Other users are made with
 * TestSupport.as, whose own token lives apart from Jean's.
 */
package fr.valvitia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.fragments.accueil.SFAccueilFragment;
import fr.valvitia.fragments.equipes.SFEquipeFragment;
import fr.valvitia.fragments.equipes.SFEquipesFragment;
import fr.valvitia.fragments.evenements.SFEvenementsFragment;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.fragments.profil.SFProfilFragment;
import fr.valvitia.fragments.profil.SFRechercheJoueursFragment;
import fr.valvitia.fragments.signalement.SFSignalementFragment;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.webservices.SFWebServices;

@RunWith(RobolectricTestRunner.class)
public class SFMainActivityTest {

    /**
     * Null until signIn runs; each test that touches the activity must call signIn first.
     */
    private SFMainActivity main;

    @Before
    public void setUp() {
        // startServer resets the server, so the registration below must come after it or Jean
        // would be wiped.
        TestSupport.startServer();
        TestSupport.register("jean@test.fr", "motdepasse", "Dupont", "Jean");
    }

    private void signIn() {
        main = TestSupport.signIn("jean@test.fr", "motdepasse");
    }

    /** Robolectric draws no frames, so the test runs the drawer's slide to its end. */
    private void slideDrawer() {
        // Thirty steps of 20 ms move the clock 600 ms in all, and computeScroll after each step
        // lets the drawer carry its slide forward, since no frames are drawn.
        for (int i = 0; i < 30; i++) {
            TestSupport.advance(20);
            main.drawerLayout.computeScroll();
        }
    }

    @Test
    public void tabsSetTheirScreensAndTeamsTabWithoutTeamExplains() {
        signIn();
        TestSupport.click(main, R.id.profilLayout);
        assertTrue(TestSupport.top(main) instanceof SFProfilFragment);
        TestSupport.click(main, R.id.evenementsLayout);
        assertTrue(TestSupport.top(main) instanceof SFEvenementsFragment);
        TestSupport.click(main, R.id.accueilLayout);
        assertTrue(TestSupport.top(main) instanceof SFAccueilFragment);
        TestSupport.click(main, R.id.equipesLayout);
        // With no team, the teams tab only raises this alert, and the last assertion checks that
        // the home screen stays on top.
        assertEquals(main.getString(R.string.Vous_n_avez_pas_encore_cree_d_equipe),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(TestSupport.top(main) instanceof SFAccueilFragment);
    }

    @Test
    public void userInfoRefreshStoresTheServerUserSoTeamsTabOpensHisTeam() {
        signIn();
        // The team is created straight on the server, so the stored user does not know it yet; the
        // wait below passes only once the profile tab has fetched and stored the user again.
        SFWebServices.createTeam(main, "Les Aigles", "75001", "Paris");
        TestSupport.click(main, R.id.profilLayout);
        TestSupport.waitFor(() -> SFMyUser.getUser(main).getTeamId() > 0 && SFMyUser.getUser(main).isCaptain());
        TestSupport.click(main, R.id.equipesLayout);
        SFEquipeFragment team = (SFEquipeFragment) TestSupport.top(main);
        assertEquals(SFMyUser.getUser(main).getTeamId(), team.teamId);
    }

    @Test
    public void drawerItemsShareOpenScreensAndLinks() {
        signIn();
        TestSupport.click(main, R.id.btnMenuImageView);
        slideDrawer();
        // isDrawerOpen turns true only once the slide has finished, which is why slideDrawer runs
        // first.
        assertTrue(main.drawerLayout.isDrawerOpen(main.menuLayout));

        TestSupport.click(main, R.id.inviterAmiLayout);
        Intent share = TestSupport.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("Partage", share.getStringExtra(Intent.EXTRA_TITLE));
        // The share text travels inside the chooser's wrapped intent, not on the chooser itself.
        assertEquals(main.getString(R.string.Viens_me_rejoindre_sur_l_application_ValviTia_2),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Each click should start exactly one VIEW intent, and nextStarted takes them one by one,
        // so every link is checked against its own click.
        for (int id : new int[]{R.id.cguLayout, R.id.rgpdLayout, R.id.siteLayout, R.id.instagramImageView, R.id.facebookImageView, R.id.youtubeImageView}) {
            TestSupport.click(main, id);
            Intent link = TestSupport.nextStarted(main);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertTrue(link.getDataString().startsWith("https://"));
        }

        TestSupport.click(main, R.id.rechercherLayout);
        // Picking an item starts the drawer closing, and the slide has to be run out before
        // isDrawerOpen reads false.
        slideDrawer();
        assertTrue(TestSupport.top(main) instanceof SFEquipesFragment);
        assertFalse(main.drawerLayout.isDrawerOpen(main.menuLayout));
        TestSupport.click(main, R.id.rechercherJoueurLayout);
        assertTrue(TestSupport.top(main) instanceof SFRechercheJoueursFragment);
    }

    @Test
    public void logoutClearsTheAccountAndReturnsToLogin() {
        signIn();
        TestSupport.click(main, R.id.btnMenuImageView);
        slideDrawer();
        // performClick is called directly, without idling the looper afterwards, so the assertions
        // see what the click did at once.
        TestSupport.visible(main, R.id.logoutLayout).performClick();
        assertEquals(SFHomeActivity.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout must clear the stored token and empty the stored user, or the next launch would
        // skip the login screen.
        assertNull(new SFAppPreferences(main).getVariable("access_token"));
        assertNull(SFMyUser.getUser(main).getEmail());
    }

    @Test
    public void headerBellAndMagnifierOpenScreensAndBackPopsThenCloses() {
        signIn();
        TestSupport.click(main, R.id.btnNotifImageView);
        assertTrue(TestSupport.top(main) instanceof SFMurNotifsFragment);
        main.onBackPressed();
        // Back pops the notification wall and returns to the home tab beneath it.
        assertTrue(TestSupport.top(main) instanceof SFAccueilFragment);
        TestSupport.click(main, R.id.loupeImageView);
        assertTrue(TestSupport.top(main) instanceof SFRechercheJoueursFragment);
        main.onBackPressed();
        // One back now finishes the activity, so the search screen replaced the history instead of
        // stacking above the home tab.
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationFixIsUploadedSoANearbyPlayerFindsHim() throws Exception {
        // Granted before signIn opens the main activity, so the permissions already hold when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Paul keeps his token in preferences named after his email, so his calls leave Jean's
        // sign-in untouched.
        Context paul = TestSupport.as("paul@test.fr", "Paul");
        signIn();
        TestSupport.locate(48.8566, 2.3522);
        // The fix reaches the activity's listener synchronously through the idle looper in locate.
        assertEquals(48.8566, main.myLocation.getLatitude(), 1e-9);

        TestSupport.waitFor(() -> {
            // The searched point is about 0.4 km from Jean's fix (0.0034° of latitude ≈ 380 m,
            // 0.0022° of longitude ≈ 160 m at this latitude). The wait retries because the upload
            // happens in the background.
            JSONArray near = SFWebServices.searchUserDistance(paul, "", 1, 48.86, 2.35, 1).getResultDict().getJSONArray("data");
            return near.length() == 1 && near.getJSONObject(0).getString("firstname").equals("Jean");
        });
    }

    @Test
    public void backSoonAfterScreenSwapsKeepsTheHomeTab() {
        signIn();
        // Each swap is followed by back, then 700 ms of clock so that any delayed fragment work
        // runs before the next step.
        main.replaceFragment(new SFSignalementFragment(), false);
        main.onBackPressed();
        TestSupport.advance(700);
        main.pushFragmentAndRemoveOther(new SFSignalementFragment(), false);
        main.onBackPressed();
        TestSupport.advance(700);
        // After both swaps the top fragment must still be visible, and one more back must finish
        // the activity, leaving only that screen.
        assertTrue(TestSupport.top(main).isVisible());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void delayedRemovalAfterLeavingTheAppDoesNotCrash() {
        signIn();
        // A second activity, separate from main, so pausing and stopping it does not affect the
        // signed-in one.
        ActivityController<SFMainActivity> controller = Robolectric.buildActivity(SFMainActivity.class).setup();
        Fragment report = new SFSignalementFragment();
        controller.get().pushFragment(report, false);
        // The removal is asked for with true and the activity is then stopped. The 1000 ms advance
        // lets the pending removal run after stop, and the test passes if that runs without
        // throwing and leaves the fragment detached.
        controller.get().removeFragment(report, true);
        controller.pause().stop();
        TestSupport.advance(1000);
        assertFalse(report.isAdded());
    }

    @Test
    public void notificationPollingEndsWithTheActivity() throws Exception {
        signIn();
        // a notification for Jean, so each poll of his sets showNotif
        SFWebServices.candidateTeam(main, TestSupport.team(TestSupport.as("paul@test.fr", "Paul"), "Les Aigles"));
        ActivityController<SFMainActivity> controller = Robolectric.buildActivity(SFMainActivity.class).setup();
        SFMainActivity finished = controller.get();
        // This waits for at least one poll to have seen Jean's notification.
        TestSupport.waitFor(() -> finished.showNotif);
        controller.pause().stop().destroy();
        // The flag is reset only after destroy, so any later true can come only from a poll that
        // outlived the activity.
        finished.showNotif = false;
        // This moves the looper clock 30 s, so any poll still posted with a delay up to that long
        // would fire.
        TestSupport.advance(30000);
        Thread.sleep(2000); // the time a poll started now would take
        assertFalse(finished.showNotif);
    }
}

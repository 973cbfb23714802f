/*
 * Checks the first run end to end: the launcher's splash hides after launch, the login screen
 * shows, and signing in with a registered account opens the home tab. The stored user is then read
 * back to confirm the sign-in filled it.
 */
package fr.valvitia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.valvitia.R;
import fr.valvitia.TestSupport;
import fr.valvitia.fragments.accueil.SFAccueilFragment;

@RunWith(RobolectricTestRunner.class)
public class SFStartTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        TestSupport.register("jean@test.fr", "motdepasse", "Dupont", "Jean");
    }

    @Test
    public void splashGivesWayToLoginThenSignInOpensHomeTab() {
        SFHomeActivity home = TestSupport.launch();
        // launch has already moved the clock 2 s, which is past the splash.
        assertEquals(View.GONE, home.findViewById(R.id.splashLayout).getVisibility());
        assertTrue(home.findViewById(R.id.seConnecterTextView).isShown());

        // signIn clears the token and launches a fresh home activity of its own, so the one above
        // is only checked and not reused.
        SFMainActivity main = TestSupport.signIn("jean@test.fr", "motdepasse");
        assertTrue(TestSupport.top(main) instanceof SFAccueilFragment);
        // The first name comes from the user stored at sign-in and must match the registration in
        // setUp.
        assertEquals("Jean", fr.valvitia.models.SFMyUser.getUser(main).getFirstname());
    }
}

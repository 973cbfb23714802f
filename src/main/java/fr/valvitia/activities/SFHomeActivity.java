/*
 * Entry screen that applies the saved or detected app language and shows a splash for two seconds.
 * After the splash it either skips to SFMainActivity when an access token is stored, or hides the
 * splash to reveal the login fragment. In onCreate the language is applied before the login
 * fragment is set, so the fragment resolves its strings in that language. The delayed check also
 * needs the splash layout that initViews looks up. goToApplication tags the OneSignal user with
 * the current user id, then enters the main activity and closes this one.
 */
package fr.valvitia.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.onesignal.OneSignal;

import fr.valvitia.R;
import fr.valvitia.fragments.home.SFLoginFragment;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.utils.SFAppPreferences;

import java.util.Locale;

public class SFHomeActivity extends SFSuperHomeActivity {

    // PUBLIC FIELDS

    public LayoutInflater mInflater;
    public RelativeLayout mainLoadingLayout;
    public static boolean ISDEBUG = false;

    // PRIVATE FIELDS

    private RelativeLayout splashLayout;

    // ACTIVITY LIFECYCLE

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        loadLanguage();
        initViews();
        setFragment(new SFLoginFragment(), false);
    }

    private void loadLanguage() {

        SFAppPreferences mAppPrefs = new SFAppPreferences(this);

        // A language is detected only when none is stored yet: a device language of fr is kept,
        // while any other, such as de, falls back to en. Later launches reuse the stored choice.
        if (mAppPrefs.language() == null) {
            String language = java.util.Locale.getDefault().getLanguage();
            if (language.equals("fr"))
                mAppPrefs.saveLanguage("fr");
            else if (language.equals("en")){
                mAppPrefs.saveLanguage("en");

            } else {
                mAppPrefs.saveLanguage("en");

            }
        }
        // updateConfiguration on the base context's resources makes resource lookups from this
        // context use the locale, and Locale.setDefault changes the process-wide default too.
        Locale locale = new Locale(mAppPrefs.language());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources()
                .updateConfiguration(
                        config,
                        getBaseContext().getResources()
                                .getDisplayMetrics());

    }

    private void initViews() {

        mainLoadingLayout = (RelativeLayout) findViewById(R.id.mainLoadingLayout);
        splashLayout = (RelativeLayout) findViewById(R.id.splashLayout);

        // After the splash delay, go straight to the app if already logged in
        new Handler().postDelayed(new Runnable() {

            @Override

            public void run() {

                // The user may have quit with Back during the splash.
                if (isFinishing()) {
                    // Returning here keeps a finishing activity from starting SFMainActivity.
                    return;
                }
                SFAppPreferences appPrefs = new SFAppPreferences(SFHomeActivity.this);
                String token = appPrefs
                        .getVariable("access_token");

                // A stored access token counts as being logged in. Finishing this activity means
                // Back from the main activity does not return to the splash.
                if (token != null) {
                    startActivity(new Intent(SFHomeActivity.this, SFMainActivity.class));
                    finish();
                } else {
                    // Without a token, hiding the splash uncovers the login fragment set in
                    // onCreate.
                    splashLayout.setVisibility(View.GONE);
                }
            }
        }, 2000);
    }

    // PUBLIC METHODS

    public void goToApplication() {
        // Concatenating onto an empty string turns the numeric id into the String tag value.
        OneSignal.getUser().addTag("user_id", "" + SFMyUser.getUser(this).getIdUser());

        startActivity(new Intent(SFHomeActivity.this, SFMainActivity.class));
        finish();
    }
}

/*
 * Main screen that swaps content fragments from a tab bar and a side drawer menu, tracks the
 * device position and reports it to the server, and keeps the stored user profile current.
 * onCreate lays out the views, wires every click listener, starts a notification poll that repeats
 * every 30 seconds and opens the notifications wall if the launch intent carries a "notif" extra,
 * then asks for location permissions. Each location fix is kept in myLocation, sent by
 * UpdatePosition on a background thread and reported to the home fragment if one is set. Each
 * resume refetches the user through GetUserInfo and restarts location at most once per 30 minutes.
 * Permission and activity results are forwarded to the profile and team fragments when those
 * fields are set.
 */
package fr.valvitia.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import fr.valvitia.R;
import fr.valvitia.fragments.accueil.SFAccueilFragment;
import fr.valvitia.fragments.equipes.SFEquipeFragment;
import fr.valvitia.fragments.equipes.SFEquipesFragment;
import fr.valvitia.fragments.evenements.SFEvenementsFragment;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.fragments.profil.SFProfilFragment;
import fr.valvitia.fragments.profil.SFRechercheJoueursFragment;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.webservices.SFWebServices;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener for both the GPS and network providers; it is registered in
 * startLocation and unregistered on the first fix and in onDestroy.
 */
public class SFMainActivity extends SFSuperMainActivity implements LocationListener {

    public static boolean ISDEBUG = true;
    /**
     * initViews creates this folder with File.mkdir, which only creates the last path level and
     * whose boolean result is ignored, so an existing folder is not an error.
     */
    public static String IMAGE_PATH = "/data/data/fr.valvitia/images/";
    public static int kTypePlaisir = 1;
    public static int kTypeCompetition = 2;
    /**
     * This class only ever sets this to true, from the background thread of GetNotifs, and never
     * clears it.
     */
    public boolean showNotif;

    /**
     * One request code is used for both the coarse and the fine request, so
     * onRequestPermissionsResult cannot tell which one answered and simply calls startLocation
     * again.
     */
    public static final int PERMISSIONS_REQUEST_LOCALISATION = 14224;
    /**
     * Assigned in startLocation, which onCreate calls, so it is set before onDestroy calls
     * removeUpdates on it.
     */
    private LocationManager lm;
    /**
     * Built while the activity is constructed on the main thread, so the delayed poll runnables
     * run on the UI thread; onDestroy clears every pending one.
     */
    private final Handler notifsHandler = new Handler();

    public RelativeLayout mainLoadingLayout;
    public LayoutInflater mInflater;
    /**
     * This class only reads these fragment fields, apart from nulling profilFragment and
     * equipeFragment after forwarding an activity result; equipesAction uses a local of the same
     * name and does not set the field.
     */
    public SFAccueilFragment accueilFragment;
    public SFEquipeFragment equipeFragment;
    public SFProfilFragment profilFragment;
    /**
     * Null until the first fix arrives; UpdatePosition reads it later on a background thread.
     */
    public Location myLocation;
    public DrawerLayout drawerLayout;
    public RelativeLayout menuLayout;
    public RelativeLayout tabbarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initViews, whose findViewById calls return null without
        // the layout; startLocation runs last, once the views exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        startLocation();
    }

    @Override
    protected void onDestroy() {
        // Ends the notification polling loop and the location updates, which would otherwise keep
        // this activity and run on after it is finished or re-created.
        notifsHandler.removeCallbacksAndMessages(null);
        // Safe to call because onCreate already ran startLocation, which assigned lm.
        lm.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The launch intent is handled in initViews; intents delivered to the running activity
        // arrive here and get the same "notif" check.
        Bundle bundle = intent.getExtras();
        if (bundle != null){
            if (bundle.getString("notif") != null){
                pushMessage();
            }
        }
    }

    /**
     * Every lookup is cast straight to its layout type and used, so each id must exist in
     * activity_main with that view type or a click listener call fails.
     */
    private void initViews() {
        File folder = new File(IMAGE_PATH);
        folder.mkdir();
        mInflater = LayoutInflater.from(this);
        mainLoadingLayout = (RelativeLayout)findViewById(R.id.mainLoadingLayout);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        menuLayout = (RelativeLayout)findViewById(R.id.menuLayout);
        tabbarLayout = (RelativeLayout)findViewById(R.id.tabbarLayout);

        // ACCUEIL
        setFragment(new SFAccueilFragment(), false);

        RelativeLayout accueilLayout = (RelativeLayout)findViewById(R.id.accueilLayout);
        RelativeLayout profilLayout = (RelativeLayout)findViewById(R.id.profilLayout);
        RelativeLayout equipesLayout = (RelativeLayout)findViewById(R.id.equipesLayout);
        RelativeLayout evenementsLayout = (RelativeLayout)findViewById(R.id.evenementsLayout);
        // Each tab builds a fresh fragment on every tap and passes false to setFragment, like the
        // drawer items.
        accueilLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                accueilAction();
            }
        });
        profilLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                profilAction();
            }
        });
        equipesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                equipesAction();
            }
        });
        evenementsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                evenementsAction();
            }
        });

        // MENU
        LinearLayout inviterAmiLayout = (LinearLayout)findViewById(R.id.inviterAmiLayout);
        // Shares a fixed invitation text through the system chooser, so the user picks the target
        // app each time.
        inviterAmiLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = getString(R.string.Viens_me_rejoindre_sur_l_application_ValviTia_2);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, "Partage"));
            }
        });
        TextView inviterAmiTextView = (TextView)findViewById(R.id.inviterAmiTextView);
        inviterAmiTextView.setTypeface(SFFonts.getHEEBOMEDIUM(this));

        LinearLayout rechercherLayout = (LinearLayout)findViewById(R.id.rechercherLayout);
        // Opens the team list and closes the drawer after the swap, so the new content shows
        // behind the closing menu.
        rechercherLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SFEquipesFragment equipesFragment = new SFEquipesFragment();
                setFragment(equipesFragment, false);
                drawerLayout.closeDrawer(menuLayout);

            }
        });
        TextView rechercherTextView = (TextView)findViewById(R.id.rechercherTextView);
        rechercherTextView.setTypeface(SFFonts.getHEEBOMEDIUM(this));

        LinearLayout rechercherJoueurLayout = (LinearLayout)findViewById(R.id.rechercherJoueurLayout);
        // Same pattern as the team search item, but opening the player search fragment.
        rechercherJoueurLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                SFRechercheJoueursFragment rechercheJoueursFragment = new SFRechercheJoueursFragment();
                setFragment(rechercheJoueursFragment, false);
                drawerLayout.closeDrawer(menuLayout);

            }
        });
        TextView rechercherJoueurTextView = (TextView)findViewById(R.id.rechercherJoueurTextView);
        rechercherJoueurTextView.setTypeface(SFFonts.getHEEBOMEDIUM(this));

        LinearLayout cguLayout = (LinearLayout)findViewById(R.id.cguLayout);
        // The legal, privacy and site items each open an external web page with ACTION_VIEW and
        // leave the drawer open.
        cguLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sportsapp.example/conditions-generales-dutilisation/")));

            }
        });
        TextView cguAmiTextView = (TextView)findViewById(R.id.cguAmiTextView);
        cguAmiTextView.setTypeface(SFFonts.getHEEBOMEDIUM(this));

        LinearLayout rgpdLayout = (LinearLayout)findViewById(R.id.rgpdLayout);
        rgpdLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sportsapp.example/politique-de-cookies-ue/")));

            }
        });
        TextView rgpdTextView = (TextView)findViewById(R.id.rgpdTextView);
        rgpdTextView.setTypeface(SFFonts.getHEEBOMEDIUM(this));

        LinearLayout siteLayout = (LinearLayout)findViewById(R.id.siteLayout);
        siteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sportsapp.example/")));

            }
        });
        TextView siteTextView = (TextView)findViewById(R.id.siteTextView);
        siteTextView.setTypeface(SFFonts.getHEEBOMEDIUM(this));

        LinearLayout logoutLayout = (LinearLayout)findViewById(R.id.logoutLayout);
        // Tokens and the stored user are cleared before the home screen starts, and finish removes
        // this activity so Back cannot return to a logged-out main screen.
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SFAppPreferences appPref = new SFAppPreferences(SFMainActivity.this);
                appPref.saveVariable("access_token", null);
                appPref.saveVariable("refresh_token", null);
                SFMyUser.clearUser(SFMainActivity.this);
                Intent homeIntent = new Intent(SFMainActivity.this, SFHomeActivity.class);
                startActivity(homeIntent);
                finish();

            }
        });
        TextView logoutTextView = (TextView)findViewById(R.id.logoutTextView);
        logoutTextView.setTypeface(SFFonts.getHEEBOMEDIUM(this));

        // RESEAUX
        ImageView instagramImageView = (ImageView)findViewById(R.id.instagramImageView);
        ImageView facebookImageView = (ImageView)findViewById(R.id.facebookImageView);
        ImageView youtubeImageView = (ImageView)findViewById(R.id.youtubeImageView);
        // Each social icon opens its public profile page through ACTION_VIEW.
        instagramImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example_account")));
            }
        });
        facebookImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example_account")));
            }
        });
        youtubeImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtube.com/@example_account")));
            }
        });

        // Starts the notification polling loop that reschedules itself every 30 seconds until
        // onDestroy.
        new GetNotifs().startTask();

        // Intercept notif
        Bundle bundle = getIntent().getExtras();
        // The launch intent is checked only after the views and the poll loop are set up; later
        // intents go through onNewIntent.
        if (bundle != null){
            if (bundle.getString("notif") != null){
                pushMessage();
            }
        }
    }

    // TABBAR
    private void accueilAction() {
        setFragment(new SFAccueilFragment(), false);
    }

    public void profilAction() {
        setFragment(new SFProfilFragment(), false);
    }

    public void rechercheJoueurAction() {
        setFragment(new SFRechercheJoueursFragment(), false);
    }

    private void equipesAction() {
        // The team tab opens only when the stored team id is positive and the team state is
        // exactly 1: id 12 with state 1 opens team 12, id 12 with state 0 shows the dialog, and
        // GetUserInfo stores id 0 when the profile has no team object.
        if (SFMyUser.getUser(this).getTeamId() > 0 && SFMyUser.getUser(this).getTeamState() == 1){
            SFEquipeFragment equipeFragment = new SFEquipeFragment();
            equipeFragment.teamId = SFMyUser.getUser(this).getTeamId();
            setFragment(equipeFragment, false);
        } else {
            // The OK button's handler is empty, so tapping it just dismisses the dialog.
            AlertDialog dialog = new AlertDialog.Builder(this)

                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setMessage(getString(R.string.Vous_n_avez_pas_encore_cree_d_equipe)).create();

            dialog.show();
        }
    }

    public void evenementsAction() {
        setFragment(new SFEvenementsFragment(), false);
    }

    public void goToMyTeam(){
        // voirTeam is set before setFragment, so the profile fragment already sees the flag when
        // it is attached.
        SFProfilFragment profilFragment = new SFProfilFragment();
        profilFragment.voirTeam = true;
        setFragment(profilFragment, false);
    }

    //LOCATION
    public void startLocation(){
        // Permissions are requested one at a time: if coarse is missing only coarse is asked for,
        // and a grant re-enters this method through onRequestPermissionsResult, which then asks
        // for fine; only with both granted are updates registered. A denial ends the chain until
        // the next call from onResume.
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        int permissionCheckCoarse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permissionCheckCoarse != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_LOCALISATION);
        }else{
            int permissionCheckFine = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionCheckFine != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_LOCALISATION);
            }else{
                // GPS is used only when enabled, while network updates are always requested; both
                // use a 10000 ms minimum interval and a 0 m minimum distance.
                if (lm.isProviderEnabled( LocationManager.GPS_PROVIDER ))
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
                lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 10000, 0, this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_LOCALISATION){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startLocation();
            }
        }

        // Forwarded to the fragments for every request code, not only the location one.
        if (profilFragment != null){
            profilFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (equipeFragment != null){
            equipeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    public void pushMessage(){
        pushFragment(new SFMurNotifsFragment(), false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((SFApplication)getApplication()).mainActivity = this;

        SFAppPreferences appPref = new SFAppPreferences(this);
        getUserInfo();
        // With no stored time, now is saved and location starts; on the first resume this repeats
        // the startLocation call already made in onCreate.
        if (appPref.getVariable("UpdateDatas") == null){
            appPref.saveVariable("UpdateDatas", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
            startLocation();
        }else{
            String lastDateStr = appPref.getVariable("UpdateDatas");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date lastDate = null;
            try {
                lastDate = dateFormat.parse(lastDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            int secs = 1800;
            // Both times are cut to whole seconds so the gap compares with secs: a value stored
            // 1200 seconds ago gives 1200, not above 1800, so nothing restarts; one stored 1860
            // seconds ago restarts location and stores the new time.
            int date1 = (int) (new Date().getTime() / 1000);
            int date2 = (int) (lastDate.getTime() / 1000);
            if (secs < (date1 - date2)){
                appPref.saveVariable("UpdateDatas", dateFormat.format(new Date()));
                startLocation();
            }
        }
    }

    public void getUserInfo() {
        new GetUserInfo().startTask();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The fragments hold the result handling; each is cleared after one forwarded result, so a
        // later result reaches it only if unshown code sets the field again.
        super.onActivityResult(requestCode, resultCode, data);

        if (profilFragment != null){
            profilFragment.onActivityResult(requestCode, resultCode, data);
            profilFragment = null;
        }
        if (equipeFragment != null){
            equipeFragment.onActivityResult(requestCode, resultCode, data);
            equipeFragment = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        int permissionCheckCoarse = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if(permissionCheckCoarse == PackageManager.PERMISSION_GRANTED) {
            lm.removeUpdates(this);
        }
        myLocation = location;
        // The task reads myLocation when it runs, so a newer fix arriving first would be the one
        // sent.
        new UpdatePosition().startTask();
        if (accueilFragment != null){
            accueilFragment.locationOk();
        }

        System.out.println("LOGTAG myLocation ValviTia " + myLocation.getLatitude() + " " + myLocation.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (accueilFragment != null){
            accueilFragment.locationKO();
        }
    }

    /**
     * Sends the coordinates from myLocation to the server; the response is kept in resultFlux but
     * onPostExecute does nothing with it.
     */
    public class UpdatePosition extends SFAsyncTask {

        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SFWebServices.editLatitudeLongitude(SFMainActivity.this, myLocation.getLatitude(), myLocation.getLongitude());
            return null;
        }

        protected void onPostExecute(Void result) {
        }

    }

    public class GetNotifs extends SFAsyncTask {

        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread; the 0 argument is passed through to the web service
            // unchanged.
            resultFlux = SFWebServices.getNotifs(SFMainActivity.this, 0);

            if (resultFlux != null && resultFlux.getResultDict() != null){
                SFAppPreferences appPref = new SFAppPreferences(SFMainActivity.this);
                int nonlus = 0;
                // The unread count stored in "nb_notifs" defaults to 0 when absent, so any
                // positive server total sets the flag; with "3" stored, a total of 5 sets it and a
                // total of 3 leaves it as it was.
                if (appPref.getVariable("nb_notifs") != null){
                    nonlus = Integer.parseInt(appPref.getVariable("nb_notifs"));
                }
                try {
                    int total = resultFlux.getResultDict().getInt("total");
                    if (total > nonlus){
                        showNotif = true;
                    }
                } catch (JSONException e) {
                }
            }

            return null;
        }

        /**
         * Each run schedules the next one 30 seconds after it finishes, so polls never overlap;
         * the loop is started once from initViews and keeps rescheduling itself until the
         * activity is destroyed.
         */
        protected void onPostExecute(Void result) {
            // Covers a task that was already running when onDestroy cleared the handler: without
            // this check it would post a new poll after the activity is gone.
            if (isDestroyed()) {
                return;
            }
            // Poll notifications again in 30 seconds
            notifsHandler.postDelayed(new Runnable() {
                public void run() {
                    new GetNotifs().startTask();
                }
            }, 30000);
        }
    }

    /**
     * Fetches the profile in the background, then in onPostExecute on the UI thread copies each
     * field of the "data" object into SFMyUser. Every field has its own try so a missing or
     * mistyped key skips only that field; most fields then keep their previously stored value.
     */
    public class GetUserInfo extends SFAsyncTask {

        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SFWebServices.getUserInfo(SFMainActivity.this);
            return null;
        }

        protected void onPostExecute(Void result) {
            // A null result, or a result without a dictionary, leaves the stored user untouched.
            if (resultFlux != null && resultFlux.getResultDict() != null){
                SFAppPreferences appPref = new SFAppPreferences(SFMainActivity.this);
                JSONObject data = null;
                try {
                    // A response without a "data" object leaves data null, and nothing is saved.
                    data = resultFlux.getResultDict().getJSONObject("data");
                } catch (JSONException e) {
                }
                if (data != null) {
                    try {
                        SFMyUser.saveIdUser(data.getLong("id"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveBirthdate(data.getString("birthdate"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        // Stored as true only for the value 1; 0 or any other integer stores
                        // false.
                        SFMyUser.saveCaptain(data.getInt("captain") == 1, SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveCity(data.getString("city"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveDepartement(data.getString("department"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveEmail(data.getString("email"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveFirstname(data.getString("firstname"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveLastname(data.getString("lastname"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveNiveau(data.getInt("level"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveRatingLevel(data.getInt("rating_level"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveRatingBehavior(data.getInt("rating_behavior"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveLocale(data.getString("locale"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.savePosteId(data.getInt("poste_id"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveProfilImg(data.getString("profile_img"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        SFMyUser.saveSexe(data.getInt("sexe"), SFMainActivity.this);
                    } catch (JSONException e) {
                        // Unlike most fields, a missing sexe is overwritten with -1 rather than
                        // left stale.
                        SFMyUser.saveSexe(-1, SFMainActivity.this);
                    }
                    try {
                        SFMyUser.saveZipCode(data.getString("zipcode"), SFMainActivity.this);
                    } catch (JSONException e) {
                    }
                    try {
                        // A missing team, a JSON null team or a team without an integer id all
                        // throw here and store 0, which later makes equipesAction show its no-team
                        // dialog.
                        SFMyUser.saveTeamId(data.getJSONObject("team").getInt("id"), SFMainActivity.this);
                    } catch (JSONException e) {
                        SFMyUser.saveTeamId(0, SFMainActivity.this);
                    }
                    try {
                        SFMyUser.saveTeamState(data.getInt("team_state"), SFMainActivity.this);
                    } catch (JSONException e) {
                        // A missing team_state stores -1, which also fails the state == 1 check in
                        // equipesAction.
                        SFMyUser.saveTeamState(-1, SFMainActivity.this);
                    }
                }
            }
        }

    }

}

/*
 * Runs a sign-up form inside SFHomeActivity. initViews sizes the header images, styles the fields
 * and wires the buttons once the view exists. suivantAction checks the entries in order and shows
 * the first failure in a sliding error banner that closes itself after 5 s. A valid form pushes
 * SFConditionsFragment with a reference back to this fragment, and acceptConditions starts the
 * Inscription task; on success that task starts Connexion with the same email and password. Both
 * tasks store the returned user through SFMyUser, and Connexion also saves tokens and calls
 * goToApplication.
 */
package fr.valvitia.fragments.home;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFHomeActivity;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is null until onActivityCreated has run initViews, so the banner, keyboard and
 * validation methods must not be called before that.
 */
public class SFInscriptionFragment extends Fragment {

    /**
     * Set in onAttach by casting the context, so the fragment can only be attached to an
     * SFHomeActivity; any other host throws ClassCastException there.
     */
    private SFHomeActivity activity;
    private TextView dateNaissanceTextView;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText nomEditText;
    private EditText prenomEditText;

    /**
     * Null until a date is chosen: DatePickerFragment writes it directly. suivantAction refuses to
     * continue while it is null, and Inscription formats it for the request.
     */
    public Date dateNaissance;
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;
    /**
     * One handler serves every auto-close timer, so showErrorView can cancel the pending one
     * before posting a new one. It binds to the looper of the thread that constructs the fragment.
     */
    private final Handler closeErrorHandler = new Handler();

    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SFHomeActivity)context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inscription, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView() inside initViews returns the inflated layout.
        initViews();
    }

    public void initViews() {
        ImageView titleImageView = (ImageView) getView().findViewById(R.id.titleImageView);
        // The height keeps the 1242 by 557 proportion of the header at full screen width: a 1080
        // px wide screen gives 1080*557/1242 = 484 px after integer division.
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SFUtils.getScreenWidth(activity) * 557 / 1242);
        titleImageView.setLayoutParams(imageViewParams);

        ImageView btnBackImageView = (ImageView) getView().findViewById(R.id.btnBackImageView);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 30));
        // The top margin places the 30 dp button partway down the header. With the 484 px height
        // above, 484/1.6f = 302.5 is cast to 302 and then halved to 151 px.
        layoutParams.setMargins(SFUtils.getValueInDP(activity, 20), (int) (SFUtils.getScreenWidth(activity) * 557 / 1242 / 1.6f) / 2, 0, 0);
        btnBackImageView.setLayoutParams(layoutParams);
        btnBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);;
            }
        });

        TextView nouvelUtilisateurTextView = (TextView) getView().findViewById(R.id.nouvelUtilisateurTextView);
        nouvelUtilisateurTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        passwordEditText = (EditText) getView().findViewById(R.id.passwordEditText);
        passwordEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        nomEditText = (EditText)getView().findViewById(R.id.nomEditText);
        nomEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        prenomEditText = (EditText)getView().findViewById(R.id.prenomEditText);
        prenomEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        dateNaissanceTextView = (TextView)getView().findViewById(R.id.dateNaissanceTextView);
        dateNaissanceTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        dateNaissanceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateAction();
            }
        });

        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                suivantAction();
            }
        });

        ImageView retourImageView = (ImageView) getView().findViewById(R.id.retourImageView);
        // The height keeps a 471 to 153 ratio to the 150 dp width. If getValueInDP returns 450 for
        // 150 dp, the height is 450*153/471 = 146 px after integer division.
        LinearLayout.LayoutParams retourImageViewLayoutParams = new LinearLayout.LayoutParams(SFUtils.getValueInDP(activity, 150), (SFUtils.getValueInDP(activity, 150) * 153 / 471));
        retourImageViewLayoutParams.setMargins(SFUtils.getValueInDP(activity, 0), SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 0), 0);
        retourImageView.setLayoutParams(retourImageViewLayoutParams);
        retourImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);;
            }
        });

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // post waits until generalLayout has been laid out; run earlier, getHeight() would return
        // 0. The 58 dp banner is placed 1 px below generalLayout's height, and showErrorView's -58
        // dp translation then slides it up over the bottom edge.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SFUtils.getValueInDP(activity, 58));
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });

        ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeErrorView();
            }
        });
    }

    /**
     * If the banner is already visible, only the text the caller just set changes. The slide and
     * the 5 s timer are not restarted, so the banner still closes at the first timer's deadline.
     * During the 300 ms close animation the banner is still VISIBLE, so a call in that window also
     * returns here, and the banner then disappears.
     */
    public void showErrorView() {
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);
        // With a single value, ObjectAnimator starts from the current translationY. The first open
        // moves from 0 to -58 dp; after a close has left the banner at +58 dp, the next open
        // travels 116 dp up.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SFUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();

        // The banner closes itself after 5 s. The timer of an earlier banner is cancelled first,
        // so after a manual close a new error within 5 s is not closed early by it.
        closeErrorHandler.removeCallbacksAndMessages(null);
        closeErrorHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * Does nothing once the banner is hidden, so the auto-close timer firing after a manual close
     * has no effect.
     */
    public void closeErrorView() {
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        // Slides from -58 dp to +58 dp. The listener sets GONE only at the end, so the view stays
        // VISIBLE for the 300 ms of the animation. Adding the listener after start() still works
        // because onAnimationEnd is delivered later on the same thread.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SFUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    ////////// ACTIONS - METHODS ACTIONS

    // Close keyboard
    private void closeKeyboardAction() {
        // Called first in suivantAction, so the keyboard is closed before an error banner or the
        // next screen appears.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.passwordEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.nomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.prenomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.emailEditText.getWindowToken(), 0);
    }

    //
    // Show date Picker
    //

    private void dateAction(){
        DialogFragment newFragment  = new DatePickerFragment();
        ((DatePickerFragment)newFragment ).currentFragment = this;
        // The tag only names the dialog in the activity's fragment manager. Each tap creates and
        // shows a new picker.
        newFragment .show(this.activity.getSupportFragmentManager(), "datePickerEvenement");
    }

    /**
     * currentFragment is set by dateAction after construction and is not saved in the bundle. If
     * the dialog is recreated by the system, it is null: the activity has then replaced the form
     * with the login screen, so the picker opens on today and a chosen date is dropped.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private DatePickerDialog datepic;
        public SFInscriptionFragment currentFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Starts from today, or from the date already chosen so that reopening the picker
            // shows it. Calendar.MONTH is zero-based, as DatePickerDialog expects, so month needs
            // no adjustment.
            final Calendar c = Calendar.getInstance();
            if (currentFragment != null && currentFragment.dateNaissance!=null)
                c.setTime(currentFragment.dateNaissance);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);

            // Wraps the activity in the Holo light dialog theme, so the picker uses that style
            // rather than the app theme.
            ContextThemeWrapper contextThemeWrapper=new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            datepic=new DatePickerDialog(contextThemeWrapper, this, year, month, day);
            return datepic;
        }

        /**
         * month arrives zero-based: picking 5 March 2004 gives (2004, 2, 5), which is passed as is
         * to SFUtils.getDate. The label shows dd/MM/yyyy, for example 05/03/2004, while the field
         * keeps the Date itself. The gray rgb(102,102,102) replaces the label's previous text
         * color once a date is set.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (currentFragment == null) {
                return;
            }
            Date date = SFUtils.getDate(year, month, day);
            SimpleDateFormat outputFmt = new SimpleDateFormat("dd/MM/yyyy");
            currentFragment.dateNaissance = date;
            currentFragment.dateNaissanceTextView.setText(outputFmt.format(date));
            currentFragment.dateNaissanceTextView.setTextColor(Color.rgb(102,102,102));
        }

        /**
         * datepic is only assigned in onCreateDialog, so both setters need the dialog to have been
         * created first. The limits are given in epoch milliseconds from the Calendar.
         */
        public void setMinimumDate(Calendar minDate){
            datepic.getDatePicker().setMinDate(minDate.getTimeInMillis());
        }

        public void setMaximumDate(Calendar maxDate){
            datepic.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        }
    }

    // Accepter conditions générales
    public void acceptConditions(){
        // mainLoadingLayout belongs to the activity, so it stays over whatever is on screen until
        // a task's onPostExecute hides it.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // The field values are read when the runnable runs, 1000 ms later, not at call time.
        // dateNaissance must be non-null here because doInBackground formats it; suivantAction
        // only moves on after checking it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SFInscriptionFragment.Inscription inscription = new SFInscriptionFragment.Inscription();
                inscription.nom = nomEditText.getText().toString();
                inscription.prenom = prenomEditText.getText().toString();
                inscription.mail = emailEditText.getText().toString();
                inscription.password = passwordEditText.getText().toString();
                inscription.dateNaissance = dateNaissance;
                inscription.startTask();
            }
        }, 1000);
    }

    // Suivant
    private void suivantAction(){
        // Close keyboard
        closeKeyboardAction();

        // Nom
        if (nomEditText.getText().toString().length()==0){
            errorTextView.setText(getString(R.string.Le_nom_est_obligatoire));
            showErrorView();
            return;
        }

        // Prenom
        if (prenomEditText.getText().toString().length()==0){
            errorTextView.setText(getString(R.string.Le_prenom_est_obligatoire));
            showErrorView();
            return;
        }

        // Email
        if (emailEditText.getText().toString().length()==0) {
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        }
        // matches() needs the whole text to fit the pattern, so a stray leading or trailing space
        // makes an otherwise valid address fail.
        if(!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()){
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
            return;
        }

        // Password
        if (passwordEditText.getText().toString().length() < 8) {
            errorTextView.setText(getString(R.string.Le_mot_de_passe_doit_contenir_au_moins_8_caracteres));
            showErrorView();
            return;
        }

        // Date naissance
        if (dateNaissance==null){
            errorTextView.setText(getString(R.string.La_date_de_naissance_est_obligatoire));
            showErrorView();
            return;
        }
        // The limit applies to what SFUtils.getDiffYears returns between the birth date and now:
        // 15 shows the age error, and 16 continues.
        int diffYears = SFUtils.getDiffYears(dateNaissance, new Date());
        if (diffYears < 16){
            errorTextView.setText(getString(R.string.Vous_devez_avoir_au_moins_16_ans_pour_utiliser_ValviTia));
            showErrorView();
            return;
        }

        // The conditions screen receives this fragment through its inscriptionFragment field
        // rather than through arguments. The form fields and dateNaissance stay in this instance
        // for acceptConditions.
        SFConditionsFragment conditionsFragment = new SFConditionsFragment();
        conditionsFragment.inscriptionFragment = this;
        this.activity.pushFragment(conditionsFragment, true);
    }

    /**
     * This is an inner class, so it reads and updates the fragment's views and activity directly.
     * onPostExecute stops after hiding the loading overlay when the fragment was detached before
     * the request completed, since getString needs it attached.
     */
    public class Inscription extends SFAsyncTask<Void, Void, Void> {

        /**
         * Copies of the form taken in acceptConditions. mail and password are reused for the
         * follow-up login.
         */
        public String nom, prenom, mail, password;
        public Date dateNaissance;
        /**
         * Set in doInBackground and read in onPostExecute. When it is null, the final else shows
         * the generic error message.
         */
        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Date
            SimpleDateFormat outputFmt = new SimpleDateFormat("yyyy/MM/dd");
            // yyyy/MM/dd is the request format, for example 2004/03/05, separate from the
            // dd/MM/yyyy text on the label.
            String dateNaissanceString = outputFmt.format(dateNaissance);
            SFAppPreferences preferences = new SFAppPreferences(activity);

            // Inscription
            this.resultFlux = SFWebServices.userRegister(activity, mail, password, nom, prenom, dateNaissanceString);
            return null;
        }

        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }

            // There are three outcomes. A result with any status other than 201 Created is treated
            // as a refusal; 201 stores the user and logs in; a null result shows the generic
            // message.
            if (this.resultFlux != null && this.resultFlux.getStatus() != HttpURLConnection.HTTP_CREATED){
                if (this.resultFlux.getResultDict()!=null) {
                    JSONArray errors = null;
                    try {
                        errors = this.resultFlux.getResultDict().getJSONArray("errors");
                    } catch (JSONException e) {}
                    // A 4xx/5xx body without an "errors" array, or with an empty one, gets the
                    // generic message.
                    if (errors!=null) {
                        String errorCode = null;
                        try {
                            // Only the first entry of "errors" is shown. It is taken as the name
                            // of a string resource, and SFUtils.getStringResourceByName turns it
                            // into the displayed text. If the array is empty, errorCode stays null
                            // and the generic message is shown.
                            errorCode = (String) errors.get(0);
                        } catch (JSONException e) {}
                        if (errorCode!=null) {
                            errorTextView.setText(SFUtils.getStringResourceByName(errorCode, activity));
                            showErrorView();
                        } else {
                            errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                            showErrorView();
                        }
                    } else {
                        errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                        showErrorView();
                    }

                } else {
                    errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                    showErrorView();
                }
            } else if (this.resultFlux != null && this.resultFlux.getStatus() == HttpURLConnection.HTTP_CREATED){
                JSONObject user = null;
                try {
                    // The created user is read from the "data" object. If it is missing, nothing
                    // is stored, but the login below still runs.
                    user = this.resultFlux.getResultDict().getJSONObject("data");
                } catch (JSONException e) {}

                if (user!=null) {
                    try {
                        // Each key is read in its own try block, so a missing or mistyped key
                        // skips only that value. Only sexe, team id and team_state get defaults on
                        // failure (-1, 0 and -1); the others are simply not saved. captain is
                        // stored as true only for 1, so 0 or 2 both store false.
                        SFMyUser.saveIdUser(user.getLong("id"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveBirthdate(user.getString("birthdate"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveCaptain(user.getInt("captain") == 1, activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveCity(user.getString("city"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveDepartement(user.getString("department"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveEmail(user.getString("email"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveFirstname(user.getString("firstname"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveLastname(user.getString("lastname"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveNiveau(user.getInt("level"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveRatingLevel(user.getInt("rating_level"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveRatingBehavior(user.getInt("rating_behavior"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveLocale(user.getString("locale"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.savePosteId(user.getInt("poste_id"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveProfilImg(user.getString("profile_img"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveSexe(user.getInt("sexe"), activity);
                    } catch (JSONException e) {
                        SFMyUser.saveSexe(-1, activity);
                    }
                    try {
                        SFMyUser.saveZipCode(user.getString("zipcode"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveTeamId(user.getJSONObject("team").getInt("id"), activity);
                    } catch (JSONException e) {
                        SFMyUser.saveTeamId(0, activity);
                    }
                    try {
                        SFMyUser.saveTeamState(user.getInt("team_state"), activity);
                    } catch (JSONException e) {
                        SFMyUser.saveTeamState(-1, activity);
                    }
                }

                // Launch Connexion
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                SFInscriptionFragment.Connexion connexion = new SFInscriptionFragment.Connexion();
                connexion.mail = mail;
                connexion.password = password;
                connexion.startTask();
            } else {
                errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            }
        }
    }

    public class Connexion extends SFAsyncTask<Void, Void, Void> {

        public String mail, password;
        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            this.resultFlux = SFWebServices.userLogin(activity, mail, password);
            return null;
        }

        protected void onPostExecute(Void result) {
            // The overlay belongs to the activity, so it is hidden before the attachment check;
            // otherwise it would stay up after the fragment has gone.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }
            // Any status other than 200 is reported as a wrong email or password, server errors
            // included. A 200 without a body dict, or a null result, gives the generic message
            // instead.
            if (this.resultFlux != null && this.resultFlux.getStatus() != HttpURLConnection.HTTP_OK){
                errorTextView.setText(getString(R.string.Adresse_email_ou_mot_de_passe_invalide));
                showErrorView();
            }  else if (this.resultFlux != null && this.resultFlux.getStatus() == HttpURLConnection.HTTP_OK && this.resultFlux.getResultDict()!=null){
                SFAppPreferences preferences = new SFAppPreferences(activity);

                try {
                    // Both tokens come from the same nested "access_token" object, each in its own
                    // try block, so a missing refresh_token still leaves the access token saved.
                    preferences.saveVariable("access_token",  this.resultFlux.getResultDict().getJSONObject("access_token").getString("access_token"));
                } catch (JSONException e) {}

                try {
                    preferences.saveVariable("refresh_token",  this.resultFlux.getResultDict().getJSONObject("access_token").getString("refresh_token"));
                } catch (JSONException e) {}

                // User
                JSONObject user = null;
                try {
                    // Login returns the user under "user", where registration used "data". The
                    // same per-key saving and defaults apply below.
                    user = this.resultFlux.getResultDict().getJSONObject("user");
                } catch (JSONException e) {}
                if (user!=null){
                    try {
                        SFMyUser.saveIdUser(user.getLong("id"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveBirthdate(user.getString("birthdate"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveCaptain(user.getInt("captain") == 1, activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveCity(user.getString("city"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveDepartement(user.getString("department"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveEmail(user.getString("email"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveFirstname(user.getString("firstname"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveLastname(user.getString("lastname"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveNiveau(user.getInt("level"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveRatingLevel(user.getInt("rating_level"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveRatingBehavior(user.getInt("rating_behavior"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveLocale(user.getString("locale"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.savePosteId(user.getInt("poste_id"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveProfilImg(user.getString("profile_img"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveSexe(user.getInt("sexe"), activity);
                    } catch (JSONException e) {
                        SFMyUser.saveSexe(-1, activity);
                    }
                    try {
                        SFMyUser.saveZipCode(user.getString("zipcode"), activity);
                    } catch (JSONException e) {}
                    try {
                        SFMyUser.saveTeamId(user.getJSONObject("team").getInt("id"), activity);
                    } catch (JSONException e) {
                        SFMyUser.saveTeamId(0, activity);
                    }
                    try {
                        SFMyUser.saveTeamState(user.getInt("team_state"), activity);
                    } catch (JSONException e) {
                        SFMyUser.saveTeamState(-1, activity);
                    }
                }

                // Go to application
                activity.goToApplication();
            } else {
                errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            }
        }
    }
}

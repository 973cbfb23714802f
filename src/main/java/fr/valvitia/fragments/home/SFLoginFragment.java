/*
 * Shows the login screen, checks the email and password typed by the user and signs them in
 * through the web service, storing the returned tokens and profile fields before opening the
 * application. initViews wires every view once the fragment's view exists, and connexionAction
 * runs the checks in order before starting the Connexion task. Every problem, whether a local
 * check or a server response, goes through the shared error banner: its text is set and
 * showErrorView slides it in, and closeErrorView slides it out by tap or after a timer. When the
 * server flags the password as temporary, a dialog asks for a new one and ResetPassword sends it
 * before the application opens. The host activity supplies navigation, the loading overlay and the
 * final switch to the application.
 */
package fr.valvitia.fragments.home;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class SFLoginFragment extends Fragment {

    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;
    /**
     * A single handler owns the banner's auto-close timer, so removeCallbacksAndMessages(null) in
     * showErrorView can drop any pending close before a new one is posted.
     */
    private final Handler closeErrorHandler = new Handler();

    /**
     * Host activity, set in onAttach; both tasks still use it after the fragment is detached, to
     * hide the loading overlay.
     */
    private SFHomeActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be hosted by SFHomeActivity; any other host fails
        // here with a ClassCastException.
        activity = (SFHomeActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every lookup in initViews goes through getView(), so it must only run once onCreateView
        // has returned a view, which is the case by this callback.
        initViews();
    }

    public void initViews(){

        //TitleImageView
        ImageView titleImageView = getView().findViewById(R.id.titleImageView);
        // Keeps the title image at a 1242 by 795 ratio of the screen width; with a 1080 pixel wide
        // screen the height is 1080 * 795 / 1242 = 691 pixels, the multiplication coming first so
        // integer division does not lose the fraction early.
        titleImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (SFUtils.getScreenWidth(activity) * 795 / 1242)));

        //EmailEditText
        emailEditText = getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        //Mot de Passe EditText
        passwordEditText = getView().findViewById(R.id.passwordEditText);
        passwordEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        //Mot de Passe Oublié TextView
        TextView motDePasseOublieTextView = getView().findViewById(R.id.motDePasseOublieTextView);
        motDePasseOublieTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
        // The label is wrapped in underline tags and parsed as HTML so it is drawn underlined like
        // a link.
        motDePasseOublieTextView.setText(Html.fromHtml("<u>"+ getString(R.string.Mot_de_passe_oublie) +"</u>"));
        motDePasseOublieTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                motDePasseOublieAction();
            }
        });

        //Se Connecter TextView
        TextView seConnecterTextView = getView().findViewById(R.id.seConnecterTextView);
        seConnecterTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        seConnecterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connexionAction();
            }
        });

        //ou ImageView
        ImageView ouImageView = getView().findViewById(R.id.ouImageView);
        // The image spans the screen width minus 60dp and keeps a 1239 by 230 ratio; if the screen
        // is 1080 pixels and 60dp gives 180, the width is 900 and the height 900 * 230 / 1239 =
        // 167.
        LinearLayout.LayoutParams ouLayoutParams = new LinearLayout.LayoutParams(SFUtils.getScreenWidth(activity) - SFUtils.getValueInDP(activity,60) , (SFUtils.getScreenWidth(activity) - SFUtils.getValueInDP(activity,60)) * 230 / 1239);
        // The 30dp side margins add up to the 60dp taken off the width, so the image stays
        // centred.
        ouLayoutParams.setMargins(SFUtils.getValueInDP(activity,30), SFUtils.getValueInDP(activity,30), SFUtils.getValueInDP(activity,30), 0);
        ouImageView.setLayoutParams(ouLayoutParams);

        //S'Inscrire LinearLayout
        final LinearLayout sinscrireLayout = getView().findViewById(R.id.sinscrireLayout);

        //S'Inscrire TextView
        TextView sinscrireTextView = getView().findViewById(R.id.sinscrireTextView);
        sinscrireTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));

        // The listener sits on the whole layout rather than the text view, so a tap anywhere in
        // the row opens the sign-up screen.
        sinscrireLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sinscrireAction();
            }
        });

        // Detail TextView
        TextView detailTextView = getView().findViewById(R.id.detailTextView);
        detailTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));

        //ImageView Réseaux Sociaux
        ImageView instagramImageView = getView().findViewById(R.id.instagramImageView);
        ImageView facebookImageView = getView().findViewById(R.id.facebookImageView);
        ImageView youTubeImageView = getView().findViewById(R.id.youtubeImageView);
        TextView siteTextView = getView().findViewById(R.id.siteTextView);
        siteTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));

        // Each social and site link opens its address with an ACTION_VIEW intent, leaving the
        // choice of app or browser to the system.
        youTubeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://youtube.com/@sampleteamtv"));
                startActivity(i);
            }
        });

        instagramImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.instagram.com/sampleteam"));
                startActivity(i);
            }
        });

        facebookImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.facebook.com/sampleteam"));
                startActivity(i);
            }
        });

        siteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://sampleteam.example"));
                startActivity(i);
            }
        });

        //Error Items
        errorTextView = getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        errorLinearLayout = getView().findViewById(R.id.errorLinearLayout);
        final RelativeLayout generalLayout = getView().findViewById(R.id.generalLayout);
        // Posted so it runs after the layout pass; before that, generalLayout.getHeight() would
        // still be 0.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams errorLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SFUtils.getValueInDP(activity,58));
                // A top margin of the layout height plus one pixel lays the banner out just below
                // the bottom edge of generalLayout, so it starts hidden until the translation
                // moves it.
                errorLayoutParams.setMargins(0, generalLayout.getHeight() + 1,0,0);
                errorLinearLayout.setLayoutParams(errorLayoutParams);
            }
        });

        ImageView closeErrorImageView = getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeErrorView();
            }
        });
    }

    public void showErrorView(){

        // A banner that is already showing keeps its position and timer; only its text, set by the
        // caller, changes.
        if(errorLinearLayout.getVisibility() == View.VISIBLE){
            return;
        }

        errorLinearLayout.setVisibility(View.VISIBLE);

        // Animates translationY from its current value to minus 58dp, the banner's own height,
        // over 300 ms.
        ObjectAnimator showErrorViewAnim = ObjectAnimator.ofFloat(errorLinearLayout,"translationY",-SFUtils.getValueInDP(activity,58));
        showErrorViewAnim.setDuration(300);
        showErrorViewAnim.start();

        // The timer of an earlier banner is cancelled first, so a banner the user closed and that
        // reopens within 5 seconds is not closed early by it.
        closeErrorHandler.removeCallbacksAndMessages(null);
        // After 5000 ms the banner closes by itself unless the user closed it first.
        closeErrorHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView(){

        // Visibility only turns GONE when the slide-out ends, so a call made during the animation
        // still passes this check and starts another slide-out.
        if(errorLinearLayout.getVisibility() == View.GONE){
            return;
        }

        ObjectAnimator closeErrorViewAnim = ObjectAnimator.ofFloat(errorLinearLayout,"translationY",SFUtils.getValueInDP(activity,58));
        closeErrorViewAnim.setDuration(300);
        closeErrorViewAnim.start();
        // Until this end callback fires, the banner stays VISIBLE, so an error raised during those
        // 300 ms is ignored by the guard in showErrorView.
        closeErrorViewAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    private void closeKeyboardAction(){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for each field's window token, whichever one has focus.
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(),0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(),0);
    }

    private void motDePasseOublieAction(){

        SFMotDePasseOublieFragment mdpOublieFrag = new SFMotDePasseOublieFragment();
        activity.pushFragment(mdpOublieFrag,true);
    }

    private void sinscrireAction(){

        SFInscriptionFragment inscriptionFragment = new SFInscriptionFragment();
        activity.pushFragment(inscriptionFragment, true);
    }

    private void connexionAction(){

        // The keyboard is closed before the checks so the banner, or the loading overlay, is not
        // hidden behind it.
        closeKeyboardAction();

        // Checks run in order and stop at the first failure: empty email, then an email that does
        // not match the platform's address pattern, then a password shorter than 8 characters.
        if(emailEditText.getText().toString().length() == 0){
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
        }else if(!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
        }else if(passwordEditText.getText().toString().length() < 8){
            errorTextView.setText(getString(R.string.Le_mot_de_passe_doit_contenir_au_moins_8_caracteres));
            showErrorView();
        }else {
            // The overlay is shown before the task starts and is hidden at the start of
            // onPostExecute in every case.
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            Connexion connexionTask = new Connexion();
            // The trimmed-free raw text of both fields is copied onto the task now, so the
            // background call works only with these strings.
            connexionTask.mail = emailEditText.getText().toString();
            connexionTask.password = passwordEditText.getText().toString();
            connexionTask.startTask();
        }
    }

    private void twitterAction(){}

    private void facebookAction(){}

    private void instaAction(){}

    private void siteAction(){}

    /**
     * Inner (non-static) class, so it holds this fragment. onPostExecute calls getString and
     * touches the views, so it stops after hiding the loading overlay if the fragment was detached
     * before the call returned.
     */
    public class Connexion extends SFAsyncTask{

        public String mail;
        public String password;

        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // The result is kept in a field because doInBackground returns nothing; onPostExecute
            // reads it to choose its branch.
            resultFlux = SFWebServices.userLogin(activity,mail,password);
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if(!isAdded()){
                return;
            }

            // Three outcomes: any non-200 status means bad credentials; a 200 with a result body
            // means success; anything else, such as a null result or a 200 without a body, falls
            // to the generic error at the end.
            if(resultFlux != null && resultFlux.getStatus() != HttpURLConnection.HTTP_OK){
                errorTextView.setText(getString(R.string.Adresse_email_ou_mot_de_passe_invalide));
                showErrorView();
            }else if(resultFlux != null && resultFlux.getStatus() == HttpURLConnection.HTTP_OK && resultFlux.getResultDict() != null){

                SFAppPreferences appPreferences = new SFAppPreferences(activity);

                try{
                    // Both tokens are read from an object named access_token inside the result;
                    // each read has its own try, so a missing one is simply not saved and does not
                    // stop the rest.
                    appPreferences.saveVariable("access_token",resultFlux.getResultDict().getJSONObject("access_token").getString("access_token"));
                }catch (JSONException e){}

                try{
                    appPreferences.saveVariable("refresh_token",resultFlux.getResultDict().getJSONObject("access_token").getString("refresh_token"));
                }catch (JSONException e){}

                // When the result has no user object, userDict stays null and no profile field is
                // saved, though the tokens above may be.
                JSONObject userDict = null;
                try{
                    userDict = resultFlux.getResultDict().getJSONObject("user");
                }catch (JSONException e){}

                if(userDict != null){

                    // Each profile field is saved in its own try, so one missing or mistyped field
                    // skips only that field; most failures save nothing.
                    try {
                        SFMyUser.saveIdUser(userDict.getLong("id"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveBirthdate(userDict.getString("birthdate"),activity);
                    }catch (JSONException e){}

                    try {
                        // Stored as true only when captain is exactly 1; any other number stores
                        // false.
                        SFMyUser.saveCaptain((userDict.getInt("captain") == 1),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveCity(userDict.getString("city"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveDepartement(userDict.getString("department"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveEmail(userDict.getString("email"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveFirstname(userDict.getString("firstname"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveLastname(userDict.getString( "lastname"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveNiveau(userDict.getInt("level"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveRatingLevel(userDict.getInt("rating_level"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveRatingBehavior(userDict.getInt("rating_behavior"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveLocale(userDict.getString("locale"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.savePosteId(userDict.getInt("poste_id"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveProfilImg(userDict.getString("profile_img"),activity);
                    }catch (JSONException e){}

                    try {
                        SFMyUser.saveSexe(userDict.getInt("sexe"),activity);
                    }catch (JSONException e){
                        // Unlike most fields, a missing sexe still writes a value, -1, so an
                        // earlier stored value is not left behind.
                        SFMyUser.saveSexe(-1,activity);
                    }

                    try {
                        SFMyUser.saveZipCode(userDict.getString("zipcode"),activity);
                    }catch (JSONException e){}

                    try {
                        // A missing team object, or one without an id, stores team id 0.
                        SFMyUser.saveTeamId(userDict.getJSONObject("team").getInt("id"),activity);
                    }catch (JSONException e){
                        SFMyUser.saveTeamId(0,activity);
                    }

                    try {
                        SFMyUser.saveTeamState(userDict.getInt("team_state"),activity);
                    }catch (JSONException e){
                        // A missing team_state stores -1.
                        SFMyUser.saveTeamState(-1,activity);
                    }
                }

                try {
                    // This reads user again; if user or temporary_psw is missing, the catch below
                    // opens the application as for a normal login.
                    int temporaryPsw = resultFlux.getResultDict().getJSONObject("user").getInt("temporary_psw");

                    if(temporaryPsw == 1){
                        // The field hides its characters both through the password input type and
                        // the transformation method.
                        final EditText input = new EditText(activity);
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The dialog closes on either button, so after one of
                                        // these errors the user is back on the login screen and
                                        // must tap login again to get the dialog.
                                        String password = input.getText().toString();
                                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                        // The new password gets the same checks as at login: empty
                                        // first, then fewer than 8 characters.
                                        if(password.length() == 0){
                                            errorTextView.setText(getString(R.string.Le_mot_de_passe_est_obligatoire));
                                            showErrorView();
                                        }else if(password.length() < 8){
                                            errorTextView.setText(getString(R.string.Le_mot_de_passe_doit_contenir_au_moins_8_caracteres));
                                            showErrorView();
                                        }else{

                                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                            ResetPassword resetPassword = new ResetPassword();
                                            resetPassword.password = password;
                                            // The old password sent is whatever the login field
                                            // holds now, the temporary password used for this
                                            // login.
                                            resetPassword.oldpassword = passwordEditText.getText().toString();
                                            resetPassword.startTask();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                    // Cancel only closes the dialog: the tokens and profile saved
                                    // above stay stored, and the application is not opened.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setMessage(getString(R.string.Entrez_votre_nouveau_mot_de_passe)).create();

                        // The input is attached as the dialog's content view after create(),
                        // before show().
                        alertDialog.setView(input);
                        alertDialog.show();
                    }else{
                        // Any temporary_psw other than 1 counts as a normal account and opens the
                        // application directly.
                        activity.goToApplication();
                    }
                }catch (JSONException e){
                    activity.goToApplication();
                }

            }else{
                // Reached when the result is null, or when the status is 200 but there is no
                // result body.
                errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            }
        }
    }

    /**
     * Sends the new password along with the temporary one. The application is opened only when
     * the server accepts it; otherwise the error banner is shown on the login screen.
     */
    public class ResetPassword extends SFAsyncTask {

        public String password;
        public String oldpassword;

        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // Sends the new password together with the old one; the result is kept for
            // onPostExecute.
            resultFlux = SFWebServices.editPassword(activity,password,oldpassword);
            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if(!isAdded()){
                return;
            }
            // Only a 200 status opens the application; a null result or any other status shows the
            // generic error banner.
            if(resultFlux != null && resultFlux.getStatus() == HttpURLConnection.HTTP_OK){
                activity.goToApplication();
            }else{
                errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            }
        }
    }
}

/*
 * Collects a team's name, postcode and city and asks the web service to create the team.
 * initViews, run from onActivityCreated once the layout exists, wires the header buttons, the
 * three fields and the error banner, and the confirm button calls validerAction. validerAction
 * checks the fields in order, shows the host's loading layout and starts a CreateEquipe task with
 * a copy of the field text. The task's onPostExecute hides that layout and then either shows a
 * message in the error banner or, on HTTP 201, saves the new team on the user and hands control to
 * the host activity's profilAction.
 */
package fr.valvitia.fragments.equipes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFAddEquipeFragment extends Fragment {

    /**
     * Host activity, set in onAttach; it supplies back navigation, fragment pushes, the shared
     * loading layout and the showNotif flag used below.
     */
    private SFMainActivity activity;

    private EditText nomEditText;
    private EditText zipcodeEditText;
    private EditText cityEditText;

    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

	/************************************************************************************/
    /**            					ACTIVITY FRAGMENT FUNCTIONS                      **/
    /************************************************************************************/
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other kind of
        // activity, and every handler here relies on SFMainActivity members.
        this.activity = (SFMainActivity) context;
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_equipe, container, false);
    }
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews reads getView(), which is only non-null after onCreateView has returned, so it
        // runs here rather than in onAttach.
        initViews();
    }

    /************************************************************************************/
    /**            					METHODES                                	   	   **/
    /************************************************************************************/
    public void initViews() {
        ImageView btn_back = (ImageView) this.getView().findViewById(R.id.backImageView);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) this.getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        ImageView btnNotifImageView = (ImageView) this.getView().findViewById(R.id.btnNotifImageView) ;
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SFMurNotifsFragment murNotifsFragment = new SFMurNotifsFragment();
                activity.pushFragment(murNotifsFragment,  true);
            }
        });
        // When the activity's showNotif flag is set, the bell gets the "on" drawable and new
        // layout params that replace the ones from the XML: a 30 by 50 dp box aligned to the
        // parent's right, centred vertically, with a 20 dp right margin.
        if (this.activity.showNotif) {
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(this.activity, 30), SFUtils.getValueInDP(this.activity, 50));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, SFUtils.getValueInDP(this.activity, 20), 0);
            btnNotifImageView.setLayoutParams(layoutParams);
        }

        ImageView loupeImageView = (ImageView) this.getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.rechercheJoueurAction();
            }
        });

        this.nomEditText = (EditText) this.getView().findViewById(R.id.nomEditText);
        this.nomEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        this.zipcodeEditText = (EditText) this.getView().findViewById(R.id.zipcodeEditText);
        this.zipcodeEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));

        this.cityEditText = (EditText) this.getView().findViewById(R.id.cityEditText);
        this.cityEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        TextView validerTextView = (TextView) this.getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validerAction();
            }
        });

        this.errorTextView = (TextView) this.getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(this.activity));
        this.errorLinearLayout = (LinearLayout) this.getView().findViewById(R.id.errorLinearLayout);
        ImageView closeErrorImageView = (ImageView) this.getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });
    }
    /**
     * Callers set errorTextView before calling this, so the banner appears with the right message;
     * a call while it is already visible does nothing.
     */
    public void showErrorView() {
        if (this.errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        this.errorLinearLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Wired to the banner's close icon; a second call while the banner is already GONE returns at
     * once.
     */
    public void closeErrorView() {
        if (this.errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }
        this.errorLinearLayout.setVisibility(View.GONE);
    }
    /**
     * Each field's window token is passed in turn so the soft keyboard is hidden whichever of the
     * three fields had focus.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(zipcodeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(cityEditText.getWindowToken(), 0);
    }
    /**
     * Checks name, postcode and city in that order; the first empty one sets its own message and
     * stops, so only one error shows at a time. Only a length of zero fails, so a field holding
     * only spaces passes.
     */
    private void validerAction() {
        closeKeyboardAction();
        if (this.nomEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(getString(R.string.Merci_de_saisir_le_nom_de_l_equipe));
            showErrorView();
            return;
        }
        if (this.zipcodeEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(getString(R.string.Merci_de_renseigner_le_code_postal_de_l_equipe));
            showErrorView();
            return;
        }
        if (this.cityEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(getString(R.string.Merci_de_renseigner_la_ville_de_l_equipe));
            showErrorView();
            return;
        }
        // Shown before the request and hidden again at the very start of onPostExecute, whatever
        // the outcome.
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        // The text is copied into the task's fields before startTask, so edits made while the
        // request runs do not change what is sent.
        CreateEquipe createEquipe = new CreateEquipe();
        createEquipe.nom = this.nomEditText.getText().toString();
        createEquipe.zipcode = this.zipcodeEditText.getText().toString();
        createEquipe.city = this.cityEditText.getText().toString();
        createEquipe.startTask();
    }

	/************************************************************************************/
    /**            					CLASSES		        	   	   						**/
    /************************************************************************************/
    public class CreateEquipe extends SFAsyncTask {
        public String nom;
        public String zipcode;
        public String city;

        /**
         * Reply from SFWebServices.createTeam; when it is null, onPostExecute falls through to the
         * generic error message.
         */
        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            this.resultFlux = SFWebServices.createTeam(activity,  this.nom, this.zipcode, this.city);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Done before the isAdded checks, so the loading layout is hidden even when the
            // fragment has left its activity.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            System.out.println("LOGDEV CreateEquipe 1");
            // Three outcomes: a non-201 reply with a JSON body shows the server's first error, a
            // 201 reply records the team, and anything else shows the generic message. isAdded
            // guards the error branches because getString needs the fragment to be attached.
            if ((this.resultFlux != null) && (this.resultFlux.getStatus() != HttpURLConnection.HTTP_CREATED) && (this.resultFlux.getResultDict() != null)) {
                if (!isAdded()) {
                    return;
                }
                System.out.println("LOGDEV CreateEquipe 2");
                JSONArray errorsArray = null;
                try {
                    // A body without an "errors" array throws JSONException here, leaving
                    // errorsArray null so the generic message is shown below.
                    errorsArray = this.resultFlux.getResultDict().getJSONArray("errors");
                } catch (JSONException exception){
                }
                String error = null;
                if (errorsArray != null) {
                    System.out.println("LOGDEV CreateEquipe 3");
                    try {
                        // An empty array also throws JSONException here, so it ends in the generic
                        // message too.
                        error = (String) errorsArray.get(0);
                    } catch (JSONException | ClassCastException exception) {
                    }
                    // If the array exists but its first entry is missing or not a string, the
                    // generic message is shown.
                    if (error != null) {
                        System.out.println("LOGDEV CreateEquipe 4 " + error);
                        // The server's error string is passed to SFUtils.getStringResourceByName
                        // as a resource name, and the text that lookup returns is what the banner
                        // shows.
                        errorTextView.setText(SFUtils.getStringResourceByName(error, activity));
                        showErrorView();
                    }
                    else {
                        errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                        showErrorView();
                    }
                }
                else {
                    errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                    showErrorView();
                }
            }
            else if ((this.resultFlux != null) && (this.resultFlux.getStatus() == HttpURLConnection.HTTP_CREATED)){
                JSONObject teamObject = null;
                try {
                   // A 201 with no readable body leaves teamObject null.
                   if (this.resultFlux.getResultDict() != null) {
                       teamObject = this.resultFlux.getResultDict().getJSONObject("data");
                   }
                } catch (JSONException exception){
                }
                if (teamObject != null) {
                    try {
                        // The team id comes from data.id; if it is missing or not an int, 0 is
                        // saved instead, and the team state is set to 1 either way.
                        SFMyUser.saveTeamId(teamObject.getInt("id"), activity);
                    } catch (JSONException exception) {
                        SFMyUser.saveTeamId(0, activity);
                    }
                    SFMyUser.saveTeamState(1, activity);
                }
                // The user is marked captain on every 201 reply, even when no data object could be
                // read and so no team id or state was saved.
                SFMyUser.saveCaptain(true, activity);
                activity.profilAction();
            }
            else {
                if (!isAdded()) {
                    return;
                }
                // Reached when resultFlux is null, or when a non-201 reply had no readable body.
                errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            }
        }
    }
}

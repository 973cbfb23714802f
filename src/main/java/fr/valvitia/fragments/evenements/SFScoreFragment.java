/*
 * Lets the user type a score for each of an event's first two teams and posts both scores to the
 * server. The caller sets evenement, and initViews then fills the team names and wires the
 * buttons. Pressing send hides the keyboard and checks that both fields have text. It then shows
 * the activity's loading overlay and starts an EnvoyerScore task that calls
 * SFWebServices.addScore. The task hides the overlay and either goes back and opens the
 * notifications wall, or writes a message into the shared error banner. The banner closes on its
 * own after four seconds or when its close icon is tapped.
 */
package fr.valvitia.fragments.evenements;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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
import fr.valvitia.models.SFEvenement;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import org.json.JSONArray;
import org.json.JSONException;
import java.net.HttpURLConnection;


import java.net.HttpURLConnection;

/* Score event */
public class SFScoreFragment extends Fragment {

    /**
     * Assigned by the cast in onAttach; the send task also uses it for the web call and the
     * loading overlay.
     */
    private SFMainActivity activity;

    // UI
    private EditText score1TextView;
    private EditText score2TextView;

    /**
     * Must be set before the view is built, and must have at least two teams: entries 0 and 1
     * supply both the names shown and the team ids sent.
     */
    public SFEvenement evenement;

    // Error View
    private LinearLayout errorLinearLayout;
    /**
     * The banner fields are filled in initViews and then shared by showErrorView, closeErrorView
     * and the send task's result handling.
     */
    private TextView errorTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SFMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_score, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    /* Init views */
    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });

        // Heebo
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        // notifs
        final ImageView notifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        notifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SFMurNotifsFragment notifFragment = new SFMurNotifsFragment();
                activity.pushFragment(notifFragment, true);
            }
        });

        // Same notification-icon layout as the other event screens: 30x50 dp, right-aligned,
        // centred, with a 20 dp right margin.
        if (activity.showNotif)
        {
            notifImageView.setImageResource(R.drawable.btn_notif_on);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
            notifImageView.setLayoutParams(params);
        }

        // lens
        ImageView loupeImageView = (ImageView) getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.rechercheJoueurAction();
            }
        });

        // Score
        TextView scoreTextView = (TextView) getView().findViewById(R.id.scoreTextView);
        scoreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
        // Visibilite
        LinearLayout scoreLayout = (LinearLayout) getView().findViewById(R.id.scoreLayout);
        scoreLayout.setVisibility(View.VISIBLE);

        // Set views for score
        // Equipe 1
        TextView equipe1TextView = (TextView) getView().findViewById(R.id.equipe1TextView);
        equipe1TextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        // The team at index 0 goes with score1 and teamId1, and index 1 with score2 and teamId2,
        // so this order must match envoyerAction.
        equipe1TextView.setText(evenement.getArrayOfEquipes().get(0).getName());

        // Equipe 2
        TextView equipe2TextView = (TextView) getView().findViewById(R.id.equipe2TextView);
        equipe2TextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        equipe2TextView.setText(evenement.getArrayOfEquipes().get(1).getName());

        // Scores
        score1TextView = (EditText) getView().findViewById(R.id.score1TextView);
        score1TextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        score2TextView = (EditText) getView().findViewById(R.id.score2TextView);
        score2TextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        // '-'
        TextView tiraitTextView = (TextView) getView().findViewById(R.id.tiraitTextView);
        tiraitTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        // Envoyer
        TextView envoyerTextView = (TextView) getView().findViewById(R.id.envoyerTextView);
        envoyerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        envoyerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                envoyerAction();
            }
        });

        // error
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });

    }

    /* Error view */

    // Show error
    public void showErrorView()
    {
        // Si deja visible
        if (errorLinearLayout.getVisibility() == View.VISIBLE)
            return;
        // The guard above means a second error while the banner is open only changes its text and
        // schedules no extra timer.
        errorLinearLayout.setVisibility(View.VISIBLE);

        // remove after 4 secondes
        final Handler handler = new Handler();
        // Posts a close 4000 ms later on the calling thread's looper; if the user has already
        // closed the banner, closeErrorView returns early.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 4000);
    }

    // Close error
    public void closeErrorView()
    {
        // Si deja fermé
        if (errorLinearLayout.getVisibility() == View.GONE)
            return;
        // The banner is removed from layout (GONE), not just hidden.
        errorLinearLayout.setVisibility(View.GONE);
    }

    /* Envoyer action => Envoyer score */
    public void envoyerAction()
    {
        // close keyboard
        closeKeyboardAction();

        // Score
        if (score1TextView.getText().toString().length() != 0 && score2TextView.getText().toString().length() != 0)
        {
            // loading
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            // API
            EnvoyerScore envoyerScore = new EnvoyerScore();
            // The event id and both team ids come from evenement, and the scores come from the two
            // fields.
            envoyerScore.idEvent = evenement.getIdEvenement();
            // Both parses expect integer text; the emptiness check above only rules out blank
            // fields. For example, "3" and "1" give score1 = 3 and score2 = 1.
            envoyerScore.score1 = Integer.parseInt(score1TextView.getText().toString());
            envoyerScore.score2 = Integer.parseInt(score2TextView.getText().toString());

            // TeamIds.
            envoyerScore.teamId1 = evenement.getArrayOfEquipes().get(0).getIdTeam();
            // Team ids are read in the same index order as the names shown in initViews.
            envoyerScore.teamId2 = evenement.getArrayOfEquipes().get(1).getIdTeam();

            // launch api
            envoyerScore.startTask();
        }
        else
        {
            // Reached when either field is empty; no request is sent and the loading overlay stays
            // hidden.
            errorTextView.setText(getString(R.string.Merci_de_renseigner_le_score));
            showErrorView();
        }
    }

    // Close keyboard
    private void closeKeyboardAction() {
        // Hides the soft keyboard using the window token of each score field, whichever one had
        // focus.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(score1TextView.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(score2TextView.getWindowToken(), 0);
    }

    /* API */

    public class EnvoyerScore extends SFAsyncTask {

        /**
         * Filled by envoyerAction before startTask; the background step only reads these values.
         */
        public int score1;
        public int score2;
        public long idEvent;
        public long teamId1;
        public long teamId2;

        /**
         * Written in doInBackground and read in onPostExecute; it stays null if addScore returns
         * null.
         */
        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            resultFlux = SFWebServices.addScore(activity, score1, score2, idEvent, teamId1, teamId2);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The overlay is hidden first, so it clears on every outcome below.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // erreur
            if (resultFlux == null || resultFlux.getStatus() == HttpURLConnection.HTTP_OK || resultFlux.getResultDict() == null)
            {
                // Outcomes: a null result gives the generic error; status 200 pops this screen and
                // pushes the notifications wall; a non-200 status with no result dict gives the
                // generic error; a non-200 status with a dict falls to the branch that reads
                // "errors".
                if (resultFlux != null && resultFlux.getStatus() == HttpURLConnection.HTTP_OK) {
                    // pop
                    activity.back(false);

                    SFMurNotifsFragment notifFragment = new SFMurNotifsFragment();
                    activity.pushFragment(notifFragment, true);
                }
                else
                {
                    // erreur
                    errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                    showErrorView();
                }
            }
            else {
                JSONArray jsonArray = null;
                try {
                    // If the key is absent, the JSONException leaves jsonArray null, which leads
                    // to the generic error below.
                    jsonArray = resultFlux.getResultDict().getJSONArray("errors");
                } catch (JSONException e) {

                }
                if (jsonArray != null) {
                    String errorMsg = null;
                    try {
                        // Only the first entry is used. It is treated as the name of a string
                        // resource and looked up through SFUtils.getStringResourceByName.
                        errorMsg = (String) jsonArray.get(0);
                    } catch (JSONException e) {

                    }

                    // If the array is empty, get(0) throws and errorMsg stays null, so no banner
                    // is shown; the loading overlay is already gone.
                    if (errorMsg != null) {
                        errorTextView.setText(SFUtils.getStringResourceByName(errorMsg, activity));
                        showErrorView();
                    }
                }
                else
                {
                    // erreur
                    errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                    // Shown when the server body has no "errors" array.
                    showErrorView();
                }
            }
        }
    }
}

/*
 * Lets the user write a message and post it to an event's or a team's discussion. onAttach keeps
 * the host activity, and onActivityCreated wires up the header buttons, the text field and the
 * error banner through initViews. On confirm, validerAction rejects empty text, shows the
 * activity's loading overlay and starts a CreateMessage task. That task picks the event or team
 * web service from idEvent and idTeam. On success it refreshes discussionFragment and goes back.
 * Before this fragment is shown, the caller sets discussionFragment and either idEvent or idTeam.
 */
package fr.valvitia.fragments.evenements;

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
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

public class SFAddMessageFragment extends Fragment {

    /**
     * Set in onAttach and used by every click handler and by the background task to reach fonts,
     * navigation and the loading overlay.
     */
    private SFMainActivity activity;
    private EditText descriptionEditText;
    private TextView errorTextView;

    /**
     * Refreshed in onPostExecute with no null check, so it must be set before a message can be
     * sent successfully.
     */
    public SFDiscussionFragment discussionFragment;

    /**
     * Chooses the target: idEvent > 0 posts to the event, anything else posts to idTeam; e.g.
     * idEvent 0 and idTeam 12 calls addMessageTeam with 12.
     */
    public long idEvent, idTeam;

    private LinearLayout errorLinearLayout;

    public SFAddMessageFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than SFMainActivity.
        activity = (SFMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_message, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() only returns the layout once onCreateView has run, which is why the view
        // lookups happen here rather than in onAttach.
        initViews();
    }

    /**
     * Assigns descriptionEditText, errorTextView and errorLinearLayout, which validerAction,
     * showErrorView and closeErrorView rely on, so it must run before any of them.
     */
    public void initViews() {

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        final ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFMurNotifsFragment fragment = new SFMurNotifsFragment();
                activity.pushFragment(fragment, true);
            }
        });

        // When notifications are pending, the bell swaps to its "on" drawable and gets a fixed
        // 30×50 dp size, pinned right and centred vertically with a 20 dp right margin.
        if (activity.showNotif) {
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lp.setMargins(0,0,SFUtils.getValueInDP(activity, 20), 0);
            btnNotifImageView.setLayoutParams(lp);
        }

        ImageView loupeImageView = (ImageView) getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.rechercheJoueurAction();
            }
        });

        TextView nouvelEvenementTextView = (TextView) getView().findViewById(R.id.nouvelEvenementTextView);
        nouvelEvenementTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        descriptionEditText = (EditText) getView().findViewById(R.id.descriptionEditText);
        descriptionEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validerAction();
            }
        });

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

    /**
     * The visibility check makes repeated calls harmless, so failures can call this without first
     * checking the banner.
     */
    public void showErrorView() {
        if (errorLinearLayout.getVisibility() == View.VISIBLE) return;
        errorLinearLayout.setVisibility(View.VISIBLE);
    }

    public void closeErrorView() {
        if (errorLinearLayout.getVisibility() == View.GONE) return;
        errorLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Uses the text field's window token, so it works whichever view currently has focus in that
     * window.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
    }


    /**
     * The keyboard is hidden first so the error banner or the loading overlay is not covered. The
     * check is on length only, so text made only of spaces is still sent.
     */
    private void validerAction() {
        closeKeyboardAction();
        if (descriptionEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Merci_de_saisir_un_message));
            showErrorView();
            return;
        }
        // Shown before the task starts and hidden again in onPostExecute, on both success and
        // failure.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        CreateMessage task = new CreateMessage();
        // The text is read here on the UI thread, so the background thread never touches the
        // EditText.
        task.description = descriptionEditText.getText().toString();
        task.startTask();
    }

    /**
     * description must be set before startTask; doInBackground then fills resultFlux for
     * onPostExecute to read.
     */
    public class CreateMessage extends SFAsyncTask {

        public String description;
        /**
         * Left null if the web service returns null, which onPostExecute treats the same as a
         * failed result.
         */
        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // A positive event id wins even if idTeam is also set.
            if (idEvent > 0) {
                resultFlux = SFWebServices.addMessage(activity, idEvent, description);
            } else {
                resultFlux = SFWebServices.addMessageTeam(activity, idTeam, description);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The overlay is hidden; only a message the server took refreshes the discussion and
            // closes the screen, otherwise the error banner shows and the text stays to send again.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux == null || !resultFlux.isSuccess()) {
                errorTextView.setText(activity.getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
                return;
            }
            discussionFragment.refresh();
            activity.back(true);
        }
    }
}

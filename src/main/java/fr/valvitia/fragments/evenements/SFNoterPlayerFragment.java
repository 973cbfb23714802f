/*
 * Lets the current user rate a player for an event on two scales, level and behaviour. The caller
 * must set evenement and player before the fragment is shown. initViews loads any existing rating
 * with GetNote to preset the two rating bars. envoyerAction sends the bars' values with AddNote
 * and shows a thank-you dialog whose OK goes back. mainLoadingLayout is shown before each task
 * starts and hidden in that task's onPostExecute.
 */
package fr.valvitia.fragments.evenements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.willy.ratingbar.ScaleRatingBar;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFEvenement;
import fr.valvitia.models.SFPlayer;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import org.json.JSONException;

public class SFNoterPlayerFragment extends Fragment {

    private SFMainActivity activity;
    public SFEvenement evenement;
    public SFPlayer player;
    /**
     * These hold the rating read by GetNote. The default of 0 means no rating was found.
     */
    public int noteLevel, noteComportement;
    private ScaleRatingBar niveauRatingBar, comportementRatingBar;

    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (SFMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_noter_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

    }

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

        ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SFMurNotifsFragment fragment = new SFMurNotifsFragment();
                activity.pushFragment(fragment, true);
            }
        });
        if (activity.showNotif == true) {
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);

            btnNotifImageView.setLayoutParams(params);

        }


        ImageView loupeImageView = (ImageView) getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.rechercheJoueurAction();
            }
        });



        TextView noterTextView = (TextView) getView().findViewById(R.id.noterTextView);
        noterTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
        // A fragment the system recreates has no player or evenement; it is left blank, as the
        // activity starts again from its home screen and replaces it.
        if (player == null || evenement == null) {
            return;
        }
        // The header reads the localised "Noter" string followed by the player's first and last
        // name.
        noterTextView.setText(getString(R.string.Noter) + " " + player.getFirstname() + " " + player.getLastname());


        TextView niveauTextView  = (TextView) getView().findViewById(R.id.niveauTextView );
        niveauTextView .setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

        TextView comportementTextView  = (TextView) getView().findViewById(R.id.comportementTextView );
        comportementTextView .setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));






        niveauRatingBar = (ScaleRatingBar) getView().findViewById(R.id.niveauRatingBar);
        comportementRatingBar = (ScaleRatingBar) getView().findViewById(R.id.comportementRatingBar);

        TextView envoyerTextView = (TextView) getView().findViewById(R.id.envoyerTextView);
        envoyerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        envoyerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                envoyerAction();
            }
        });


        // The loading overlay stays up until GetNote's onPostExecute hides it.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new GetNote().startTask();



    }

    private void envoyerAction() {

        AddNote addNote = new AddNote();

        // getRating returns a float, and the cast truncates it, so a bar at 3.5 is sent as 3.
        addNote.noteLevel = (int) niveauRatingBar.getRating();
        addNote.noteComportement = (int) comportementRatingBar.getRating();

        addNote.startTask();

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);


    }





    public class GetNote extends SFAsyncTask {

        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            // Both ids come from the fields checked in initViews, so this task is only started
            // when neither is null.
            resultFlux = SFWebServices.getNote(activity, evenement.getIdEvenement(), player.getIdUser());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux != null && resultFlux.getResultDict() != null) {

                // Each key is read in its own try, so a missing "rating_behavior" still lets
                // "rating_level" be applied. A missing key keeps the field's previous value, which
                // is 0 on first load.
                try {
                    noteLevel = resultFlux.getResultDict().getJSONObject("rating").getInt("rating_level");
                } catch (JSONException e) {
                }

                try {
                    noteComportement = resultFlux.getResultDict().getJSONObject("rating").getInt("rating_behavior");
                } catch (JSONException e) {
                }

            } else {

                if (resultFlux != null) {
                    resultFlux.getStatus();
                }

            }

            // A level of 0 or less is passed to the bar as -1 instead of the value.
            if (noteLevel > 0) {
                niveauRatingBar.setRating(noteLevel);
            } else {
                niveauRatingBar.setRating(-1);
            }


            if (noteComportement > 0) {
                comportementRatingBar.setRating(noteComportement);
            } else {
                comportementRatingBar.setRating(-1);
            }


        }

    }


    public class AddNote extends SFAsyncTask {

        public SFResultFlux resultFlux;
        /**
         * These shadow the fragment's fields of the same names and are filled by envoyerAction
         * before startTask. The rating read by GetNote is not what gets sent.
         */
        public int noteLevel, noteComportement;

        @Override
        protected Void doInBackground(Void... voids) {

            resultFlux = SFWebServices.addNote(activity, evenement.getIdEvenement(), player.getIdUser(), noteLevel, noteComportement);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The thank-you dialog is built without looking at resultFlux, so it appears whatever
            // the server returned.
            activity.mainLoadingLayout.setVisibility(View.GONE);


            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Pressing OK leaves the rating screen through the activity's back
                            // navigation.
                            activity.back(true);
                        }
                    });

            dialog.setMessage(getString(R.string.Merci));

            dialog.create().show();


        }

    }

}

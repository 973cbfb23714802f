/*
 * Shows the teams taking part in an event as a vertical list of buttons. initViews wires the same
 * back, notifications and search header used elsewhere, then inflates one row per entry of
 * arrayOfEquipes, labelled with the team name. Tapping a row pushes an SFEquipeFragment for that
 * team's id.
 */
package fr.valvitia.fragments.evenements;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.equipes.SFEquipeFragment;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFTeam;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;

import java.util.ArrayList;

public class SFEquipesParticipantesFragment extends Fragment {
    /**
     * Must be assigned before the fragment reaches onActivityCreated, since initViews iterates it
     * directly; an empty list leaves the list area empty.
     */
    public ArrayList<SFTeam> arrayOfEquipes;

    private SFMainActivity activity;

    private LinearLayout equipesLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to SFMainActivity; any other host throws ClassCastException.
        this.activity = (SFMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_equipes_participantes, container, false);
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

        final ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFMurNotifsFragment murNotifsFragment = new SFMurNotifsFragment();
                activity.pushFragment(murNotifsFragment, true);
            }
        });
        // When the activity flags pending notifications, switches to the "on" icon and re-lays the
        // button out at 30 by 50 dp, right-aligned, with a 20 dp right margin.
        if(activity.showNotif) {
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
            btnNotifImageView.setLayoutParams(layoutParams);
        }

        ImageView loupeImageView = (ImageView) getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.rechercheJoueurAction();
            }
        });

        this.equipesLayout = (LinearLayout) getView().findViewById(R.id.equipesLayout);

        // Rows are added in list order. initViews appends without clearing equipesLayout, so each
        // call adds another full set of rows.
        for(final SFTeam team : this.arrayOfEquipes) {
            // The row is inflated against equipesLayout to get that parent's layout params but is
            // not attached yet; addView below attaches it.
            RelativeLayout equipeLayout = (RelativeLayout) activity.mInflater.inflate(R.layout.row_button_equipe, this.equipesLayout, false);

            TextView equipeTextView = (TextView) equipeLayout.findViewById(R.id.equipeTextView);
            equipeTextView.setTypeface(SFFonts.getMYRIADPROBOLD(activity));
            equipeTextView.setText(team.getName());

            // team is captured as a final loop variable, so each row's listener opens its own
            // team's id.
            equipeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SFEquipeFragment equipeFragment = new SFEquipeFragment();
                    equipeFragment.teamId = team.getIdTeam();
                    equipeFragment.back = true;
                    activity.pushFragment(equipeFragment, true);
                }
            });

            this.equipesLayout.addView(equipeLayout);
        }
    }
}

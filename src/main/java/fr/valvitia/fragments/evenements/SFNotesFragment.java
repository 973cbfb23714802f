/*
 * Lists an event's players other than the current user, and tapping one opens
 * SFNoterPlayerFragment to rate that player for the event. The caller must set evenement and
 * arrayOfJoueurs before the fragment is shown. initViews first filters the list, then wires the
 * header buttons. It binds the filtered list to the ListView and passes the tapped player and the
 * event to the rating screen.
 */
package fr.valvitia.fragments.evenements;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.adapters.SFPlayerAdapter;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFEvenement;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFPlayer;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;

import java.util.ArrayList;

public class SFNotesFragment extends Fragment {

    private SFMainActivity activity;
    public SFEvenement evenement;
    /**
     * Set by the caller before the fragment is shown; initViews replaces it with a copy without the
     * current user, so the event's own list is left whole.
     */
    public ArrayList<SFPlayer> arrayOfJoueurs;
    private ListView participantsListView;

    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (SFMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notes, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

    }

    public void initViews() {

        // The current user cannot rate himself
        arrayOfJoueurs = new ArrayList<>(arrayOfJoueurs);
        // The loop stops right after the removal because continuing a for-each over a list just
        // modified would throw ConcurrentModificationException. Only the first entry matching the
        // current user's id is removed.
        for (SFPlayer player : arrayOfJoueurs) {

            if (player.getIdUser() == SFMyUser.getUser(activity).getIdUser()) {

                arrayOfJoueurs.remove(player);
                break;
            }

        }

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
        // When the activity flags a notification, the icon is swapped and resized to 30 by 50 dp,
        // pinned right and centred vertically with a 20 dp right margin.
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


        participantsListView = (ListView) getView().findViewById(R.id.participantsListView);
        // The adapter is built over the filtered copy, the same list onItemClick indexes into.
        SFPlayerAdapter playerAdapter = new SFPlayerAdapter(activity, R.layout.row_player, arrayOfJoueurs);
        participantsListView.setAdapter(playerAdapter);


        participantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                SFNoterPlayerFragment fragment = new SFNoterPlayerFragment();
                fragment.evenement = evenement;
                // The list has no header, so position indexes arrayOfJoueurs directly. For
                // example, tapping the first row rates arrayOfJoueurs.get(0).
                fragment.player = arrayOfJoueurs.get(position);
                activity.pushFragment(fragment, true);
            }
        });
    }

}

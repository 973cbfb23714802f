/*
 * Shows the participants of an event as a tappable list, with a header bar that offers back,
 * notifications and player search, each handled by the hosting SFMainActivity. The caller fills
 * arrayOfJoueurs, and the adapter and the row click handler both read that same list. Tapping a
 * row checks whether the player is the signed-in user: if so the activity's profile action runs,
 * and otherwise a user fragment is pushed for that player. The views are wired in initViews once
 * the activity exists.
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
import fr.valvitia.fragments.profil.SFUserFragment;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFPlayer;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;

import java.util.ArrayList;

/* Participants de l'événement */
public class SFParticipantsFragment extends Fragment {

    /**
     * Set in onAttach by casting the context, so this fragment can only attach to an
     * SFMainActivity; any other host throws ClassCastException.
     */
    private SFMainActivity activity;

    /**
     * Must be assigned before the view is built, because initViews hands it straight to the
     * adapter.
     */
    public ArrayList<SFPlayer> arrayOfJoueurs;

    private ListView participantsListView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SFMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_participants, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews uses getView(), which is only non-null once onCreateView has returned the
        // inflated layout.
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

        // When the activity flags pending notifications, the icon switches to its "on" image and
        // is re-laid out at 30x50 dp, right-aligned, vertically centred, with a 20 dp right
        // margin.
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

        // Participants list
        participantsListView = (ListView) getView().findViewById(R.id.participantsListView);
        // Built over the same list as the click handler, so a row position is a valid index into
        // arrayOfJoueurs.
        SFPlayerAdapter playerAdapter = new SFPlayerAdapter(activity, R.layout.row_player, arrayOfJoueurs);
        participantsListView.setAdapter(playerAdapter);
        participantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Si je suis le joueur -> ProfilFragment sinon UserFragment
                if (arrayOfJoueurs.get(position).getIdUser() == SFMyUser.getUser(activity).getIdUser())
                {
                    // The tapped player's id equals the stored user's id, so the activity opens
                    // the user's own profile instead of a user page.
                    activity.profilAction();
                }
                else
                {
                    SFUserFragment userFragment = new SFUserFragment();
                    // Passes the tapped player to the new fragment before it is pushed.
                    userFragment.player = arrayOfJoueurs.get(position);
                    activity.pushFragment(userFragment, true);
                }
            }
        });
    }
}

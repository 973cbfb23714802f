/*
 * Shows the detail sheet of one event and builds every section in a single pass of initViews once
 * the host activity exists. The event's type code (1, 2 or 3), its start, end and score states,
 * and the current user's id, captain flag and team id decide which counters, join buttons and
 * discussion entry appear. Buttons push child fragments through the host activity, open a maps
 * link or the share sheet, or start web-service tasks to join or delete. Those tasks hide the
 * activity's shared loading overlay, then either reload the event list or fill an error banner
 * that closes itself after four seconds. Three public flags make the sheet push a notes,
 * discussion or score screen as soon as it is built.
 */
package fr.valvitia.fragments.evenements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.khoiron.actionsheets.ActionSheet;
import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.fragments.signalement.SFSignalementFragment;
import fr.valvitia.models.SFEvenement;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFPlayer;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.models.SFTeam;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The caller must set evenement before the view is created, because initViews reads it with no
 * null check. The three show flags are read only at the very end of initViews, after every section
 * is laid out.
 */
public class SFFicheEvenementFragment extends Fragment {

    /**
     * Set in onAttach and used everywhere for navigation, fonts, dp conversion, the shared loading
     * overlay and the current-user lookups.
     */
    private SFMainActivity activity;

    public SFEvenement evenement;
    /**
     * Each flag makes initViews push a follow-up screen on top of this sheet: notes for showNote,
     * discussion for showDiscussion, score for showScore.
     */
    public boolean showNote;
    public boolean showDiscussion;
    public boolean showScore;

    /**
     * The error banner views are looked up in initViews and then reused by showErrorView,
     * closeErrorView and the result handlers of both join tasks, so those all depend on initViews
     * having run first.
     */
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    /**
     * The cast ties this fragment to SFMainActivity; attaching it to any other activity throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {  super.onAttach(context);  activity = (SFMainActivity) context;  }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot lets the fragment manager add the view itself; the
        // container only supplies layout parameters.
        return inflater.inflate(R.layout.fragment_fiche_evenement, container, false);
    }
    /**
     * By this callback both the inflated view and the host activity's own setup exist, which
     * initViews needs since it calls getView() and reads activity fields.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    /**
     * Every lookup goes through getView(), so this must run after onCreateView has returned the
     * layout. Sections are filled top to bottom: header, event summary, counters, score, join
     * buttons, list entries, discussion, invite and report, error banner, and last the flag-driven
     * screen pushes.
     */
    public void initViews() {

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  activity.back(true);  }
        });
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
        ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFMurNotifsFragment murNotifsFragment = new SFMurNotifsFragment();
                activity.pushFragment(murNotifsFragment, true);
            }
        });
        // With notifications pending, the bell icon is swapped and its layout is replaced by a 30
        // by 50 dp box pinned to the parent's right edge, centred vertically, with a 20 dp right
        // margin; without them the layout file's sizing stays.
        if (activity.showNotif) {
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
            RelativeLayout.LayoutParams btnNotifImageViewLayoutParams = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
            btnNotifImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            btnNotifImageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            btnNotifImageViewLayoutParams.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
            btnNotifImageView.setLayoutParams(btnNotifImageViewLayoutParams);
        }

        ImageView loupeImageView = (ImageView) getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  activity.rechercheJoueurAction();  }
        });
        TextView typeTextView = (TextView) getView().findViewById(R.id.typeTextView);
        typeTextView.setTypeface(SFFonts.getHEEBOBLACK(activity));
        // The tournament flag is checked first, so a tournament is labelled TOURNOI whatever its
        // type code; type 3 reads DEFI and every other code reads MATCH.
        if (evenement.isTournoi())  {  typeTextView.setText(getString(R.string.TOURNOI));  }
        else if (evenement.getTypeEvent() == 3)  {  typeTextView.setText(getString(R.string.DEFI));  }
        else  {  typeTextView.setText(getString(R.string.MATCH));  }
        ImageView modifImageView = (ImageView) getView().findViewById(R.id.modifImageView);
        // Only the event's author, matched by user id, gets the edit icon that opens the options
        // sheet.
        if (SFMyUser.getUser(activity).getIdUser() == evenement.getIdAutor()) {
            modifImageView.setVisibility(View.VISIBLE);
            modifImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {  optionsAction();  }
            });
        } else {  modifImageView.setVisibility(View.GONE);  }

        // The server date string is read with the "yyyy-MM-dd HH:mm:ss" pattern; a parse failure
        // is only logged. The day line uses the device's default locale, so weekday and month
        // names follow the phone's language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {  date = simpleDateFormat.parse(evenement.getDateEvenement());  } catch (ParseException e) {  e.printStackTrace();  }
        SimpleDateFormat jourFormat = new SimpleDateFormat("EEEE d MMMM");
        TextView jourTextView = (TextView) getView().findViewById(R.id.jourTextView);
        jourTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        jourTextView.setText(jourFormat.format(date));
        // The quoted H is literal text, so a time of 18:30 prints as 18H30, and the line reads the
        // "a" string, the time, a dash and the town.
        SimpleDateFormat heureFormat = new SimpleDateFormat("HH'H'mm");
        TextView heureTextView = (TextView) getView().findViewById(R.id.heureTextView);
        heureTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
        heureTextView.setText(getString(R.string.a) + " " + heureFormat.format(date) + " - " + evenement.getVille());
        TextView contentTextView = (TextView) getView().findViewById(R.id.contentTextView);
        contentTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
        contentTextView.setText(evenement.getContent());
        LinearLayout nbParticipantsLayout = (LinearLayout) getView().findViewById(R.id.nbParticipantsLayout);
        LinearLayout nbEquipesMaxLayout = (LinearLayout) getView().findViewById(R.id.nbEquipesMaxLayout);
        LinearLayout nbParticipantsEquipesMaxLayout = (LinearLayout) getView().findViewById(R.id.nbParticipantsEquipesMaxLayout);
        // Counters depend on type: 1 shows the participant cap, 2 shows the maximum number of
        // teams plus players per team, and 3 shows only a waiting notice, and that only when the
        // event's state is 4.
        if (evenement.getTypeEvent() == 1) {
            nbParticipantsLayout.setVisibility(View.VISIBLE);
            TextView nbParticipantsTextView = (TextView) getView().findViewById(R.id.nbParticipantsTextView);
            nbParticipantsTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
            TextView nbParticipantsValueTextView = (TextView) getView().findViewById(R.id.nbParticipantsValueTextView);
            nbParticipantsValueTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
            nbParticipantsValueTextView.setText(evenement.getNbParticipants() + "");
        } else if (evenement.getTypeEvent() == 2) {
            nbEquipesMaxLayout.setVisibility(View.VISIBLE);
            TextView nbEquipesMaxTextView = (TextView) getView().findViewById(R.id.nbEquipesMaxTextView);
            nbEquipesMaxTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
            TextView nbEquipesMaxValueTextView = (TextView) getView().findViewById(R.id.nbEquipesMaxValueTextView);
            nbEquipesMaxValueTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
            nbEquipesMaxValueTextView.setText(evenement.getNbEquipesMax() + "");
            nbParticipantsEquipesMaxLayout.setVisibility(View.VISIBLE);
            TextView nbParticipantsEquipesMaxTextView = (TextView) getView().findViewById(R.id.nbParticipantsEquipesMaxTextView);
            nbParticipantsEquipesMaxTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
            TextView nbParticipantsEquipesMaxValueTextView = (TextView) getView().findViewById(R.id.nbParticipantsEquipesMaxValueTextView);
            nbParticipantsEquipesMaxValueTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
            nbParticipantsEquipesMaxValueTextView.setText(evenement.getNbParticipantsParEquipe() + "");
        } else if (evenement.getTypeEvent() == 3) {
            if (evenement.getState() == 4) {
                TextView attenteTextView = (TextView) getView().findViewById(R.id.attenteTextView);
                attenteTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
                attenteTextView.setVisibility(View.VISIBLE);
            }
        }

        TextView typeCompetTextView = (TextView) getView().findViewById(R.id.typeCompetTextView);
        typeCompetTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
        // Only the kTypePlaisir value shows PLAISIR; any other value shows COMPETITION.
        if (evenement.getType() == SFMainActivity.kTypePlaisir) {  typeCompetTextView.setText(getString(R.string.PLAISIR));  } else {
            typeCompetTextView.setText(getString(R.string.COMPETITION));
        }
        TextView visibilityTextView = (TextView) getView().findViewById(R.id.visibilityTextView);
        visibilityTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
        // For type 1 the fill label compares joined players with the cap: 10 of 10 gives "COMPLET
        // : 10/10", 7 of 10 gives "JOUEURS : 7/10". Type 2 applies the same rule to teams and the
        // team cap.
        if (evenement.getTypeEvent() == 1) {
            if (evenement.getArrayOfJoueurs().size() == evenement.getNbParticipants())  {  visibilityTextView.setText(getString(R.string.COMPLET) + " : " + evenement.getNbParticipants() + "/" + evenement.getNbParticipants());  } else {  visibilityTextView.setText(getString(R.string.JOUEURS) + " : " + evenement.getArrayOfJoueurs().size() + "/" + evenement.getNbParticipants());  }
        }
        if (evenement.getTypeEvent() == 2) {
            if (evenement.getArrayOfEquipes().size() == evenement.getNbEquipesMax())  {  visibilityTextView.setText(getString(R.string.COMPLET) + " : " + evenement.getNbEquipesMax() + "/" + evenement.getNbEquipesMax());  } else {  visibilityTextView.setText(getString(R.string.EQUIPES) + " : " + evenement.getArrayOfEquipes().size() + "/" + evenement.getNbEquipesMax());  }
        }
        // A type 3 event shows the DEFI word instead of a count; other type codes leave the label
        // as the layout sets it.
        if (evenement.getTypeEvent() == 3)  {  visibilityTextView.setText(getString(R.string.DEFI));  }
        TextView mapTextView = (TextView) getView().findViewById(R.id.mapTextView);
        mapTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
        LinearLayout lieuLayout = (LinearLayout) getView().findViewById(R.id.lieuLayout);
        lieuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  lieuAction();  }
        });

        LinearLayout scoreLayout = (LinearLayout) getView().findViewById(R.id.scoreLayout);
        // The score block appears only when stateScore is 1. Both team names come from matching
        // the event's team list against teamId1Score and teamId2Score by id; if an id occurs
        // twice, the later team in the list wins.
        if (evenement.getStateScore() == 1) {
            scoreLayout.setVisibility(View.VISIBLE);
            SFTeam equipe1 = null;
            SFTeam equipe2 = null;
            for (SFTeam equipe : evenement.getArrayOfEquipes()) {
                if (equipe.getIdTeam() == evenement.getTeamId1Score())  {  equipe1 = equipe;  }
                if (equipe.getIdTeam() == evenement.getTeamId2Score())  {  equipe2 = equipe;  }
            }
            TextView equipe1TextView = (TextView) getView().findViewById(R.id.equipe1TextView);
            equipe1TextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
            equipe1TextView.setText(equipe1.getName());
            TextView equipe2TextView = (TextView) getView().findViewById(R.id.equipe2TextView);
            equipe2TextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
            equipe2TextView.setText(equipe2.getName());
            TextView score1TextView = (TextView) getView().findViewById(R.id.score1TextView);
            score1TextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
            score1TextView.setText(evenement.getScore1() + "");
            TextView score2TextView = (TextView) getView().findViewById(R.id.score2TextView);
            score2TextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
            score2TextView.setText(evenement.getScore2() + "");
            // The separator between the two scores only gets its typeface; its text comes from the
            // layout.
            TextView tiraitTextView = (TextView) getView().findViewById(R.id.tiraitTextView);
            tiraitTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        }

        // For type 1 the solo join button needs all of: event not started and not ended, viewer
        // not the author, fewer players than the cap, and the viewer's id absent from the player
        // list. Example: 7 of 10 joined without the viewer shows the button; the tenth player
        // hides it for everyone.
        if (evenement.getTypeEvent() == 1)  {
            if (!evenement.isStart() && !evenement.isEnd())  {
                if (SFMyUser.getUser(activity).getIdUser() != evenement.getIdAutor())  {
                    if (evenement.getArrayOfJoueurs().size() != evenement.getNbParticipants())  {
                        boolean participe = false;
                        for (SFPlayer joueur : evenement.getArrayOfJoueurs())  {  if (joueur.getIdUser() == SFMyUser.getUser(activity).getIdUser())  {  participe = true;  }  }
                        if (!participe)  {
                            LinearLayout participerLayout = (LinearLayout) getView().findViewById(R.id.participerLayout);
                            participerLayout.setVisibility(View.VISIBLE);
                            TextView participerTextView = (TextView) getView().findViewById(R.id.participerTextView);
                            participerTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
                            participerLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {  participerAction();  }
                            });
                        }
                    }
                }
            }
        }  else if (evenement.getTypeEvent() == 2)  {
            // For type 2 only a team captain who is not the author can enter a team, and only
            // while open, below the team cap, and while the captain's team id is not already among
            // the entered teams.
            if (!evenement.isStart() && !evenement.isEnd())  {
                if (SFMyUser.getUser(activity).getIdUser() != evenement.getIdAutor())  {
                    if (SFMyUser.getUser(activity).isCaptain())  {
                        if (evenement.getArrayOfEquipes().size() != evenement.getNbEquipesMax())  {
                            boolean participe = false;
                            for (SFTeam equipe : evenement.getArrayOfEquipes())  {  if (equipe.getIdTeam() == SFMyUser.getUser(activity).getTeamId())  {  participe = true;  }  }
                            if (!participe)  {
                                LinearLayout participerEquipeLayout = (LinearLayout) getView().findViewById(R.id.participerEquipeLayout);
                                participerEquipeLayout.setVisibility(View.VISIBLE);
                                TextView participerEquipeTextView = (TextView) getView().findViewById(R.id.participerEquipeTextView);
                                participerEquipeTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
                                participerEquipeLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {  participerEquipeAction();  }
                                });
                            }
                        }
                    }
                }
            }
        }

        // Type 1 events list their individual players; types 2 and 3 list the entered teams
        // instead.
        if (evenement.getTypeEvent() == 1) {
            LinearLayout participantsLayout = (LinearLayout) getView().findViewById(R.id.participantsLayout);
            participantsLayout.setVisibility(View.VISIBLE);
            TextView participantsTextView = (TextView) getView().findViewById(R.id.participantsTextView);
            participantsTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
            participantsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {  participantsAction();  }
            });
        }
        if ((evenement.getTypeEvent() == 2) || (evenement.getTypeEvent() == 3)) {
            LinearLayout participantsEquipesLayout = (LinearLayout) getView().findViewById(R.id.participantsEquipesLayout);
            participantsEquipesLayout.setVisibility(View.VISIBLE);
            TextView participantsEquipesTextView = (TextView) getView().findViewById(R.id.participantsEquipesTextView);
            participantsEquipesTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
            participantsEquipesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {  equipesParticipantsAction();  }
            });
        }
        // The discussion entry is always shown to the author. For type 1 any other user sees it
        // once listed as a player.
        if (evenement.getTypeEvent() == 1) {
            if (SFMyUser.getUser(activity).getIdUser() != evenement.getIdAutor())  {
                boolean participe = false;
                for (SFPlayer joueur : evenement.getArrayOfJoueurs())  {  if (joueur.getIdUser() == SFMyUser.getUser(activity).getIdUser())  {  participe = true;  }  }
                if (participe) {
                    LinearLayout voirDiscussionLayout = (LinearLayout) getView().findViewById(R.id.voirDiscussionLayout);
                    voirDiscussionLayout.setVisibility(View.VISIBLE);
                    TextView voirDiscussionTextView = (TextView) getView().findViewById(R.id.voirDiscussionTextView);
                    voirDiscussionTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
                    voirDiscussionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {  discussionAction();  }
                    });
                }
            }  else  {
                LinearLayout voirDiscussionLayout = (LinearLayout) getView().findViewById(R.id.voirDiscussionLayout);
                voirDiscussionLayout.setVisibility(View.VISIBLE);
                TextView voirDiscussionTextView = (TextView) getView().findViewById(R.id.voirDiscussionTextView);
                voirDiscussionTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
                voirDiscussionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {  discussionAction();  }
                });
            }
        } else if (evenement.getTypeEvent() == 2)  {
            // For types 2 and 3 a non-author sees the discussion only as a captain whose team is
            // entered; other members of that team do not get the entry here.
            if (SFMyUser.getUser(activity).getIdUser() != evenement.getIdAutor())  {
                if (SFMyUser.getUser(activity).isCaptain())  {
                    boolean participe = false;
                    for (SFTeam equipe : evenement.getArrayOfEquipes())  {  if (equipe.getIdTeam() == SFMyUser.getUser(activity).getTeamId())  {  participe = true;  }  }
                    if (participe) {
                        LinearLayout voirDiscussionLayout = (LinearLayout) getView().findViewById(R.id.voirDiscussionLayout);
                        voirDiscussionLayout.setVisibility(View.VISIBLE);
                        TextView voirDiscussionTextView = (TextView) getView().findViewById(R.id.voirDiscussionTextView);
                        voirDiscussionTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
                        voirDiscussionLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {  discussionAction();  }
                        });
                    }
                }
            }  else  {
                LinearLayout voirDiscussionLayout = (LinearLayout) getView().findViewById(R.id.voirDiscussionLayout);
                voirDiscussionLayout.setVisibility(View.VISIBLE);
                TextView voirDiscussionTextView = (TextView) getView().findViewById(R.id.voirDiscussionTextView);
                voirDiscussionTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
                voirDiscussionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {  discussionAction();  }
                });
            }
        } else if (evenement.getTypeEvent() == 3)  {
            if (SFMyUser.getUser(activity).getIdUser() != evenement.getIdAutor())  {
                if (SFMyUser.getUser(activity).isCaptain())  {
                    boolean participe = false;
                    for (SFTeam equipe : evenement.getArrayOfEquipes())  {  if (equipe.getIdTeam() == SFMyUser.getUser(activity).getTeamId())  {  participe = true;  }  }
                    if (participe) {
                        LinearLayout voirDiscussionLayout = (LinearLayout) getView().findViewById(R.id.voirDiscussionLayout);
                        voirDiscussionLayout.setVisibility(View.VISIBLE);
                        TextView voirDiscussionTextView = (TextView) getView().findViewById(R.id.voirDiscussionTextView);
                        voirDiscussionTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
                        voirDiscussionLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {  discussionAction();  }
                        });
                    }
                }
            }  else  {
                LinearLayout voirDiscussionLayout = (LinearLayout) getView().findViewById(R.id.voirDiscussionLayout);
                voirDiscussionLayout.setVisibility(View.VISIBLE);
                TextView voirDiscussionTextView = (TextView) getView().findViewById(R.id.voirDiscussionTextView);
                voirDiscussionTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
                voirDiscussionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {  discussionAction();  }
                });
            }
        }

        // Inviting a friend and reporting the event are offered to every viewer, author included.
        LinearLayout inviterAmiLayout = (LinearLayout) getView().findViewById(R.id.inviterAmiLayout);
        inviterAmiLayout.setVisibility(View.VISIBLE);
        TextView inviterAmiTextView = (TextView) getView().findViewById(R.id.inviterAmiTextView);
        inviterAmiTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
        inviterAmiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  amiAction();  }
        });

        LinearLayout signalerLayout = (LinearLayout) getView().findViewById(R.id.signalerLayout);
        signalerLayout.setVisibility(View.VISIBLE);
        TextView signalerTextView = (TextView) getView().findViewById(R.id.signalerTextView);
        signalerTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
        signalerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report screen receives the code 3 and the event id; what the code means is
                // decided by SFSignalementFragment.
                SFSignalementFragment signalementFragment = new SFSignalementFragment();
                signalementFragment.type = 3;
                signalementFragment.idValue = evenement.getIdEvenement();
                activity.pushFragment(signalementFragment, true);
            }
        });

        // Kept in fields so that the join tasks can write a message and open the banner after
        // their calls finish.
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  closeErrorView();  }
        });

        // For type 1 the notes screen rates all players. For type 3 it rates the first team whose
        // id differs from the viewer's team, and nothing opens when no such team exists. Type 2
        // opens no notes screen.
        if (showNote) {
            if (evenement.getTypeEvent() == 1) {
                SFNotesFragment notesFragment = new SFNotesFragment();
                notesFragment.arrayOfJoueurs = evenement.getArrayOfJoueurs();
                notesFragment.evenement = evenement;
                activity.pushFragment(notesFragment, true);
            }  else if (evenement.getTypeEvent() == 3)  {
                SFTeam equipeAdversaire = null;
                for (SFTeam equipe : evenement.getArrayOfEquipes())  {  if (equipe.getIdTeam() != SFMyUser.getUser(activity).getTeamId())  {  equipeAdversaire = equipe;  break;  }  }
                if (equipeAdversaire != null) {
                    SFNotesFragment notesFragment = new SFNotesFragment();
                    notesFragment.arrayOfJoueurs = equipeAdversaire.getArrayOfJoueurs();
                    notesFragment.evenement = evenement;
                    activity.pushFragment(notesFragment, true);
                }
            }
        }
        // Calls the same action as the discussion button, so the event id is the only thing handed
        // over.
        if (showDiscussion) {  discussionAction();  }
        // The score screen gets the whole event and reads what it needs from it.
        if (showScore) {
            SFScoreFragment scoreFragment = new SFScoreFragment();
            scoreFragment.evenement = evenement;
            activity.pushFragment(scoreFragment, true);
        }

    }

    /**
     * A banner already visible returns at once, so a second error while it is shown neither
     * restarts nor adds a timer; the text set by the caller still changes. Otherwise it closes
     * itself after 4000 ms through a Handler bound to the calling thread's looper.
     */
    public void showErrorView() {
        if (errorLinearLayout.getVisibility() == View.VISIBLE)  {  return  ;  }
        errorLinearLayout.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {  closeErrorView();  }
        }, 4000);
    }
    /**
     * Doing nothing when already hidden lets both the close button and the delayed timer call this
     * in any order.
     */
    public void closeErrorView() {
        if (errorLinearLayout.getVisibility() == View.GONE)  {  return  ;  }
        errorLinearLayout.setVisibility(View.GONE);
    }

    /**
     * A type 3 event offers only deletion, at position 0; other types offer editing at 0 and
     * deletion at 1, so the position checks differ between the two branches. Deletion always asks
     * for confirmation first, and only the positive button shows the overlay and starts
     * DeleteEvent.
     */
    private void optionsAction() {
        if (evenement.getTypeEvent() == 3) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.Supprimer_l_evenement));
            // The empty title is hidden, the cancel entry is red and the choices are black.
            ActionSheet actionSheet = new ActionSheet(activity, list).setTitle("").hideTitle()
                    .setCancelTitle(getString(R.string.Annuler))
                    .setColorTitle(Color.BLACK)
                    .setColorTitleCancel(Color.RED)
                    .setColorData(Color.BLACK);
            actionSheet.create(new ActionSheetCallBack() {
                @Override
                public void data(String data, int position) {
                    if (position == 0) {
                        new AlertDialog.Builder(activity)
                                .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                        new DeleteEvent().startTask();
                                    }
                                })
                                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                    // Empty on purpose: the dialog closes itself when a button is
                                    // pressed, so cancelling needs no code.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setMessage(getString(R.string.Etes_vous_certain_de_vouloir_supprimer_votre_evenement))
                                .create().show();
                    }
                }
            });
        } else  {
            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.Modifier_l_evenement));
            list.add(getString(R.string.Supprimer_l_evenement));
            ActionSheet actionSheet = new ActionSheet(activity, list).setTitle("").hideTitle()
                    .setCancelTitle(getString(R.string.Annuler))
                    .setColorTitle(Color.BLACK)
                    .setColorTitleCancel(Color.RED)
                    .setColorData(Color.BLACK);
            actionSheet.create(new ActionSheetCallBack() {
                @Override
                public void data(String data, int position) {
                    if (position == 1) {
                        new AlertDialog.Builder(activity)
                                .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                        new DeleteEvent().startTask();
                                    }
                                })
                                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setMessage(getString(R.string.Etes_vous_certain_de_vouloir_supprimer_votre_evenement))
                                .create().show();
                    }
                    // Editing hands the same event object to the edit screen, pushed on top of
                    // this sheet.
                    if (position == 0) {
                        SFEditEvenementFragment editEvenementFragment = new SFEditEvenementFragment();
                        editEvenementFragment.evenement = evenement;
                        activity.pushFragment(editEvenementFragment, true);
                    }
                }
            });
        }
    }
    /**
     * Sends the deletion request for this event id in doInBackground and keeps the answer in
     * resultFlux. onPostExecute does not read that answer; it hides the loading overlay shown at
     * confirmation and opens the events list.
     */
    public class DeleteEvent extends SFAsyncTask {
        public SFResultFlux resultFlux;  @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SFWebServices.deleteEvent(activity, evenement.getIdEvenement());
            return null;
        }
        @Override
        protected void onPostExecute(final Void success) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            activity.evenementsAction();
        }
    }

    /**
     * Builds a directions request whose destination (daddr) is the event's latitude,longitude. The
     * activity's last known position, when there is one, is added as the origin (saddr); with
     * origin 1.5,2.5 and event 3.5,4.5 the query reads f=d&saddr=1.5,2.5&daddr=3.5,4.5&. Without a
     * position the maps app picks the start itself.
     */
    private void lieuAction() {
        String uri = "";
        if (activity.myLocation != null)  {  uri = "http://maps.google.com/maps?f=d&saddr=" + activity.myLocation.getLatitude() + "," + activity.myLocation.getLongitude() + "&daddr=" + evenement.getLatitude() + "," + evenement.getLongitude() + "&"; } else  {  uri = "http://maps.google.com/maps?f=d&daddr=" + evenement.getLatitude() + "," + evenement.getLongitude() + "&";  }
        // ACTION_VIEW lets the system pick whichever installed app handles this web link.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(uri));
        activity.startActivity(intent);
    }

    /**
     * A confirmation step comes first; only the positive button shows the loading overlay and
     * starts the join task.
     */
    private void participerAction() {
        new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        new Participer().startTask();
                    }
                })
                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setMessage(getString(R.string.Etes_vous_certain_de_vouloir_participer_a_cet_evenement))
                .create().show();
    }
    /**
     * Result handling: a 200 status reloads the event list. A non-200 status with a body reads its
     * "errors" array and shows the first entry translated as a string resource name. A missing
     * array falls back to the generic message, and a null result shows that message too.
     */
    public class Participer extends SFAsyncTask {
        public SFResultFlux resultFlux; @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SFWebServices.particpateEvent(activity, evenement.getIdEvenement());
            return null;
        }
        @Override
        protected void onPostExecute(final Void success) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if ((resultFlux != null) && (resultFlux.getStatus() != HttpURLConnection.HTTP_OK) && (resultFlux.getResultDict() != null)) {
                JSONArray errors = null;
                try {  errors = resultFlux.getResultDict().getJSONArray("errors");  } catch (JSONException e) {  }
                if (errors != null) {
                    String error = null;
                    // An empty errors array throws here, leaves error null, and then no banner
                    // appears; the loading overlay is still hidden above.
                    try  {  error = (String) errors.get(0);  } catch (JSONException e)  {  }
                    if (error != null) {
                        errorTextView.setText(SFUtils.getStringResourceByName(error, activity));
                        showErrorView();
                    }
                } else {
                    errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                    showErrorView();
                }
            } else if ((resultFlux != null) && (resultFlux.getStatus() == HttpURLConnection.HTTP_OK)) {
                activity.evenementsAction();
            } else {
                errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            }
        }
    }

    /**
     * Same confirmation pattern as the solo join, with a message saying the user's team takes
     * part.
     */
    private void participerEquipeAction() {
        new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        new ParticiperEquipe().startTask();
                    }
                })
                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setMessage(getString(R.string.Etes_vous_certain_de_vouloir_participer_a_cet_evenement_avec_votre_equipe))
                .create().show();
    }
    /**
     * Same result handling as Participer, but it calls the team entry endpoint for this event id
     * instead of the solo one.
     */
    public class ParticiperEquipe extends SFAsyncTask {
        public SFResultFlux resultFlux; @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SFWebServices.particpateEventTournoi(activity, evenement.getIdEvenement());
            return null;
        }
        @Override
        protected void onPostExecute(final Void success) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if ((resultFlux != null) && (resultFlux.getStatus() != HttpURLConnection.HTTP_OK) && (resultFlux.getResultDict() != null)) {
                JSONArray errors = null;
                try {  errors = resultFlux.getResultDict().getJSONArray("errors");  } catch (JSONException e) {  }
                if (errors != null) {
                    String error = null;
                    try  {  error = (String) errors.get(0);  } catch (JSONException e)  {  }
                    if (error != null) {
                        errorTextView.setText(SFUtils.getStringResourceByName(error, activity));
                        showErrorView();
                    }
                } else {
                    errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                    showErrorView();
                }
            } else if ((resultFlux != null) && (resultFlux.getStatus() == HttpURLConnection.HTTP_OK)) {
                activity.evenementsAction();
            } else {
                errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            }
        }
    }

    /**
     * Hands the event's own player list to the participants screen.
     */
    private void participantsAction() {
        SFParticipantsFragment participantsFragment = new SFParticipantsFragment();
        participantsFragment.arrayOfJoueurs = evenement.getArrayOfJoueurs();
        activity.pushFragment(participantsFragment, true);
    }
    /**
     * Hands the event's team list to the team list screen, used for both type 2 and type 3 events.
     */
    private void equipesParticipantsAction() {
        SFEquipesParticipantesFragment equipesParticipantesFragment = new SFEquipesParticipantesFragment();
        equipesParticipantesFragment.arrayOfEquipes = evenement.getArrayOfEquipes();
        activity.pushFragment(equipesParticipantesFragment, true);
    }
    /**
     * The discussion screen gets only the event id and loads its messages itself.
     */
    private void discussionAction() {
        SFDiscussionFragment discussionFragment = new SFDiscussionFragment();
        discussionFragment.idEvent = evenement.getIdEvenement();
        activity.pushFragment(discussionFragment, true);
    }
    /**
     * The share text repeats the heading's day, time and town after the invitation sentence, as in
     * "<invite> : <day> <a> 18H30 - <town>", and goes out as plain text through a system chooser
     * titled Partage.
     */
    private void amiAction() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        // Unlike initViews, a parse failure is silently ignored here.
        try {  date = simpleDateFormat.parse(evenement.getDateEvenement());  } catch (ParseException e) {  }
        SimpleDateFormat jourFormat = new SimpleDateFormat("EEEE d MMMM");
        String jour = jourFormat.format(date);
        SimpleDateFormat heureFormat = new SimpleDateFormat("HH'H'mm");
        String jourEtHeure = jour + " " + getString(R.string.a) + " " + heureFormat.format(date) + " - " + evenement.getVille();
        String content = getString(R.string.Viens_me_rejoindre_sur_l_application_ValviTia) + " : " + jourEtHeure;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(sendIntent, "Partage"));
    }

}

/*
 * Shows one team's profile screen. A background task fetches the team and its events, then the
 * list gets a header with the team's name, logo, city, record and ratings, and two tabs that
 * switch the rows between players and events. What the header's menu, photo button and main button
 * offer depends on whether the stored user is in this team, is its captain and has team state 1. A
 * captain can replace the logo: GetImage decodes, rotates, resizes and writes the chosen photo to
 * a fixed file, then SetImages uploads and deletes it. Each network action shows the activity's
 * loading layout, and its task's onPostExecute hides it again. teamId, back and discussion are
 * read in initViews and loadUI, so they must be set before the view is created.
 */
package fr.valvitia.fragments.equipes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.khoiron.actionsheets.ActionSheet;
import com.khoiron.actionsheets.callback.ActionSheetCallBack;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.adapters.SFEvenementAdapter;
import fr.valvitia.adapters.SFPlayerAdapter;
import fr.valvitia.fragments.evenements.SFDefiFragment;
import fr.valvitia.fragments.evenements.SFDiscussionFragment;
import fr.valvitia.fragments.evenements.SFFicheEvenementFragment;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.fragments.profil.SFUserFragment;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded team, the events list and the selected tab. The header listeners, the list
 * click handler and the inner tasks all read and write this shared state.
 */
public class SFEquipeFragment extends Fragment {

    /**
     * Set in onAttach. Every navigation, dialog and web service call goes through it.
     */
    private SFMainActivity                  activity;

    private ListView                        equipeListView;
    private SFTeam                          team;
    /**
     * 1 means the players tab and 2 the events tab. The item click handler reads it to know which
     * array a list position indexes.
     */
    private int                             ongletSelected;
    private ImageView                       equipeImageView;

    /**
     * Filled by GetEquipe from the "events" array. It is shown only after the events tab is
     * tapped.
     */
    private ArrayList<SFEvenement>          arrayOfEvenements;
    /**
     * Inflated once in loadUI and kept here, so the tab listeners can add and remove the same
     * view.
     */
    private RelativeLayout footer;

    /**
     * Team id sent to getTeam and handed to the discussion screen. Because it is read when the
     * view is built, it must be set beforehand.
     */
    public long                             teamId;
    /**
     * True keeps the back icon and calls activity.back. False swaps the icon for the menu button,
     * which opens the drawer.
     */
    public boolean                          back;
    /**
     * When true, loadUI opens the team discussion as soon as the screen is built. It then clears
     * the flag so a rebuild doesn't open it again.
     */
    public boolean                          discussion;

    /**
     * Request code for the gallery chooser, matched in onActivityResult.
     */
    public static final int SELECT_FILE = 12;
    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    public static final int REQUEST_CAMERA = 13;

    private String userChoosenTask;
    /**
     * Passed to GetImage as its requestCode to say where the picture path comes from. 1 means the
     * camera file and 2 means the gallery Uri.
     */
    public static final int PICK_FROM_CAMERA_ETAPE = 1;
    public static final int PICK_FROM_FILE_ETAPE = 2;
    /**
     * Set by GetImage from the gallery result before the Uri is resolved to a file path.
     */
    public Uri mImageUri;

    /**
     * Absolute path of the temp file handed to the camera. GetImage reads it back, because the
     * camera writes there and its result intent is not used for the path.
     */
    private String currentPhotoPath;

    /**
     * Directory where the resized picture is written before upload. It ends with a slash, so file
     * names are appended straight to it.
     */
    public static String 					        IMAGE_PATH = "/data/data/fr.valvitia/images/";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes the host is SFMainActivity. Any other host activity makes it throw
        // ClassCastException.
        this.activity = (SFMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_equipe, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are wired here, after onCreateView, so getView() already returns the inflated
        // layout and the activity's fields are set.
        initViews();
    }

    /**
     * Wires the top bar, resets the tab and the events list, and starts GetEquipe. The rest of the
     * screen is built by loadUI once the team has been parsed.
     */
    public void initViews(){

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        // With back set, the icon from the layout is kept and only given a back action. Otherwise
        // the icon and its action both change to the drawer menu.
        if (back) {
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.back(true);
                }
            });
        }else{
            backImageView.setImageResource(R.drawable.btn_menu);
            backImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.drawerLayout.openDrawer(activity.menuLayout);
                }
            });
        }

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SFMurNotifsFragment frag = new SFMurNotifsFragment();
                activity.pushFragment(frag,true);
            }
        });
        // With pending notifications the icon changes. It also gets a fixed 30 by 50 dp box,
        // aligned right and vertically centred, with a 20 dp right margin.
        if (activity.showNotif) {
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
            btnNotifImageView.setLayoutParams(params);
        }

        ImageView loupeImageView = (ImageView) getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.rechercheJoueurAction();
            }
        });

        equipeListView = (ListView) getView().findViewById(R.id.equipeListView);

        // Each call starts on the players tab with a fresh empty events list, so events from an
        // earlier load are not kept.
        this.ongletSelected = 1;
        arrayOfEvenements = new ArrayList<SFEvenement>();

        // The loading layout stays up until GetEquipe.onPostExecute hides it, whether or not the
        // team was parsed.
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new GetEquipe().startTask();
    }

    /**
     * Runs on the main thread after GetEquipe has set team, which must not be null here. Most
     * header rules compare team.getIdTeam() with the stored user's team id, captain flag and team
     * state.
     */
    private void loadUI(){
        // The players adapter comes first because ongletSelected starts at 1.
        SFPlayerAdapter adapter = new SFPlayerAdapter(this.activity, R.layout.row_player, team.getArrayOfJoueurs());
        equipeListView.setAdapter(adapter);

        // Inflated with the list as parent but not attached, so its layout params resolve, and
        // then added as position 0 of the list.
        RelativeLayout headerView = (RelativeLayout) this.activity.mInflater.inflate(R.layout.harder_equipe, equipeListView,false);
        equipeListView.addHeaderView(headerView);

        // The footer is always inflated so the tab listeners have a view to work with. It is
        // attached only when the stored user captains this team.
        footer = (RelativeLayout) this.activity.mInflater.inflate(R.layout.footer_player, equipeListView,false);

        if (team.getIdTeam() == SFMyUser.getUser(activity).getTeamId() && SFMyUser.getUser(activity).isCaptain()) {
            equipeListView.addFooterView(footer);
        }

        TextView addPlayerTextView = (TextView) footer.findViewById(R.id.addPlayerTextView);
        addPlayerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));

        // This listener is set in every case, but it can only be reached when the footer was
        // actually added to the list.
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFAddPlayerFragment ajoutFrag = new SFAddPlayerFragment();
                activity.pushFragment(ajoutFrag,true);
            }
        });


        TextView nomTextView = (TextView) headerView.findViewById(R.id.nomTextView);
        nomTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
        nomTextView.setText(team.getName());

        ImageView menuImageView = (ImageView) headerView.findViewById(R.id.menuImageView);
        // Three cases, first match wins. The captain of this team with state 1 gets the full
        // options sheet. A member of this team with state 1 gets a sheet with only the discussion.
        // Everyone else, including members with any other state, gets the report button.
        if(team.getIdTeam() == SFMyUser.getUser(activity).getTeamId() && SFMyUser.getUser(activity).isCaptain() && SFMyUser.getUser(activity).getTeamState() == 1){
            menuImageView.setVisibility(View.VISIBLE);
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsAction();
                }
            });
        }
        else if(team.getIdTeam() == SFMyUser.getUser(activity).getTeamId() && SFMyUser.getUser(activity).getTeamState() == 1){
            menuImageView.setVisibility(View.VISIBLE);
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsUserAction();
                }
            });
        }
        else{
            // In the report case the icon is resized to 30 by 30 dp. The LinearLayout params mean
            // its parent in the header layout is a LinearLayout.
            menuImageView.setLayoutParams(new LinearLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 30)));
            menuImageView.setVisibility(View.VISIBLE);
            menuImageView.setImageResource(R.drawable.btn_signalement);
            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SFSignalementFragment signalementFragment = new SFSignalementFragment();
                    signalementFragment.type = 2;
                    signalementFragment.idValue = team.getIdTeam();
                    activity.pushFragment(signalementFragment,true);
                }
            });
        }

        // Caches in memory and on disk, so reopening the screen reuses an already downloaded logo.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();

        equipeImageView = (ImageView) headerView.findViewById(R.id.equipeImageView);
        // The strings "default" and "null" count as no logo, the same as a null value, and show
        // the bundled avatar. Otherwise the URL is kUrlImage, a slash and the logo name.
        if (team.getLogo() != null && !team.getLogo().equals("default") && !team.getLogo().equals("null")) {
            ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage + "/" +team.getLogo(), equipeImageView, options);
        }
        else{
            equipeImageView.setImageResource(R.drawable.avatar_equipe);
        }

        ImageView btnPhotoImageView = (ImageView) headerView.findViewById(R.id.btnPhotoImageView);
        // Only the captain of this team sees the photo button, whatever the team state.
        if(team.getIdTeam() == SFMyUser.getUser(activity).getTeamId() && SFMyUser.getUser(activity).isCaptain()) {
            btnPhotoImageView.setVisibility(View.VISIBLE);
            btnPhotoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoAction();
                }
            });
        }
        else{
            btnPhotoImageView.setVisibility(View.GONE);
        }

        TextView lieuTextView = (TextView) headerView.findViewById(R.id.lieuTextView);
        lieuTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
        // Reads as the city label, then " : ", the city, " - " and the zip code.
        lieuTextView.setText(getString(R.string.Ville) + " : " + team.getCity() + " - " + team.getZipCode());

        TextView victoiresTextView = (TextView) headerView.findViewById(R.id.victoiresTextView);
        victoiresTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));
        victoiresTextView.setText(getString(R.string.Victoires) + " : " + team.getNbVictoires());

        TextView nulsTextView = (TextView) headerView.findViewById(R.id.nulsTextView);
        nulsTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));
        nulsTextView.setText(getString(R.string.Nuls) + " : " + team.getNbNuls());

        TextView defaitesTextView = (TextView) headerView.findViewById(R.id.defaitesTextView);
        defaitesTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));
        defaitesTextView.setText(getString(R.string.Defaites) + " : " + team.getNbDefaites());

        TextView membresTextView = (TextView) headerView.findViewById(R.id.membresTextView);
        membresTextView.setTypeface(SFFonts.getHEEBOBOLD(this.activity));
        // The member count is the size of the players list, not a separate field.
        membresTextView.setText(getString(R.string.Membres) + " : " + team.getArrayOfJoueurs().size());

        TextView buttonTextView = (TextView) headerView.findViewById(R.id.buttonTextView);
        buttonTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(this.activity));
        // Cases are checked in order and the first match wins. A non-captain member of this team
        // with state 1 can leave. A user whose stored team id is 0 can join. A captain of another
        // team can challenge. For example, a captain viewing their own team fails all three tests,
        // so the button is hidden.
        if (team.getIdTeam() == SFMyUser.getUser(activity).getTeamId() && !SFMyUser.getUser(activity).isCaptain() && SFMyUser.getUser(activity).getTeamState() == 1) {
            buttonTextView.setText(getString(R.string.QUITTER_L_EQUIPE));
            buttonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quitterEquipeAction();
                }
            });
        }
        else if (SFMyUser.getUser(activity).getTeamId() == 0) {
            buttonTextView.setText(getString(R.string.REJOINDRE_L_EQUIPE));
            buttonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rejoindreEquipeAction();
                }
            });
        }
        else if((team.getIdTeam() != SFMyUser.getUser(activity).getTeamId()) && SFMyUser.getUser(activity).isCaptain()) {
            buttonTextView.setText(getString(R.string.LANCER_UN_DEFI));
            buttonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    defiAction();
                }
            });
        }
        else{
            buttonTextView.setVisibility(View.GONE);
        }

        LinearLayout noteNiveauLayout = (LinearLayout) headerView.findViewById(R.id.noteNiveauLayout);
        LinearLayout noteComportementLayout = (LinearLayout) headerView.findViewById(R.id.noteComportementLayout);

        TextView noteNiveauTextView = (TextView) headerView.findViewById(R.id.noteNiveauTextView);
        noteNiveauTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));

        TextView noteComportementTextView = (TextView) headerView.findViewById(R.id.noteComportementTextView);
        noteComportementTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));

        RatingBar noteNiveauRatingBar = (RatingBar) headerView.findViewById(R.id.noteNiveauRatingBar);
        // Both bars only display a value in whole steps. Only the level bar sets its star count
        // here; the behaviour bar keeps the count from the layout.
        noteNiveauRatingBar.setIsIndicator(true);
        noteNiveauRatingBar.setStepSize(1);
        noteNiveauRatingBar.setNumStars(5);

        RatingBar noteComportementRatingBar = (RatingBar) headerView.findViewById(R.id.noteComportementRatingBar);
        noteComportementRatingBar.setIsIndicator(true);
        noteComportementRatingBar.setStepSize(1);

        // A rating of zero or below hides its row. A positive rating is cut to an int before
        // setProgress, so 3.7 becomes progress 3.
        if (team.getNoteNiveau() > 0.0){
            noteNiveauLayout.setVisibility(View.VISIBLE);
            noteNiveauRatingBar.setProgress((int) team.getNoteNiveau());
        }
        else{
            noteNiveauLayout.setVisibility(View.GONE);
        }

        // Same rule as the level rating: zero or below hides the row, and a positive value is
        // truncated.
        if (team.getNoteComportement() > 0.0){
            noteComportementLayout.setVisibility(View.VISIBLE);
            noteComportementRatingBar.setProgress((int) team.getNoteComportement());
        }
        else{
            noteComportementLayout.setVisibility(View.GONE);
        }

        LinearLayout joueursLayout = (LinearLayout) headerView.findViewById(R.id.joueursLayout);
        LinearLayout evenementsLayout = (LinearLayout) headerView.findViewById(R.id.evenementsLayout);

        final ImageView joueursImageView = (ImageView) headerView.findViewById(R.id.joueursImageView);
        final ImageView evenementsImageView = (ImageView) headerView.findViewById(R.id.evenementsImageView);

        final TextView joueursTextView = (TextView) headerView.findViewById(R.id.joueursTextView);
        joueursTextView.setTypeface(SFFonts.getHEEBOBOLD(this.activity));
        final TextView evenementsTextView = (TextView) headerView.findViewById(R.id.evenementsTextView);
        evenementsTextView.setTypeface(SFFonts.getHEEBOBOLD(this.activity));

        // The players tab: recolours both tabs, sets a new players adapter and puts the captain's
        // footer back.
        joueursLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joueursImageView.setImageResource(R.drawable.picto_equipe_orange);
                evenementsImageView.setImageResource(R.drawable.picto_equipe_etoile);
                joueursTextView.setTextColor(SFColorHelper.getColor(activity, R.color.colorOrange));
                // Grey marks the inactive tab. Orange comes from the color resource through
                // SFColorHelper.
                evenementsTextView.setTextColor(Color.rgb(140,140,140));

                ongletSelected = 1;
                // A new adapter is made on each switch, over the same players list held by team.
                SFPlayerAdapter adapter = new SFPlayerAdapter(activity, R.layout.row_player, team.getArrayOfJoueurs());
                equipeListView.setAdapter(adapter);

                // The "add player" footer is only for the captain of this team, and only once
                if (team.getIdTeam() == SFMyUser.getUser(activity).getTeamId() && SFMyUser.getUser(activity).isCaptain()
                        && equipeListView.getFooterViewsCount() == 0) {
                    equipeListView.addFooterView(footer);
                }
            }
        });

        evenementsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                joueursImageView.setImageResource(R.drawable.picto_equipe);
                evenementsImageView.setImageResource(R.drawable.picto_equipe_etoile_orange);
                evenementsTextView.setTextColor(SFColorHelper.getColor(activity, R.color.colorOrange));
                joueursTextView.setTextColor(Color.rgb(140,140,140));

                ongletSelected = 2;
                // Shows the events that GetEquipe collected. The footer is removed so "add player"
                // never shows under events; removing it when it is absent does nothing.
                SFEvenementAdapter adapter = new SFEvenementAdapter(activity, R.layout.row_evenement, arrayOfEvenements);
                equipeListView.setAdapter(adapter);

                equipeListView.removeFooterView(footer);
            }
        });

        equipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the header view, so list position maps to array index position - 1.
                // Footer positions fall past the end of the array.
                if (position > 0) {
                    // On the players tab, tapping your own row opens your profile through
                    // profilAction. Any other row opens SFUserFragment with that player.
                    if(ongletSelected == 1){
                        if (team.getArrayOfJoueurs().get(position - 1).getIdUser() == SFMyUser.getUser(activity).getIdUser()) {
                            activity.profilAction();
                        } else {
                            SFUserFragment userFrag = new SFUserFragment();
                            userFrag.player = team.getArrayOfJoueurs().get(position - 1);
                            activity.pushFragment(userFrag,true);
                        }
                    }
                    else{
                        // On the events tab the row only provides the event id. GetEvenement
                        // fetches the full event before its detail screen is pushed.
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        GetEvenement getEvent = new GetEvenement();
                        getEvent.idEvenement = arrayOfEvenements.get(position - 1).getIdEvenement();
                        getEvent.forScore = true;
                        getEvent.startTask();
                    }
                }
            }
        });

        // Runs at the end of loadUI, so the discussion is pushed on top of a fully built team
        // screen.
        if (discussion){
            discussion = false;
            SFDiscussionFragment discFrag = new SFDiscussionFragment();
            discFrag.idTeam = teamId;
            activity.pushFragment(discFrag,true);
        }
    }

    /**
     * Hands the loaded team to the challenge screen.
     */
    private void defiAction(){
        SFDefiFragment defiFragment = new SFDefiFragment();
        defiFragment.team = team;
        activity.pushFragment(defiFragment, true);
    }

    /**
     * The join request needs no confirmation and starts at once.
     */
    private void rejoindreEquipeAction(){
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new RejoindreTeam().startTask();
    }

    private void quitterEquipeAction(){
        // Leaving needs confirmation. Cancel has an empty listener, so the dialog just closes and
        // nothing is sent.
        new AlertDialog.Builder(activity).setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                new QuitTeam().startTask();
            }
        }).setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
            }
        }).setMessage(getString(R.string.Etes_vous_certain_de_vouloir_quitter_cette_equipe)).create().show();
    }

    /**
     * The list order fixes the positions the callback checks: 0 is edit, 1 is delete, 2 is add
     * player and 3 is discussion. Reordering the list means changing those checks too.
     */
    private void optionsAction(){

        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.Modifier_mon_equipe));
        list.add(getString(R.string.Supprimer_mon_equipe));
        list.add(getString(R.string.Ajouter_un_joueur));
        list.add(getString(R.string.Voir_la_discussion));

        new ActionSheet(activity, list)
                .setTitle("")
                .hideTitle()
                .setCancelTitle(getString(R.string.Annuler))
                .setColorTitle(Color.BLACK)
                .setColorTitleCancel(Color.RED).setColorData(Color.BLACK)
                .create(new ActionSheetCallBack() {
                    @Override
                    public void data(String data, int position) {
                        // The positions are tested one by one, so exactly one action runs for each
                        // picked row.
                        if (position == 3){
                            SFDiscussionFragment discFrag = new SFDiscussionFragment();
                            discFrag.idTeam = teamId;
                            activity.pushFragment(discFrag,true);
                        }
                        if(position == 2){
                            SFAddPlayerFragment addPlayerFragment = new SFAddPlayerFragment();
                            activity.pushFragment(addPlayerFragment,true);
                        }
                        // Deleting needs a second confirmation before DeleteTeam starts.
                        if(position == 1){
                            new AlertDialog.Builder(activity).setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int button) {
                                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                    new DeleteTeam().startTask();
                                }
                            }).setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int button) {
                                }
                            }).setMessage(getString(R.string.Etes_vous_certain_de_vouloir_supprimer_votre_equipe)).create().show();
                        }
                        if(position == 0){
                            // The edit screen receives the team object loaded here.
                            SFEditEquipeFragment editEquipeFragment = new SFEditEquipeFragment();
                            editEquipeFragment.team = team;
                            activity.pushFragment(editEquipeFragment,true);
                        }
                    }
                });
    }

    /**
     * The member sheet has one entry, so position 0 is the only one acted on.
     */
    private void optionsUserAction(){

        ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.Voir_la_discussion));

        new ActionSheet(activity, list)
                .setTitle("")
                .hideTitle()
                .setCancelTitle(getString(R.string.Annuler))
                .setColorTitle(Color.BLACK)
                .setColorTitleCancel(Color.RED).setColorData(Color.BLACK)
                .create(new ActionSheetCallBack() {
                    @Override
                    public void data(String data, int position) {
                        if (position == 0){
                            SFDiscussionFragment discFrag = new SFDiscussionFragment();
                            discFrag.idTeam = teamId;
                            activity.pushFragment(discFrag,true);
                        }
                    }
                });
    }

    /**
     * Does nothing unless checkPermissionVideo returns true. On a later grant,
     * onRequestPermissionsResult calls this method again.
     */
    private void photoAction() {

        if(SFUtils.checkPermissionVideo(this.activity)){

            // Its return value is not checked, so the chooser opens either way.
            SFUtils.checkPermissionWrite(this.activity);

            final CharSequence[] items = {getString(R.string.Prendre_une_photo), getString(R.string.Choisir_une_photo_existante), getString(R.string.Annuler) };
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle("");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    // The fragment is stored on the activity before either intent starts.
                    activity.equipeFragment = SFEquipeFragment.this;

                    // The choice is matched by label text, not by index, so the three labels must
                    // stay distinct.
                    if (items[item].equals(getString(R.string.Prendre_une_photo))) {
                        userChoosenTask =getString(R.string.Prendre_une_photo);
                        cameraIntent();
                    } else if (items[item].equals(getString(R.string.Choisir_une_photo_existante))) {
                        userChoosenTask= getString(R.string.Choisir_une_photo_existante);
                        galleryIntent();
                    } else if (items[item].equals(getString(R.string.Annuler))) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * The camera writes the full-size photo into a temp file through a content Uri from
     * FileProvider. The authority string must match the provider declared for the app. If the file
     * can't be created, nothing starts and no message is shown.
     */
    private void cameraIntent()
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File

        }
        // Continue only if the File was successfully created
        if (photoFile != null) {
            Uri photoURI = FileProvider.getUriForFile(this.activity,
                    "fr.valvitia.fileprovider",
                    photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Started from the fragment, so this fragment's onActivityResult receives
            // REQUEST_CAMERA.
            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = ("JPEG_" + timeStamp + "_");
        // The app's own pictures folder on external storage, which the file provider shares with
        // the camera.
        File storageDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Saved before returning so GetImage can find the photo when the camera comes back.
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void galleryIntent()
    {
        // Started through the activity, not the fragment, so the result reaches the activity first
        // with code SELECT_FILE.
        activity.equipeFragment = this;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // The chooser is given an empty title.
        activity.startActivityForResult(Intent.createChooser(intent,""),SELECT_FILE);
    }

    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {

        // checkPermissionVideo asks with this code; on a grant the photo chooser opens again.
        if (requestCode == SFUtils.REQUEST_PERMISSION_VIDEO) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                photoAction();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the loading layout is never shown for them.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    /**
     * Decoding, resizing and writing run off the main thread in GetImage, behind the loading
     * layout.
     */
    private void onSelectFromGalleryResult(Intent data) {
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetImage getImage = new GetImage();
        getImage.requestCode = PICK_FROM_FILE_ETAPE;
        getImage.data = data;
        getImage.startTask();
    }

    /**
     * The intent is passed along, but for the camera GetImage reads currentPhotoPath instead.
     */
    private void onCaptureImageResult(Intent data) {
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetImage getImage = new GetImage();
        getImage.requestCode = PICK_FROM_CAMERA_ETAPE;
        getImage.data = data;
        getImage.startTask();
    }

    /**
     * Looks up the file path in the DATA column of the first row for the Uri. It returns null only
     * when the query gives no cursor.
     */
    public String getPath(Uri uri){

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if(cursor != null)
        {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        else return null;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG under IMAGE_PATH with the given name. It returns a
     * Uri parsed from the bare absolute path, with no scheme. mkdir creates only the last folder
     * level. An IOException while writing is caught, and the Uri is still returned.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage, String imageFileNom) {

        File myDir = new File(IMAGE_PATH);
        myDir.mkdir();
        File file = new File(IMAGE_PATH + imageFileNom);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        try {
            FileOutputStream fo = new FileOutputStream(file);
            bytes.writeTo(fo);
            fo.close();
        } catch (IOException e) {

        }

        String path = file.getAbsolutePath();
        return Uri.parse(path);
    }

    // tasks
    public class GetEquipe extends SFAsyncTask
    {
        /**
         * Kept after the call, but onPostExecute only checks team.
         */
        public SFResultFlux resultFlux;
        @Override
        protected Void doInBackground(Void... params) {

            // Runs on a background thread. The "data" object is read twice: once to build SFTeam,
            // and once to take its "events" array.
            SFResultFlux resFlux = SFWebServices.getTeam(activity,teamId);
            resultFlux = resFlux;
            if(resFlux != null){
                if(resFlux.getResultDict() != null ){
                    try {
                        // If "data" is missing or malformed, team stays null, and onPostExecute
                        // leaves the screen with only the top bar.
                        team = new SFTeam(resultFlux.getResultDict().getJSONObject("data"));
                    } catch (JSONException e) {

                    }

                    JSONArray eventsArray = null;
                    JSONObject dict = null;
                    try {
                        dict = resultFlux.getResultDict().getJSONObject("data");
                    } catch (JSONException e) {

                    }
                    // A missing "events" key leaves eventsArray null, so the events tab stays
                    // empty while the players still show.
                    if (dict != null) {

                        try {
                            eventsArray = dict.getJSONArray("events");
                        } catch (JSONException e) {

                        }
                        if (eventsArray != null) {
                            for (int i = 0; i < eventsArray.length(); i++) {
                                JSONObject eventObject = null;
                                try {
                                    eventObject = (JSONObject) eventsArray.get(i);
                                } catch (JSONException e) {

                                }
                                if (eventObject != null) {

                                    // Each entry that reads as a JSONObject becomes one
                                    // SFEvenement, appended in server order.
                                    SFEvenement evenement = new SFEvenement(eventObject);
                                    arrayOfEvenements.add(evenement);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hidden in every case. loadUI runs only when the team was parsed.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (team != null)
                loadUI();

        }
    }

    /**
     * Sends a join request for the displayed team. On success it refreshes the user's info and
     * confirms, and OK leads to the profile. On failure or no response it shows the generic error.
     */
    public class RejoindreTeam extends SFAsyncTask
    {
        public SFResultFlux resultFlux;
        @Override
        protected Void doInBackground(Void... params) {

            // Uses team, which is set whenever the join button exists, because loadUI only runs
            // with a team.
            resultFlux = SFWebServices.candidateTeam(activity,team.getIdTeam());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux == null || !resultFlux.isSuccess()) {
                new AlertDialog.Builder(activity).setPositiveButton(R.string.OK, null).setMessage(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement).create().show();
                return;
            }
            // User info is refreshed before the dialog shows, independent of the user's tap.
            activity.getUserInfo();

            new AlertDialog.Builder(activity).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    activity.profilAction();
                }
            }).setMessage(getString(R.string.Votre_demande_vient_d_etre_envoyee)).create().show();

        }
    }

    public class GetImage extends SFAsyncTask
    {
        /**
         * PICK_FROM_FILE_ETAPE or PICK_FROM_CAMERA_ETAPE. It picks where the path comes from in
         * doInBackground.
         */
        public int requestCode;
        public Intent data;
        /** Set once the resized picture is written, for SetImages to upload. */
        public boolean saved;
        @Override
        protected Void doInBackground(Void... params) {

            String path = "";

            // Gallery results resolve the Uri through getPath, camera results use the temp file
            // path, and any other code gets an empty path.
            switch (requestCode) {
                case PICK_FROM_FILE_ETAPE:
                    mImageUri = data.getData();
                    path = getPath(mImageUri);
                    break;
                case PICK_FROM_CAMERA_ETAPE:
                    path = currentPhotoPath;
                    break;
                default:
                    path = "";
                    break;
            }
            // A gallery picture whose path can't be resolved can't be read.
            if (path == null)
                return null;

            try {
                // Reads the EXIF orientation before decoding. It is passed with the decoded bitmap
                // to SFUtils.rotateBitmap so the picture is turned to match.
                ExifInterface exif = new ExifInterface(path);
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                Bitmap bitmap = null;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Requests four bytes per pixel for the decoded bitmap.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // Decodes at half size first. Each OutOfMemoryError retries with the next larger
                // sample factor, up to 10. For example, a 4000 by 3000 photo at factor 2 decodes
                // to 2000 by 1500.
                try{options.inSampleSize = 2;bitmap= BitmapFactory.decodeFile(path, options);}
                catch(OutOfMemoryError outOfMem) {try{options.inSampleSize = 3;bitmap= BitmapFactory.decodeFile(path, options);}
                catch(OutOfMemoryError outOfMem2) {try{options.inSampleSize = 4;bitmap= BitmapFactory.decodeFile(path, options);}
                catch(OutOfMemoryError outOfMem3) {try{options.inSampleSize = 5;bitmap= BitmapFactory.decodeFile(path, options);}
                catch(OutOfMemoryError outOfMem4) {try{options.inSampleSize = 6;bitmap= BitmapFactory.decodeFile(path, options);}
                catch(OutOfMemoryError outOfMem5) {try{options.inSampleSize = 7;bitmap= BitmapFactory.decodeFile(path, options);}
                catch(OutOfMemoryError outOfMem6) {try{options.inSampleSize = 8;bitmap= BitmapFactory.decodeFile(path, options);}
                catch(OutOfMemoryError outOfMem7) {try{options.inSampleSize = 9;bitmap= BitmapFactory.decodeFile(path, options);}
                catch(OutOfMemoryError outOfMem8) {options.inSampleSize = 10;bitmap= BitmapFactory.decodeFile(path, options);
                }}}}}}}}

                Bitmap source = SFUtils.rotateBitmap(bitmap,orientation);

                // If rotation gives null, nothing is written, saved stays false, and onPostExecute
                // shows the error.
                if (source != null) {
                    int newWidth = 1136;
                    // Keeps the aspect ratio at a fixed width of 1136. Multiplying before dividing
                    // keeps integer precision: a 2000 by 1500 source gives 1500 × 1136 / 2000 =
                    // 852.
                    int newHeight = source.getHeight() * newWidth / source.getWidth();
                    // Resize the bitmap to newWidth pixels (newHeight) height pixels
                    Bitmap resizedBitmap = SFUtils.scaleBitmap(source, newWidth, newHeight);

                    // This fixed name is shared with SetImages, so each new picture replaces the
                    // previous one.
                    File myFile = new File(IMAGE_PATH +  "valvitia.jpg");
                    myFile.createNewFile();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Encoded as PNG, which is lossless, so the quality argument 0 has no effect.
                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                    byte[] byteArray = stream.toByteArray();
                    FileOutputStream fos = new FileOutputStream(myFile);
                    fos.write(byteArray);
                    fos.close();
                    // Set only once the bytes are written and the stream closed. Any IOException
                    // before this leaves it false.
                    saved = true;
                    bitmap.recycle();
                    resizedBitmap.recycle();
                }

            } catch (IOException e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Without a written picture there is nothing to upload, so the error is shown instead.
            if (!saved) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                new AlertDialog.Builder(activity).setPositiveButton(R.string.OK, null).setMessage(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement).create().show();
                return;
            }
            // The upload is chained here. The loading layout stays visible until SetImages
            // finishes.
            SetImages setImages = new SetImages();
            setImages.startTask();
        }
    }
    public class SetImages extends SFAsyncTask
    {
        public SFResultFlux resultFlux;
        @Override
        protected Void doInBackground(Void... params) {

            // Uploads the written file, then deletes it whatever the upload result.
            resultFlux = SFWebServices.editPhotoTeam(activity,new File(IMAGE_PATH +  "valvitia.jpg"));

            File fdelete = new File(IMAGE_PATH +  "valvitia.jpg");
            fdelete.delete();

            if (resultFlux != null) {
                if (resultFlux.getResultDict() != null) {

                    try {
                        // The new logo name is read from "team" then "logo". If that fails, the
                        // old logo name stays on team.
                        team.setLogo(resultFlux.getResultDict().getJSONObject("team").getString("logo"));
                    } catch (JSONException e) {

                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
            // Reloads the header logo from team's current logo name, changed or not.
            ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage + "/" + team.getLogo(), equipeImageView, options);
        }
    }

    public class GetEvenement extends SFAsyncTask
    {
        public SFResultFlux resultFlux;
        /**
         * Id of the tapped event, set by the list click handler before startTask.
         */
        public long idEvenement;
        public boolean forNote;
        public boolean forScore;
        public boolean forDiscussion;
        @Override
        protected Void doInBackground(Void... params) {

            // Only the fetch runs in the background. Parsing happens in onPostExecute on the main
            // thread.
            resultFlux = SFWebServices.getEvent(activity,idEvenement);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            SFEvenement evenement = null;
            if(resultFlux != null){
                if(resultFlux.getResultDict() != null ){
                    try {
                        // The event is read from the "event" object of the response.
                        evenement = new SFEvenement(resultFlux.getResultDict().getJSONObject("event"));
                    } catch (JSONException e) {

                    }
                }
            }

            // The detail screen opens only when the event parsed. Otherwise the loading layout
            // just closes with no message.
            if (evenement != null){
                SFFicheEvenementFragment ficheEvenementFragment = new SFFicheEvenementFragment();
                ficheEvenementFragment.evenement = evenement;
                activity.pushFragment(ficheEvenementFragment,true);
            }
        }
    }

    public class QuitTeam extends SFAsyncTask
    {
        public SFResultFlux resultFlux;
        @Override
        protected Void doInBackground(Void... params) {

            // Leaves the displayed team, which is the user's own team since only members with
            // state 1 see this button.
            resultFlux = SFWebServices.quitTeam(activity,team.getIdTeam());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux == null || !resultFlux.isSuccess()) {
                new AlertDialog.Builder(activity).setPositiveButton(R.string.OK, null).setMessage(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement).create().show();
                return;
            }
            // Once the server has accepted, local state is reset to "no team" (state -1, id 0),
            // then the user goes to the profile.
            SFMyUser.saveTeamState(-1,activity);
            SFMyUser.saveTeamId(0,activity);
            // The user info refresh starts before navigating to the profile.
            activity.getUserInfo();
            activity.profilAction();

        }
    }

    public class DeleteTeam extends SFAsyncTask
    {
        public SFResultFlux resultFlux;
        @Override
        protected Void doInBackground(Void... params) {

            // No team id is sent with this call, unlike the join and leave calls.
            resultFlux = SFWebServices.deleteTeam(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux == null || !resultFlux.isSuccess()) {
                new AlertDialog.Builder(activity).setPositiveButton(R.string.OK, null).setMessage(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement).create().show();
                return;
            }
            // Same local reset as when leaving a team.
            SFMyUser.saveTeamState(-1,activity);
            SFMyUser.saveTeamId(0,activity);
            // Unlike QuitTeam, no user info refresh is made before going to the profile.
            activity.profilAction();
        }
    }
}

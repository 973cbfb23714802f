/*
 * Shows the signed-in user's profile screen and lets the user change the profile photo or delete
 * the account. initViews fills each field from SFMyUser and wires buttons that push other
 * fragments onto the host SFMainActivity. A new photo goes through photoAction, then cameraIntent
 * or galleryIntent, then onActivityResult, then GetImage, which writes IMAGE_PATH/valvitia.jpg,
 * and finally SetImages, which uploads it and reloads the picture. Account deletion goes from the
 * password dialog in supprimerProfilAction to DeleteUser, which on success clears the stored
 * tokens and user and opens SFHomeActivity. Failures are shown in a banner that showErrorView
 * slides in and closeErrorView slides out, while the host's mainLoadingLayout covers the screen
 * during network work.
 */
package fr.valvitia.fragments.profil;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.valvitia.R;
import fr.valvitia.activities.SFHomeActivity;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.equipes.SFAddEquipeFragment;
import fr.valvitia.fragments.equipes.SFEquipeFragment;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SFProfilFragment extends Fragment {

    /**
     * Host activity, set in onAttach and used by nearly every method for views, navigation, the
     * loading overlay and as the Context for SFMyUser and SFWebServices.
     */
    private SFMainActivity activity;
    private ImageView profilImageView;
    /**
     * Image loader options built in initViews with memory and disk caching, reused by SetImages
     * when it reloads the uploaded picture.
     */
    DisplayImageOptions options;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;
    /**
     * Set by the caller before the fragment is shown; when true, initViews ends by pushing the
     * user's team screen on top of the profile.
     */
    public boolean voirTeam;

    /**
     * Uri of the picked gallery image, assigned by GetImage just before it is resolved to a file
     * path.
     */
    public Uri mImageUri;
    /**
     * Absolute path of the temp file the camera writes into, set by createImageFile and read by
     * GetImage for PICK_FROM_CAMERA_ETAPE.
     */
    private String currentPhotoPath;
    /**
     * Working directory for the processed photo; GetImage writes valvitia.jpg here, SetImages
     * uploads and deletes it, and getImageUri also writes into it.
     */
    public static String IMAGE_PATH = "/data/data/fr.valvitia/images/";


    /**
     * Request codes for the gallery and camera activities, matched in onActivityResult to choose
     * the handler.
     */
    public static final int SELECT_FILE = 12;
    public static final int REQUEST_CAMERA = 13;
    /**
     * Holds the label of the last option chosen in the photo dialog.
     */
    private String userChoosenTask;

    /**
     * Step codes given to GetImage to choose where the image path comes from; they are separate
     * from the request codes 12 and 13.
     */
    public static final int PICK_FROM_CAMERA_ETAPE = 1;
    public static final int PICK_FROM_FILE_ETAPE = 2;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be SFMainActivity; any other host throws
        // ClassCastException here.
        activity = (SFMainActivity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is attached to the container later by the fragment manager, so attachToRoot
        // is false.
        return inflater.inflate(R.layout.fragment_profil, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through getView(), which is only non-null once onCreateView has
        // returned the inflated layout, so initViews runs from here.
        initViews();
    }


    public void initViews()
    {
        // Cached options let the profile picture be shown again without downloading it again.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the host's side menu drawer.
                activity.drawerLayout.openDrawer(activity.menuLayout);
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


        // When the host flags pending notifications, the bell switches to its "on" image and is
        // resized to 30x50 dp, pinned to the right edge, centred vertically, with a 20 dp right
        // margin.
        if(activity.showNotif)
        {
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

        profilImageView = (ImageView) getView().findViewById(R.id.profilImageView);
        profilImageView.setClipToOutline(true);
        // A null name or the literal strings "default" or "null" mean there is no uploaded
        // picture; otherwise the image is loaded from kUrlImage + "/" + name, for example a name
        // "abc.jpg" gives kUrlImage + "/abc.jpg".
        if(SFMyUser.getUser(activity).getProfileImg() != null && !SFMyUser.getUser(activity).getProfileImg().equals("default") && !SFMyUser.getUser(activity).getProfileImg().equals("null"))
        {
            ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage + "/" + SFMyUser.getUser(activity).getProfileImg(), profilImageView, options);
        }
        else
        {
            // Fallback avatar: sexe 1 gets the female avatar and every other value, negative ones
            // included, gets the male one.
            if(SFMyUser.getUser(activity).getSexe() == 1) {
                profilImageView.setImageResource(R.drawable.avatar_fille);
            }
            else {
                profilImageView.setImageResource(R.drawable.avatar_homme);
            }
        }

        ImageView btnPhotoImageView = (ImageView) getView().findViewById(R.id.btnPhotoImageView);
        btnPhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoAction();
            }
        });

        TextView nomTextView = (TextView) getView().findViewById(R.id.nomTextView);
        nomTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        nomTextView.setText(SFMyUser.getUser(activity).getFirstname() + " " + SFMyUser.getUser(activity).getLastname());

        TextView ageTextView = (TextView) getView().findViewById(R.id.ageTextView);
        ageTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        // Birthdate is expected as "yyyy-MM-dd", for example "1995-03-20"; a ParseException is
        // swallowed and leaves date null before it is passed to getDiffYears.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try
        {
            date = formatter.parse(SFMyUser.getUser(activity).getBirthdate());
        }
        catch (ParseException e) {

        }
        int age = SFUtils.getDiffYears(date, new Date());
        // The label is chosen by sexe: 0 appends Homme, 1 appends Femme, a negative value shows
        // only the age, and any other positive value, such as 2, sets no text at all.
        if(SFMyUser.getUser(activity).getSexe() >= 0)
        {
            if(SFMyUser.getUser(activity).getSexe() == 0)
            {
                ageTextView.setText(age + " " + getString(R.string.ans) + " - " + getString(R.string.Homme));
            }
            else if(SFMyUser.getUser(activity).getSexe() == 1)
            {
                ageTextView.setText(age + " " + getString(R.string.ans) + " - " + getString(R.string.Femme));
            }
        }
        else
        {
            ageTextView.setText(age + " " + getString(R.string.ans));
        }

        TextView villeTextView = (TextView) getView().findViewById(R.id.villeTextView);
        villeTextView.setTypeface(SFFonts.getHEEBOLIGHT(activity));
        // The city counts as missing when it is null, empty, or the literal string "null", which
        // shows the "not provided" text instead of "Ville : <city>".
        if(SFMyUser.getUser(activity).getCity() == null || SFMyUser.getUser(activity).getCity().length() <= 0 || SFMyUser.getUser(activity).getCity().equals("null"))
        {
            villeTextView.setText(getString(R.string.Ville_Non_renseignee));
        }
        else
        {
            villeTextView.setText(getString(R.string.Ville) + " : " + SFMyUser.getUser(activity).getCity());
        }

        TextView etoileTextView = (TextView) getView().findViewById(R.id.etoileTextView);
        etoileTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        ImageView etoileImageView = (ImageView) getView().findViewById(R.id.etoileImageView);
        // Only a positive niveau is shown; otherwise both the number and the star icon turn
        // INVISIBLE, which keeps their space in the layout.
        if(SFMyUser.getUser(activity).getNiveau() > 0 )
        {
            etoileTextView.setText("" + SFMyUser.getUser(activity).getNiveau());
        }
        else
        {
            etoileTextView.setVisibility(View.INVISIBLE);
            etoileImageView.setVisibility(View.INVISIBLE);
        }

        TextView posteTextView = (TextView) getView().findViewById(R.id.posteTextView);
        posteTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        // The position line is hidden only when there is no position (posteId 0 or below) and the
        // user is not captain.
        if(SFMyUser.getUser(activity).getPosteId() <= 0 && !SFMyUser.getUser(activity).isCaptain())
        {
            posteTextView.setVisibility(View.GONE);
        }
        else
        {
            // Ids 1 to 10 each map to a position label, with a "_cap" variant when the user is
            // captain.
            switch (SFMyUser.getUser(activity).getPosteId())
            {
                case 1:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_G_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_G));
                    }
                    break;
                case 2:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_DC_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_DC));
                    }
                    break;
                case 3:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_DD_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_DD));
                    }
                    break;
                case 4:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_DG_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_DG));
                    }
                    break;
                case 5:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_MC_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_MC));
                    }
                    break;
                case 6:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_MDC_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_MDC));
                    }
                    break;
                case 7:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_MOC_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_MOC));
                    }
                    break;
                case 8:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_MD_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_MD));
                    }
                    break;
                case 9:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_MG_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_MG));
                    }
                    break;
                case 10:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Poste_BU_cap));
                    }
                    else
                    {
                        posteTextView.setText(getString(R.string.Poste_BU));
                    }
                    break;
                // Reached for a captain with no position (posteId 0 or below), which shows just
                // "Capitaine", or for an id above 10; a non-captain with an id above 10 gets no
                // text set here.
                default:
                    if(SFMyUser.getUser(activity).isCaptain())
                    {
                        posteTextView.setText(getString(R.string.Capitaine));
                    }
                    break;
            }
        }

        LinearLayout noteNiveauLayout = (LinearLayout) getView().findViewById(R.id.noteNiveauLayout);
        LinearLayout noteComportementLayout = (LinearLayout) getView().findViewById(R.id.noteComportementLayout);
        TextView noteNiveauTextView = (TextView) getView().findViewById(R.id.noteNiveauTextView);
        noteNiveauTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
        TextView noteComportementTextView = (TextView) getView().findViewById(R.id.noteComportementTextView);
        noteComportementTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
        RatingBar noteNiveauRatingBar = (RatingBar) getView().findViewById(R.id.noteNiveauRatingBar);
        // Both bars are display-only and move in whole-star steps; the level bar is fixed at 5
        // stars, while the behaviour bar keeps the star count from the layout.
        noteNiveauRatingBar.setIsIndicator(true);
        noteNiveauRatingBar.setStepSize(1);
        noteNiveauRatingBar.setNumStars(5);
        RatingBar noteComportementRatingBar = (RatingBar) getView().findViewById(R.id.noteComportementRatingBar);
        noteComportementRatingBar.setIsIndicator(true);
        noteComportementRatingBar.setStepSize(1);
        // A rating of 0 or less hides the whole row, label included, instead of showing empty
        // stars.
        if(SFMyUser.getUser(activity).getRatingLevel() > 0)
        {
            noteNiveauLayout.setVisibility(View.VISIBLE);
            noteNiveauRatingBar.setProgress(SFMyUser.getUser(activity).getRatingLevel());
        }
        else
        {
            noteNiveauLayout.setVisibility(View.GONE);
        }
        if(SFMyUser.getUser(activity).getRatingBehavior() > 0)
        {
            noteComportementLayout.setVisibility(View.VISIBLE);
            noteComportementRatingBar.setProgress(SFMyUser.getUser(activity).getRatingBehavior());
        }
        else
        {
            noteComportementLayout.setVisibility(View.GONE);
        }

        RelativeLayout modifierProfilLayout = (RelativeLayout) getView().findViewById(R.id.modifierProfilLayout);
        TextView modifierProfilTextView = (TextView) getView().findViewById(R.id.modifierProfilTextView);
        modifierProfilTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        modifierProfilLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFModifyProfilFragment fragment = new SFModifyProfilFragment();
                activity.pushFragment(fragment, true);
            }
        });

        RelativeLayout supprimerProfilLayout = (RelativeLayout) getView().findViewById(R.id.supprimerProfilLayout);
        TextView supprimerProfilTextView = (TextView) getView().findViewById(R.id.supprimerProfilTextView);
        supprimerProfilTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        supprimerProfilLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supprimerProfilAction();
            }
        });

        RelativeLayout equipeProfilLayout = (RelativeLayout) getView().findViewById(R.id.equipeProfilLayout);
        TextView equipeProfilTextView = (TextView) getView().findViewById(R.id.equipeProfilTextView);
        equipeProfilTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        // The team button has three states: a team with teamState 1 opens that team, no team
        // (teamId 0 or below) opens team creation, and a team in any other state hides the button.
        if(SFMyUser.getUser(activity).getTeamId() > 0 && SFMyUser.getUser(activity).getTeamState() == 1)
        {
            equipeProfilTextView.setText(getString(R.string.VOIR_MON_EQUIPE));
            equipeProfilLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SFEquipeFragment fragment = new SFEquipeFragment();
                    fragment.back = true;
                    // The team id is read when the button is tapped, not when initViews runs.
                    fragment.teamId = SFMyUser.getUser(activity).getTeamId();
                    activity.pushFragment(fragment, true);
                }
            });
        }
        else if(SFMyUser.getUser(activity).getTeamId() <= 0)
        {
            equipeProfilTextView.setText(getString(R.string.AJOUTER_UNE_EQUIPE));
            equipeProfilLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SFAddEquipeFragment fragment = new SFAddEquipeFragment();
                    activity.pushFragment(fragment, true);
                }
            });
        }
        else
        {
            equipeProfilLayout.setVisibility(View.GONE);
        }

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        // Runs after layout: the banner is set to 58 dp high with a −58 dp top margin, which parks
        // it just above the visible area until showErrorView slides it down.
        RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SFUtils.getValueInDP(activity,58));
                params.setMargins(0,-SFUtils.getValueInDP(activity,58),0,0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
        ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });

        // Asks the host to fetch the user's information once this screen's views are built.
        activity.getUserInfo();

        // Opening the team screen here means the profile sits beneath it, so going back returns to
        // the profile.
        if(voirTeam)
        {
            SFEquipeFragment fragment = new SFEquipeFragment();
            fragment.back = true;
            fragment.teamId = SFMyUser.getUser(activity).getTeamId();
            activity.pushFragment(fragment, true);
        }
    }

    /**
     * Slides the error banner down by 58 dp over 300 ms and schedules closeErrorView after 5000
     * ms. It does nothing if the banner is already visible, so a second error during those 5 s
     * keeps the first timer and only changes the text.
     */
    public void showErrorView()
    {
        if(errorLinearLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }
        errorLinearLayout.setVisibility(View.VISIBLE);
        // With a single value, ObjectAnimator starts from the current translationY. After a close
        // at −58 dp, the next show animates from −58 to +58 dp.
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SFUtils.getValueInDP(activity,58));
        translationAnim.setDuration(300);
        translationAnim.start();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * Slides the banner up by 58 dp over 300 ms and sets it GONE when the animation ends. It
     * returns early when it is already GONE, so the 5 s timer and the close button can both call
     * it.
     */
    public void closeErrorView()
    {
        if(errorLinearLayout.getVisibility() == View.GONE)
        {
            return;
        }
        // Target is −58 dp, above the −58 dp margin, so the banner ends fully out of view before
        // it is hidden.
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SFUtils.getValueInDP(activity,58));
        translationAnim.setDuration(300);
        translationAnim.start();
        translationAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Asks for the account password in a masked field before deleting the account.
     */
    private void supprimerProfilAction()
    {
        final EditText edittext = new EditText(activity);
        // The input type and the transformation method together keep the typed password hidden.
        edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edittext.setTransformationMethod(PasswordTransformationMethod.getInstance());
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String password = edittext.getText().toString();

                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is closed before any error banner is shown so it doesn't
                        // cover the screen.
                        imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

                        // Checked on the client first: empty gives "password required", 1 to 7
                        // characters gives "at least 8 characters". Only 8 or more characters
                        // reach the server, for example "abcdefgh".
                        if(password.length() == 0)
                        {
                            errorTextView.setText(getString(R.string.Le_mot_de_passe_est_obligatoire));
                            showErrorView();
                            return;
                        }
                        else if(password.length() < 8)
                        {
                            errorTextView.setText(getString(R.string.Le_mot_de_passe_doit_contenir_au_moins_8_caracteres));
                            showErrorView();
                            return;
                        }

                        // The overlay stays up until DeleteUser.onPostExecute hides it.
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                        DeleteUser deleteUser = new DeleteUser();
                        deleteUser.password = password;
                        deleteUser.startTask();
                    }
                })
                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setMessage(getString(R.string.Entrez_votre_mot_de_passe_pour_supprimer_definitivement_votre_profil))
                .create();
        // The field is set on the created dialog before show, so it appears under the message.
        alert.setView(edittext);
        alert.show();
    }

    /**
     * Offers camera, gallery or cancel, but only when SFUtils.checkPermissionVideo returns true.
     * When the permission result comes back, onRequestPermissionsResult calls this again.
     */
    private void photoAction()
    {
        if(SFUtils.checkPermissionVideo(activity))
        {
            SFUtils.checkPermissionWrite(activity);
            // The chosen option is found by comparing its label with the same string resources, so
            // the items and the comparisons must use the same resource ids.
            final CharSequence[] items = {getString(R.string.Prendre_une_photo), getString(R.string.Choisir_une_photo_existante), getString(R.string.Annuler)};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Registers this fragment on the host as profilFragment before the camera or
                    // gallery activity is started.
                    activity.profilFragment = SFProfilFragment.this;
                    if (items[item].equals(getString(R.string.Prendre_une_photo))) {
                        userChoosenTask = getString(R.string.Prendre_une_photo);
                        cameraIntent();
                    } else if (items[item].equals(getString(R.string.Choisir_une_photo_existante))) {
                        userChoosenTask=getString(R.string.Choisir_une_photo_existante);
                        galleryIntent();
                    } else if (items[item].equals(getString(R.string.Annuler))) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    private void cameraIntent()
    {
        // The camera writes the full-size photo into the Uri given as EXTRA_OUTPUT instead of
        // returning it in the result Intent.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {

        }

        // If the temp file can't be created, the IOException is swallowed, photoFile stays null
        // and no camera is started.
        if (photoFile != null)
        {
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws IllegalArgumentException.
            Uri photoURI = FileProvider.getUriForFile(activity,"fr.valvitia.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Started from the fragment, so the result arrives in this fragment's onActivityResult
            // with REQUEST_CAMERA.
            this.startActivityForResult(takePictureIntent,REQUEST_CAMERA);
        }
    }

    /**
     * Creates an empty uniquely named .jpg in the app's external Pictures folder and remembers its
     * path for GetImage.
     */
    private File createImageFile() throws IOException
    {
        // The prefix becomes e.g. "JPEG_20240101_120000_"; createTempFile adds a random suffix and
        // ".jpg", so two shots in the same second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void galleryIntent()
    {
        activity.profilFragment = SFProfilFragment.this;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // Started through the activity, not the fragment, so the SELECT_FILE result goes to the
        // activity's onActivityResult.
        activity.startActivityForResult(intent,SELECT_FILE);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            // Only REQUEST_PERMISSION_VIDEO is handled. When it is granted, the photo chooser is
            // reopened.
            case SFUtils.REQUEST_PERMISSION_VIDEO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    photoAction();
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled camera or gallery, are ignored, so no
        // loading overlay is shown.
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if(requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }


    /**
     * Shows the loading overlay and hands the gallery Intent to GetImage, which reads the picked
     * Uri from it.
     */
    private void onSelectFromGalleryResult(Intent data)
    {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        GetImage getImage = new GetImage();
        // GetImage's codes are its own and not the request codes: PICK_FROM_FILE_ETAPE reads the
        // path from the gallery Uri, PICK_FROM_CAMERA_ETAPE uses currentPhotoPath.
        getImage.requestCode = PICK_FROM_FILE_ETAPE;
        getImage.data = data;
        getImage.startTask();
    }


    /**
     * The camera result Intent is passed on but not used: GetImage reads the photo from
     * currentPhotoPath.
     */
    private void onCaptureImageResult(Intent data)
    {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        GetImage getImage = new GetImage();
        getImage.requestCode = PICK_FROM_CAMERA_ETAPE;
        getImage.data = data;
        getImage.startTask();
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column of the first row.
     * Returns an empty string when the Uri or the cursor is null, or when there is no first row,
     * no DATA column or no value in it.
     */
    public String getPath(Uri uri)
    {
        String path = "";

        String[] projection = {MediaStore.Images.Media.DATA};

        if (uri != null)
        {
            Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null)
            {
                int column_index = 0;
                column_index = cursor.getColumnIndex(projection[0]);
                if (cursor.moveToFirst() && column_index >= 0 && !cursor.isNull(column_index))
                {
                    path = cursor.getString(column_index);
                }
                cursor.close();
            }
        }
        return path;
    }


    /**
     * Writes a bitmap as a JPEG at quality 100 into IMAGE_PATH + name and returns a Uri parsed
     * from the bare absolute path, with no scheme. mkdir creates only the last folder and write
     * errors are swallowed, so the returned Uri may point to no file.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage, String name)
    {
        (new File(IMAGE_PATH)).mkdir();

        File file = new File(IMAGE_PATH+name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        try {
            FileOutputStream fos;
            fos = new FileOutputStream(file);
            bytes.writeTo(fos);
            fos.close();
        }
        catch (java.io.IOException e) {

        }
        String path = file.getAbsolutePath();
        return Uri.parse(path);
    }


    /**
     * Background step that loads the picked or captured photo, rotates it upright and scales it.
     * The result goes into IMAGE_PATH/valvitia.jpg, which SetImages then uploads.
     */
    public class GetImage extends SFAsyncTask
    {
        /**
         * Input Intent, needed only for PICK_FROM_FILE_ETAPE.
         */
        public Intent data;
        public int requestCode;
        /**
         * Stays false unless the processed image was fully written; onPostExecute uses it to
         * choose between upload and error.
         */
        public boolean written;
        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                String path = "";
                // Any requestCode other than the two step codes leaves path empty.
                switch (requestCode)
                {
                    case PICK_FROM_CAMERA_ETAPE:
                        path = currentPhotoPath;
                        break;
                    case PICK_FROM_FILE_ETAPE:
                        mImageUri = data.getData();
                        path = getPath(mImageUri);
                        break;
                }
                // ExifInterface throws IOException for an unreadable path, which skips straight to
                // the catch and leaves written false.
                ExifInterface exif = new ExifInterface(path);
                // The EXIF orientation tag is read before decoding because BitmapFactory ignores
                // it; rotateBitmap uses it to turn the pixels upright.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                Bitmap bitmapImage = null;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try
                {
                    // Decoding starts at sample size 2, which keeps one pixel in two per side, so
                    // a 4000x3000 photo decodes near 2000x1500. Each OutOfMemoryError retries with
                    // the next size, up to 10.
                    options.inSampleSize = 2;
                    bitmapImage = BitmapFactory.decodeFile(path, options);
                }
                catch (OutOfMemoryError e)
                {
                    try
                    {
                        options.inSampleSize = 3;
                        bitmapImage = BitmapFactory.decodeFile(path, options);
                    }
                    catch (OutOfMemoryError e2)
                    {
                        try
                        {
                            options.inSampleSize = 4;
                            bitmapImage = BitmapFactory.decodeFile(path, options);
                        }
                        catch (OutOfMemoryError e3)
                        {
                            try
                            {
                                options.inSampleSize = 5;
                                bitmapImage = BitmapFactory.decodeFile(path, options);
                            }
                            catch (OutOfMemoryError e4)
                            {
                                try
                                {
                                    options.inSampleSize = 6;
                                    bitmapImage = BitmapFactory.decodeFile(path, options);
                                }
                                catch (OutOfMemoryError e5)
                                {
                                    try
                                    {
                                        options.inSampleSize = 7;
                                        bitmapImage = BitmapFactory.decodeFile(path, options);
                                    }
                                    catch (OutOfMemoryError e6)
                                    {
                                        try
                                        {
                                            options.inSampleSize = 8;
                                            bitmapImage = BitmapFactory.decodeFile(path, options);
                                        }
                                        catch (OutOfMemoryError e7)
                                        {
                                            try
                                            {
                                                options.inSampleSize = 9;
                                                bitmapImage = BitmapFactory.decodeFile(path, options);
                                            }
                                            catch (OutOfMemoryError e8)
                                            {
                                                // Last attempt; an OutOfMemoryError here is not
                                                // caught by any handler in this method.
                                                options.inSampleSize = 10;
                                                bitmapImage = BitmapFactory.decodeFile(path, options);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // rotateBitmap gets the orientation read above, for example the tag value for a
                // 90° turn on a portrait camera shot.
                Bitmap rotatedBitmap = SFUtils.rotateBitmap(bitmapImage, orientation);

                // A null bitmap, for example from an unreadable path, skips scaling and writing.
                // onPostExecute then shows the error instead of starting SetImages.
                if(rotatedBitmap != null)
                {
                    // Scale to a fixed width, keeping the aspect ratio
                    int maxSize = 1136;
                    int width = rotatedBitmap.getWidth();
                    int height = rotatedBitmap.getHeight();

                    // Scales to width 1136 and keeps the aspect ratio in integer maths,
                    // multiplying before dividing. For 3000x4000: 4000*1136/3000 = 1514, giving
                    // 1136x1514; for 4000x3000 it gives 1136x852. Smaller images are scaled up.
                    height = height * maxSize / width;
                    width = maxSize;

                    rotatedBitmap = SFUtils.scaleBitmap(rotatedBitmap, width, height);

                    // Fixed name, so each run overwrites the previous file; SetImages reads this
                    // exact path.
                    File file = new File(IMAGE_PATH+"valvitia.jpg");
                    file.createNewFile();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // PNG is lossless, so the quality argument 0 has no effect on the output.
                    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 0 , stream);
                    byte[] bitmapdata = stream.toByteArray();

                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bitmapdata);
                    fos.close();
                    // Set only after the bytes are flushed and the stream closed, so written means
                    // the whole file is on disk.
                    written = true;

                    // Both bitmaps are released only after the file is written.
                    bitmapImage.recycle();
                    rotatedBitmap.recycle();
                }
            }
            catch (IOException e) {
            }
            return null;
        }

        /**
         * Uploads only a photo written above; otherwise hides the loading overlay and shows the
         * error banner.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if(!written)
            {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
                return;
            }
            SetImages setImages = new SetImages();
            setImages.startTask();
        }
    }

    /**
     * Uploads IMAGE_PATH/valvitia.jpg, then deletes it. On success it stores the new profile_img
     * name from the response's "user" object.
     */
    public class SetImages extends SFAsyncTask
    {
        /**
         * Server response, read after the upload to pick up the new image name.
         */
        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            // The file is deleted right after the upload attempt, whatever the outcome, so a
            // failed upload needs a new pick.
            resultFlux = SFWebServices.editProfilImg(activity, new File(IMAGE_PATH+"valvitia.jpg"));

            new File(IMAGE_PATH+"valvitia.jpg").delete();

            // Only a response with a "user" object holding "profile_img" updates the stored name;
            // a JSONException leaves the old name in place.
            if(resultFlux != null && resultFlux.getResultDict() != null)
            {
                try {
                    JSONObject userJsonObject = resultFlux.getResultDict().getJSONObject("user");
                    SFMyUser.saveProfilImg(userJsonObject.getString("profile_img"), activity);
                }
                catch (JSONException e) {

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // Shows whatever name is stored now, so after a failed upload the previous picture is
            // loaded again.
            ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage + "/" + SFMyUser.getUser(activity).getProfileImg(), profilImageView, options);
        }
    }

    /**
     * Sends the account deletion with the entered password; the result decides between leaving the
     * app's session and showing an error.
     */
    public class DeleteUser extends SFAsyncTask
    {

        public String password;

        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            // Only the response is stored here; every UI change waits for onPostExecute.
            resultFlux = SFWebServices.deleteUser(activity, password);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // Only HTTP 200 counts as success; a null response or any other status, for example
            // 401 or 500, falls to the "incorrect password" message.
            if(resultFlux != null && resultFlux.getStatus() == HttpURLConnection.HTTP_OK)
            {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                SFAppPreferences appPreferences = new SFAppPreferences(activity);
                // Both tokens and the cached user are cleared before leaving, so the next screen
                // starts without a session.
                appPreferences.saveVariable("access_token", null);
                appPreferences.saveVariable("refresh_token", null);
                SFMyUser.clearUser(activity);
                Intent intent = new Intent(activity, SFHomeActivity.class);
                activity.startActivity(intent);
                // Finishing the host removes it from the back stack, so Back from SFHomeActivity
                // can't return to the deleted profile.
                activity.finish();
            }
            else
            {
                // The loading overlay is already hidden above, so the banner is visible and the
                // profile screen stays usable.
                errorTextView.setText(getString(R.string.Le_mot_de_passe_est_incorrect));
                showErrorView();
            }
        }
    }
}

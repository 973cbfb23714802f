/*
 * Shows another player's profile and, depending on how that player relates to the signed-in user's
 * team, offers to invite them, remove them, make them captain, or open their team. The caller must
 * assign player before the view is built. onAttach stores the host activity, and onActivityCreated
 * then calls initViews, which fills every view from player and wires the buttons. Each
 * team-changing button shows the activity's shared loading overlay and starts one of three
 * background tasks. Each task calls a web service with the player's user id, hides the overlay and
 * shows a dialog whose OK calls activity.profilAction.
 */
package fr.valvitia.fragments.profil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.equipes.SFEquipeFragment;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.fragments.signalement.SFSignalementFragment;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFPlayer;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SFUserFragment extends Fragment {
	/**
	 * Host activity, kept from onAttach; the click listeners and the background tasks use it for
	 * navigation, the loading overlay, fonts and web-service calls.
	 */
	private SFMainActivity activity;
	private ImageView profilImageView;
	/**
	 * Profile being shown; initViews and every task dereference it without a null check, so it
	 * must be set before onActivityCreated runs.
	 */
	public SFPlayer player;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than SFMainActivity.
		activity = (SFMainActivity) context;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		return inflater.inflate(R.layout.fragment_user, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initViews runs here rather than in onCreateView because it looks views up through
		// getView(), which is only non-null once onCreateView has returned.
		initViews();
	}
	
	/**
	 * Builds the whole screen from player in one pass; call it only after the fragment's view
	 * exists.
	 */
	public void initViews(){
		// Memory and disk caching let a profile photo that was already loaded be shown again
		// without another download.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		
		ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
		
		TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		
		final ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
		btnNotifImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SFMurNotifsFragment fragment = new SFMurNotifsFragment();
				activity.pushFragment(fragment, true);
			}
		});
		// When notifications are pending, the icon is swapped and its layout params are replaced
		// by a 30 × 50 dp box, right-aligned, vertically centred, with a 20 dp right margin,
		// overriding whatever the layout file set.
		if(activity.showNotif){
			btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
			RelativeLayout.LayoutParams paramsBtnNotif = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
			paramsBtnNotif.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			paramsBtnNotif.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			paramsBtnNotif.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
			btnNotifImageView.setLayoutParams(paramsBtnNotif);
		}
		
		ImageView loupeImageView = (ImageView) getView().findViewById(R.id.loupeImageView);
		loupeImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.rechercheJoueurAction();
			}
		});
		
		profilImageView = (ImageView) getView().findViewById(R.id.profilImageView);
		profilImageView.setClipToOutline(true);
		// A null image name or the literal strings "default" and "null" mean no photo. Otherwise
		// the photo loads from kUrlImage + "/" + name, e.g. "abc.jpg" becomes kUrlImage/abc.jpg.
		// The fallback avatar is the female drawable for sexe 1 and the male drawable for any
		// other value, including negatives.
		if(player.getProfileImg() != null && !player.getProfileImg().equals("default") && !player.getProfileImg().equals("null")){
			ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage+"/"+player.getProfileImg(), profilImageView, options);
		}
		else{
			if(player.getSexe() == 1){
				profilImageView.setImageResource(R.drawable.avatar_fille);
			}else{
				profilImageView.setImageResource(R.drawable.avatar_homme);
			}
		}
		
		TextView nomTextView = (TextView) getView().findViewById(R.id.nomTextView);
		nomTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		nomTextView.setText(player.getFirstname()+" "+player.getLastname());
		
		TextView ageTextView = (TextView) getView().findViewById(R.id.ageTextView);
		ageTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		// Birthdate must be "yyyy-MM-dd". A ParseException is swallowed, so date stays null when
		// the text does not match, and that null is what gets passed on.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = df.parse(player.getBirthdate());
		} catch (ParseException e) {
		}
		int age = SFUtils.getDiffYears(date, new Date());
		// A negative sexe shows only the age; 0 appends the Homme string and 1 the Femme string.
		// For example, age 27 with sexe 0 gives "27", a space, the ans string, " - ", then Homme.
		// Any value above 1 leaves the text from the layout untouched.
		if(player.getSexe() < 0){
			ageTextView.setText(age+" "+getString(R.string.ans));
		}
		else{
			if(player.getSexe() == 0){
				ageTextView.setText(age+" "+getString(R.string.ans)+" - "+getString(R.string.Homme));
			}
			else if(player.getSexe() == 1){
				ageTextView.setText(age+" "+getString(R.string.ans)+" - "+getString(R.string.Femme));
			}
		}
		
		TextView villeTextView = (TextView) getView().findViewById(R.id.villeTextView);
		villeTextView.setTypeface(SFFonts.getHEEBOLIGHT(activity));
		// A city counts as given only when it is non-null, non-empty and not the literal "null".
		if(player.getCity() != null && player.getCity().length() > 0 && !player.getCity().equals("null")){
			villeTextView.setText(getString(R.string.Ville)+" : "+player.getCity());
		}
		else{
			villeTextView.setText(getString(R.string.Ville_Non_renseignee));
		}
		
		TextView etoileTextView = (TextView) getView().findViewById(R.id.etoileTextView);
		etoileTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		ImageView etoileImageView = (ImageView) getView().findViewById(R.id.etoileImageView);
		// A level of 0 or below hides both the number and the star icon; INVISIBLE keeps their
		// space so the layout does not shift.
		if(player.getNiveau() > 0){
			etoileTextView.setText(""+player.getNiveau());
		}
		else{
			etoileTextView.setVisibility(View.INVISIBLE);
			etoileImageView.setVisibility(View.INVISIBLE);
		}
		
		TextView posteTextView = (TextView) getView().findViewById(R.id.posteTextView);
		posteTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		// The row shows when the player has a position id above 0 or is captain. Ids 1 to 10 each
		// pick a position string, with a captain variant when isCaptain is true.
		if(player.getPosteId() > 0 || player.isCaptain()){
			
			switch (player.getPosteId()) {
			case 1:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_G_cap));
				else
					posteTextView.setText(getString(R.string.Poste_G));
				break;
			case 2:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_DC_cap));
				else
					posteTextView.setText(getString(R.string.Poste_DC));
				break;
			case 3:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_DD_cap));
				else
					posteTextView.setText(getString(R.string.Poste_DD));
				break;
			case 4:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_DG_cap));
				else
					posteTextView.setText(getString(R.string.Poste_DG));
				break;
			case 5:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_MC_cap));
				else
					posteTextView.setText(getString(R.string.Poste_MC));
				break;
			case 6:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_MDC_cap));
				else
					posteTextView.setText(getString(R.string.Poste_MDC));
				break;
			case 7:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_MOC_cap));
				else
					posteTextView.setText(getString(R.string.Poste_MOC));
				break;
			case 8:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_MD_cap));
				else
					posteTextView.setText(getString(R.string.Poste_MD));
				break;
			case 9:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_MG_cap));
				else
					posteTextView.setText(getString(R.string.Poste_MG));
				break;
			case 10:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Poste_BU_cap));
				else
					posteTextView.setText(getString(R.string.Poste_BU));
				break;
			// Reached for id 0 with a captain (shows Capitaine) or for ids above 10. A non-captain
			// with such an id, e.g. 11, keeps the row visible with its layout text.
			default:
				if(player.isCaptain())
					posteTextView.setText(getString(R.string.Capitaine));
				break;
			}
		}
		else{
			posteTextView.setVisibility(View.GONE);
		}
		
		final LinearLayout noteNiveauLayout = (LinearLayout) getView().findViewById(R.id.noteNiveauLayout);
		final LinearLayout noteComportementLayout = (LinearLayout) getView().findViewById(R.id.noteComportementLayout);
		TextView noteNiveauTextView = (TextView) getView().findViewById(R.id.noteNiveauTextView);
		noteNiveauTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		TextView noteComportementTextView = (TextView) getView().findViewById(R.id.noteComportementTextView);
		noteComportementTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		final RatingBar noteNiveauRatingBar = (RatingBar) getView().findViewById(R.id.noteNiveauRatingBar);
		// Both bars are display-only and move in whole stars; only the level bar is forced to five
		// stars, while the behaviour bar keeps its layout count.
		noteNiveauRatingBar.setIsIndicator(true);
		noteNiveauRatingBar.setStepSize(1f);
		noteNiveauRatingBar.setNumStars(5);
		final RatingBar noteComportementRatingBar = (RatingBar) getView().findViewById(R.id.noteComportementRatingBar);
		noteComportementRatingBar.setIsIndicator(true);
		noteComportementRatingBar.setStepSize(1f);
		if(player.getRatingLevel() > 0){
			noteNiveauLayout.setVisibility(View.VISIBLE);
			// Math.round returns a long, hence the cast. 3.6 becomes 4 and 3.4 becomes 3, while
			// 0.3 passes the > 0 test yet rounds to 0, so it shows an empty bar.
			noteNiveauRatingBar.setProgress((int) Math.round(player.getRatingLevel()));
		}
		else{
			noteNiveauLayout.setVisibility(View.GONE);
		}
		if(player.getRatingBehavior() > 0){
			noteComportementLayout.setVisibility(View.VISIBLE);
			noteComportementRatingBar.setProgress((int) Math.round(player.getRatingBehavior()));
		}
		else{
			noteComportementLayout.setVisibility(View.GONE);
		}
		
		// None of these four rows is hidden here; only the branches further down make them
		// visible.
		RelativeLayout inviterEquipeLayout = (RelativeLayout) getView().findViewById(R.id.inviterEquipeLayout);
		TextView inviterEquipeTextView = (TextView) getView().findViewById(R.id.inviterEquipeTextView);
		inviterEquipeTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		
		RelativeLayout retirerEquipeLayout = (RelativeLayout) getView().findViewById(R.id.retirerEquipeLayout);
		TextView retirerEquipeTextView = (TextView) getView().findViewById(R.id.retirerEquipeTextView);
		retirerEquipeTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		
		RelativeLayout designerCapitaineLayout = (RelativeLayout) getView().findViewById(R.id.designerCapitaineLayout);
		TextView designerCapitaineTextView = (TextView) getView().findViewById(R.id.designerCapitaineTextView);
		designerCapitaineTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		
		RelativeLayout voirSonEquipeLayout = (RelativeLayout) getView().findViewById(R.id.voirSonEquipeLayout);
		TextView voirSonEquipeTextView = (TextView) getView().findViewById(R.id.voirSonEquipeTextView);
		voirSonEquipeTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		
		RelativeLayout signalerLayout = (RelativeLayout) getView().findViewById(R.id.signalerLayout);
		TextView signalerTextView = (TextView) getView().findViewById(R.id.signalerTextView);
		signalerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		// Reporting is wired for every profile whatever the team relation, opening the report
		// screen with type 1 and the viewed player's user id.
		signalerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SFSignalementFragment fragment = new SFSignalementFragment();
				fragment.type = 1;
				fragment.idValue = player.getIdUser();
				activity.pushFragment(fragment, true);
			}
		});

		// At most one branch runs, in order. Invite: the player has no team (id below 1) and the
		// current user captains a team. Remove and designate: both share the same positive team
		// id, the current user is captain and the player's team state is 1. View team: any other
		// player with a team and state 1. For example, with both users in team 7, a captain viewer
		// lands in the second branch, while a non-captain teammate lands in the third.
		if(player.getTeamId() < 1 && SFMyUser.getUser(activity).isCaptain() && SFMyUser.getUser(activity).getTeamId() > 0){
			inviterEquipeLayout.setVisibility(View.VISIBLE);
			inviterEquipeLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					inviterEquipeAction();
				}
			});
		}

		else if(player.getTeamId() == SFMyUser.getUser(activity).getTeamId() && SFMyUser.getUser(activity).isCaptain() && SFMyUser.getUser(activity).getTeamId() > 0 && player.getTeamState() == 1){
			retirerEquipeLayout.setVisibility(View.VISIBLE);
			retirerEquipeLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					retirerEquipeAction();
				}
			});
			if(SFMyUser.getUser(activity).isCaptain()){
				designerCapitaineLayout.setVisibility(View.VISIBLE);
				designerCapitaineLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						capitaineEquipeAction();
					}
				});
			}
		}
		
		else if(player.getTeamId() > 0 && player.getTeamState() == 1){
			voirSonEquipeLayout.setVisibility(View.VISIBLE);
			voirSonEquipeLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					voirEquipeAction();
				}
			});
		}
		
	}

	/**
	 * Shows the overlay before the task starts; InviterEquipe.onPostExecute is what hides it
	 * again.
	 */
	private void inviterEquipeAction(){
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		InviterEquipe inviterEquipe = new InviterEquipe();
		inviterEquipe.startTask();
	}

	private void retirerEquipeAction(){
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		RetirerEquipe retirerEquipe = new RetirerEquipe();
		retirerEquipe.startTask();
	}

	private void capitaineEquipeAction(){
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		ChangeCaptain changeCaptain = new ChangeCaptain();
		changeCaptain.startTask();
	}

	/**
	 * No network call: opens the player's team screen directly, with back set so that screen
	 * offers a way back.
	 */
	private void voirEquipeAction(){
		SFEquipeFragment fragment = new SFEquipeFragment();
		fragment.teamId = player.getTeamId();
		fragment.back = true;
		activity.pushFragment(fragment, true);
	}

	/**
	 * Sends a team invitation to the viewed player in the background. The confirmation, or the
	 * generic error when the call failed, is shown, and OK goes to the profile screen.
	 */
	public class InviterEquipe extends SFAsyncTask {
		/**
		 * Written in doInBackground and read in onPostExecute. A null value or isSuccess() false
		 * leads to the generic error message.
		 */
		public SFResultFlux resultFlux;
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread, so nothing here touches views.
			resultFlux = SFWebServices.inviteUserTeam(activity,player.getIdUser());
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			// The overlay is hidden before the isAdded check so it never stays on screen. When the
			// fragment is detached, no dialog is built, because getString would throw on a
			// detached fragment.
			activity.mainLoadingLayout.setVisibility(View.GONE);
			if(!isAdded()){
				return;
			}
			new AlertDialog.Builder(activity)
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.profilAction();
				}
			})
			.setMessage(getString(resultFlux != null && resultFlux.isSuccess() ? R.string.Votre_invitation_vient_d_etre_envoyee : R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement))
			.create()
			.show();
		}
	}

	/**
	 * Removes the viewed player from the current user's team. The dialog confirms the removal, or
	 * shows the generic error when the call failed.
	 */
	public class RetirerEquipe extends SFAsyncTask {
		/**
		 * Same role as the invite task's result: a null or unsuccessful value selects the error
		 * message.
		 */
		public SFResultFlux resultFlux;
		@Override
		protected Void doInBackground(Void... params) {
			// Sends the viewed player's user id for removal from the current user's team.
			resultFlux = SFWebServices.removeUserTeam(activity,player.getIdUser());
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			// Same order as the invite task: clear the overlay first, then stop if the fragment is
			// detached.
			activity.mainLoadingLayout.setVisibility(View.GONE);
			if(!isAdded()){
				return;
			}
			new AlertDialog.Builder(activity)
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.profilAction();
				}
			})
			.setMessage(getString(resultFlux != null && resultFlux.isSuccess() ? R.string.Le_joueur_vient_d_etre_retire_de_votre_equipe : R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement))
			.create()
			.show();
		}
	}

	/**
	 * Hands the captaincy to the viewed player. When the call succeeds, the message tells the
	 * current user they are no longer captain; otherwise it shows the generic error. OK reloads
	 * the profile screen through profilAction.
	 */
	public class ChangeCaptain extends SFAsyncTask {
		/**
		 * Null, or isSuccess() false, means the captaincy did not change and the error text is
		 * shown.
		 */
		public SFResultFlux resultFlux;
		@Override
		protected Void doInBackground(Void... params) {
			// Sends the viewed player's user id as the new captain.
			resultFlux = SFWebServices.changeCaptain(activity,player.getIdUser());
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			// Overlay cleared before the attachment check, as in the other two tasks, so a
			// detached fragment still releases the loading screen.
			activity.mainLoadingLayout.setVisibility(View.GONE);
			if(!isAdded()){
				return;
			}
			new AlertDialog.Builder(activity)
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.profilAction();
				}
			})
			.setMessage(getString(resultFlux != null && resultFlux.isSuccess() ? R.string.Vous_n_etes_desormais_plus_le_capitaine_de_l_equipe : R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement))
			.create()
			.show();
		}
	}
}

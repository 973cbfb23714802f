/*
 * A screen where the user reports a profile, team or event with a written description. The creator
 * sets idValue and type before the view is built, because initViews reads type for the title and
 * Signaler sends both. Tapping the Valider button runs validerAction, which hides the keyboard,
 * shows an error banner for empty text, or shows the activity's loading overlay and starts
 * Signaler. Signaler calls SFWebServices.report in the background, then either shows a thank-you
 * dialog whose OK button calls activity.profilAction, or shows the error banner. The activity's
 * tab bar is hidden while this fragment is resumed and shown again when it is destroyed.
 */
package fr.valvitia.fragments.signalement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.net.HttpURLConnection;

public class SFSignalementFragment extends Fragment {

	// ATTRIBUTS

	private SFMainActivity activity;

	/**
	 * Id of the reported item, passed unchanged to SFWebServices.report; it is public so the
	 * creator can set it before pushing the fragment.
	 */
	public long idValue;

	/**
	 * Also sent with the report; a value other than 1, 2 or 3 leaves the title text as the layout
	 * defines it.
	 */
	public int type; // 1:profil, 2:equipe, 3:evenement

	private TextView validerTextView;
	private TextView errorTextView;
	private LinearLayout errorLinearLayout;
	private EditText descriptionEditText;

	// LIFECYCLE

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an SFMainActivity, otherwise this cast throws ClassCastException; every
		// later call goes through this field.
		activity = (SFMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_signalement, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initViews relies on getView(), so it can only run after onCreateView has returned the
		// inflated layout.
		this.initViews();
	}

	// INIT

	public void initViews() {
		// titre

		ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});

		TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		if (this.type == 1)
		{
			titreTextView.setText(this.getString(R.string.Signaler_le_profil));
		}
		else if (this.type == 2)
		{
			titreTextView.setText(this.getString(R.string.Signaler_l_equipe));
		}
		else if (this.type == 3)
		{
			titreTextView.setText(this.getString(R.string.Signaler_l_evenement));
		}

		ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
		btnNotifImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SFMurNotifsFragment murNotifsFragment = new SFMurNotifsFragment();
				activity.pushFragment(murNotifsFragment, true);
			}
		});

		// When the activity's showNotif flag is set, the icon switches to its "on" image and gets
		// a fixed 30x50 dp size, aligned right and centred vertically, with a 20 dp right margin.
		if (activity.showNotif == true)
		{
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

		TextView nouvelEvenementTextView = (TextView) getView().findViewById(R.id.nouvelEvenementTextView);
		nouvelEvenementTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		nouvelEvenementTextView.setText(this.getString(R.string.Expliquer_le_plus_clairement));

		descriptionEditText = (EditText) getView().findViewById(R.id.descriptionEditText);
		descriptionEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));

		validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
		validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		validerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				validerAction();
			}
		});

		errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
		errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));

		errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

		ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
		closeErrorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeErrorView();
			}
		});
	}

	// DISPLAY

	public void showErrorView() {
		// Returning while the banner is visible means repeated errors schedule no extra timers;
		// the banner closes 4000 ms after it first appeared.
		if (errorLinearLayout.getVisibility() == View.VISIBLE)
		{
			return;
		}

		errorLinearLayout.setVisibility(View.VISIBLE);

		// If the user closes the banner by hand first, this delayed call does nothing because
		// closeErrorView returns early on GONE.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				closeErrorView();
			}
		}, 4000);
	}

	public void closeErrorView() {
		if (errorLinearLayout.getVisibility() == View.GONE)
		{
			return;
		}

		errorLinearLayout.setVisibility(View.GONE);
	}

	// ACTIONS

	private void closeKeyboardAction() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
	}

	private void validerAction() {
		this.closeKeyboardAction();

		// Only an empty string is rejected; text made only of spaces passes and is sent.
		if (descriptionEditText.getText().toString().length() == 0)
		{
			errorTextView.setText(this.getString(R.string.Merci_de_decrire_votre_signalement));
			this.showErrorView();
			return;
		}

		// This overlay stays up until Signaler.onPostExecute hides it.
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);

		Signaler signaler = new Signaler();
		// The text is read here on the UI thread, so the background task never touches the
		// EditText.
		signaler.message = descriptionEditText.getText().toString();
		signaler.startTask();
	}

	// LIFECYCLE

	@Override
	public void onResume()
	{
		super.onResume();
		// The tab bar comes back in onDestroy, not in onPause, so it stays hidden while this
		// fragment is paused but not destroyed.
		activity.tabbarLayout.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		activity.tabbarLayout.setVisibility(View.VISIBLE);
	}

	// ASYNC TASKS

	public class Signaler extends SFAsyncTask {

		public String message;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			// idValue and type are read from the enclosing fragment when the task runs, not when
			// it is created.
			resultFlux = SFWebServices.report(activity, idValue, type, message);
			return null;
		}

		@Override
		protected void onPostExecute(final Void param) {
			// The overlay is hidden before the isAdded check, so it is cleared even if the
			// fragment was removed during the request; the early return keeps getString and the
			// views from being used on a detached fragment.
			activity.mainLoadingLayout.setVisibility(View.GONE);
			if (!isAdded())
			{
				return;
			}

			// A null result and any status other than 200 both lead to the same generic error
			// message.
			if (resultFlux != null && resultFlux.getStatus() == HttpURLConnection.HTTP_OK)
			{
				new AlertDialog.Builder(activity)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								activity.profilAction();
							}
						})
						.setMessage(getString(R.string.Merci_pour_votre_signalement))
						.create().show();
			}
			else
			{
				errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
				showErrorView();
			}
		}
	}

}

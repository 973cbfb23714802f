/*
 * Shows a forgotten-password screen that checks an email address and asks the web service to send
 * a reset message. initViews wires the buttons and sizes the views once the activity exists. The
 * submit button runs suivantAction, which validates the field, shows the activity's loading layer
 * and starts an MdpOublie task. That task calls SFWebServices.resetPassword off the main thread,
 * then in onPostExecute hides the loading layer and either shows a confirmation dialog or fills
 * errorTextView and slides in the error banner. showErrorView and closeErrorView share the
 * banner's visibility and translationY, plus a handler that closes it after 5 seconds.
 */
package fr.valvitia.fragments.home;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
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
import fr.valvitia.activities.SFHomeActivity;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import org.json.JSONArray;
import org.json.JSONException;

import java.net.HttpURLConnection;

public class SFMotDePasseOublieFragment extends Fragment {
	
	/**
	 * Set in onAttach by casting the context, so attaching to anything other than an
	 * SFHomeActivity throws ClassCastException. It supplies dimensions, fonts, back navigation and
	 * the shared loading layer.
	 */
	private SFHomeActivity activity;
	private EditText emailEditText;
	private TextView errorTextView;
	private LinearLayout errorLinearLayout;
	/**
	 * Bound to the looper of the thread that constructs the fragment, it runs the automatic banner
	 * close and is cleared before each new timer is posted.
	 */
	private final Handler closeErrorHandler = new Handler();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (SFHomeActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mot_de_passe_oublie, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews relies on getView(), which is only non-null after onCreateView has returned
		// the inflated layout, so it runs here rather than in onAttach.
		initViews();
	}

	/**
	 *  Init views
	 */
	public void initViews() {
		
		ImageView titleImageView = (ImageView)getView().findViewById(R.id.titleImageView);
		// Height is screen width × 557 / 1242 in integer math, keeping the title image's aspect
		// ratio; a 1080 px wide screen gives 601560 / 1242 = 484 px.
		titleImageView.setLayoutParams( new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SFUtils.getScreenWidth(this.activity) * 557 / 1242));

		ImageView btnBackImageView = (ImageView)getView().findViewById(R.id.btnBackImageView);
		RelativeLayout.LayoutParams btnBackLayoutParams = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(this.activity, 30), SFUtils.getValueInDP(this.activity, 30));
		// Top margin is the title height divided by 1.6, truncated, then halved: with 484 px, 484
		// / 1.6 = 302.5, cast to 302, then 151 px.
		btnBackLayoutParams.setMargins(SFUtils.getValueInDP(this.activity, 20), (int) (SFUtils.getScreenWidth(this.activity) * 557 / 1242 / 1.6F) / 2, 0, 0);
		btnBackImageView.setLayoutParams(btnBackLayoutParams);
		btnBackImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});

		TextView nouvelUtilisateurTextView = (TextView)getView().findViewById(R.id.nouvelUtilisateurTextView);
		nouvelUtilisateurTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));

		emailEditText = (EditText)getView().findViewById(R.id.emailEditText);
		emailEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));

		TextView validerTextView = (TextView)getView().findViewById(R.id.validerTextView);
		validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(this.activity));
		validerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				suivantAction();
			}
		});

		ImageView retourImageView = (ImageView)getView().findViewById(R.id.retourImageView);
		// The image is 150 dp wide and 153/471 of that tall; if 150 dp is 450 px, the height is
		// 450 * 153 / 471 = 146 px.
		LinearLayout.LayoutParams retourLayoutParams = new LinearLayout.LayoutParams(SFUtils.getValueInDP(this.activity, 150), SFUtils.getValueInDP(this.activity, 150) * 153 / 471);
		retourLayoutParams.setMargins(SFUtils.getValueInDP(this.activity, 0), SFUtils.getValueInDP(this.activity, 30), SFUtils.getValueInDP(this.activity, 0), 0);
		retourImageView.setLayoutParams(retourLayoutParams);
		retourImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});


		errorTextView = (TextView)getView().findViewById(R.id.errorTextView);
		errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(this.activity));

		errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);
		final RelativeLayout generalLayout = (RelativeLayout)getView().findViewById(R.id.generalLayout);
		// generalLayout's height is only known after layout has run, so the margin is set in a
		// posted Runnable. A top margin of that height plus 1 puts the 58 dp banner just below
		// generalLayout, and showErrorView's upward translation brings it into view.
		generalLayout.post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SFUtils.getValueInDP(activity, 58));
				lp.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
				errorLinearLayout.setLayoutParams(lp);
			}
		});

		ImageView closeErrorImageView = (ImageView)getView().findViewById(R.id.closeErrorImageView);
		closeErrorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeErrorView();
			}
		});
	}

	public void showErrorView() {
		// Returning here means a second error while the banner is up only changes errorTextView's
		// text, without restarting the slide or the 5-second timer.
		if(errorLinearLayout.getVisibility() == View.VISIBLE)
			return;

		errorLinearLayout.setVisibility(View.VISIBLE);
		// Target is minus the banner's own 58 dp height from initViews, so it slides up by exactly
		// its height in 300 ms.
		ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -SFUtils.getValueInDP(this.activity, 58));
		animation.setDuration(300);
		animation.start();

		// The timer of an earlier banner is cancelled first, so if the user closes the banner and a
		// new error reopens it before the 5 seconds end, the old timer does not close it early.
		closeErrorHandler.removeCallbacksAndMessages(null);
		closeErrorHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeErrorView();
			}
		}, 5000);
	}

	public void closeErrorView() {
		// The banner stays VISIBLE until its slide ends, so a second call during those 300 ms
		// passes this check and starts another animation.
		if(errorLinearLayout.getVisibility() == View.GONE)
			return;

		ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", SFUtils.getValueInDP(this.activity, 58));
		animation.setDuration(300);
		animation.start();
		// The listener is added after start() but still gets onAnimationEnd, since the animation
		// runs over later frames. Only then is the banner set GONE, which lets showErrorView run
		// again.
		animation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				errorLinearLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	/**
	 *  Code close keyboard action
	 */
	private void closeKeyboardAction() {
		// Uses the email field's window token to find the window whose keyboard is hidden; flag 0
		// requests no special hiding condition.
		InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.emailEditText.getWindowToken(), 0);
	}

	/**
	 *  Code suivant action
	 */
	private void suivantAction()
	{
		closeKeyboardAction();

		// The empty check comes first so a blank field gets the "required" message instead of the
		// "not valid" one. The text is not trimmed, so a single space passes here and fails the
		// pattern below.
		if(this.emailEditText.getText().toString().length() == 0){
			this.errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
			this.showErrorView();
			return;
		}

		if (!Patterns.EMAIL_ADDRESS.matcher(this.emailEditText.getText()).matches()) {
			this.errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
			this.showErrorView();
			return;
		}

		// Shown before the task starts; onPostExecute hides it as its first step on every path,
		// even when the fragment is no longer added.
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		MdpOublie mdpoublie = new MdpOublie();
		mdpoublie.mail = this.emailEditText.getText().toString();
		mdpoublie.startTask();
	}
	
	/**
	 * Mot de passe oublie Asynctask
	 */
	public class MdpOublie extends SFAsyncTask {

		public String mail;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... arg0) {
			// The result may be null; onPostExecute then falls through to the generic error
			// message.
			this.resultFlux = SFWebServices.resetPassword(activity, this.mail);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			activity.mainLoadingLayout.setVisibility(View.GONE);
			// The screen may have been left while the request ran; getString needs it attached.
			if(!isAdded()){
				return;
			}

			// Any non-200 response that has a body is handled here, whether or not isSuccess() is
			// true. Only the first entry of "errors" is shown, and it is used as the name of a
			// string resource. If there is no "errors" array, the generic message is shown. If the
			// first entry is not a String, the cast throws ClassCastException, which the
			// JSONException catch does not handle. If "errors" is an empty array, errors.get(0)
			// throws JSONException, error_code stays null, and the generic message is shown.
			if(this.resultFlux != null && this.resultFlux.getStatus() != HttpURLConnection.HTTP_OK && this.resultFlux.getResultDict() != null)
			{
				JSONArray errors = null;
				try {
					errors = this.resultFlux.getResultDict().getJSONArray("errors");
				}
				catch (JSONException e) {
					errors = null;
				}

				if(errors != null){
					String error_code = null;
					try {
						error_code = (String)errors.get(0);
					}
					catch (JSONException e) {
						error_code = null;
					}

					if(error_code != null){
						errorTextView.setText(SFUtils.getStringResourceByName(error_code, activity));
						showErrorView();
					}else{
						errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
						showErrorView();
					}
				}else{
					errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
					showErrorView();
				}
			}
			else if (this.resultFlux == null || !this.resultFlux.isSuccess()) {
				errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
				showErrorView();
			}
			else
			{
				// Reached only for a non-null result whose isSuccess() is true and whose status is
				// 200 or whose body is null. The empty listener leaves the screen open; the dialog
				// dismisses itself when OK is pressed.
				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.Un_e_mail_a_ete_envoye))
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
			}
		}
	}

}

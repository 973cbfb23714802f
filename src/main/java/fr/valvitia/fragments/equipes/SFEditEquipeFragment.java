/*
 * Shows a form pre-filled with a team's name, postal code and city, checks that none of the three
 * is empty, and sends the edit through an EditEquipe task while the activity's loading layout
 * covers the screen. The caller must set team before the view is created, because initViews reads
 * it. When the task's status is OK, the activity moves to its team screen. Otherwise the error
 * banner shows a server error string looked up as a resource name, or a generic message. The
 * header buttons go back, open notifications or start a player search through the hosting
 * SFMainActivity.
 */
package fr.valvitia.fragments.equipes;

import android.content.Context;
import android.os.Bundle;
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
import fr.valvitia.models.SFTeam;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class SFEditEquipeFragment extends Fragment {

	private SFMainActivity activity;
	private EditText nomEditText,zipcodeEditText,cityEditText;
	private LinearLayout errorLinearLayout;
	private TextView errorTextView;
	/**
	 * Must be set by the caller before onActivityCreated. initViews reads its name, postal code
	 * and city to fill the fields, and EditEquipe compares the typed name against getName().
	 */
	public SFTeam team;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast means this fragment can only be attached to an SFMainActivity. Any other host
		// throws ClassCastException here.
		activity = (SFMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_equipe, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews relies on getView(), which is non-null only after onCreateView has returned a
		// view, so it is called from here.
		initViews();
	}

	public void initViews() {

		ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.back(true);
			}
		});
		
		TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		
		ImageView btnNotifImageView = (ImageView)getView().findViewById(R.id.btnNotifImageView);
		btnNotifImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SFMurNotifsFragment fragment = new SFMurNotifsFragment();
				activity.pushFragment(fragment, true);
			}
		});
		
		// When showNotif is set, the button gets the "on" image and new layout params: 30 by 50
		// dp, aligned right, centred vertically, with a 20 dp right margin.
		if(activity.showNotif){
			btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
			
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
			buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
			buttonLayoutParams.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
			btnNotifImageView.setLayoutParams(buttonLayoutParams);
		}
		
		ImageView loupeImageView = (ImageView)getView().findViewById(R.id.loupeImageView);
		loupeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.rechercheJoueurAction();
			}
		});
		
		TextView modifierMonEquipeTextView = (TextView)getView().findViewById(R.id.modifierMonEquipeTextView);
		modifierMonEquipeTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		
		nomEditText = (EditText)getView().findViewById(R.id.nomEditText);
		nomEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		nomEditText.setText(team.getName());
		
		zipcodeEditText = (EditText)getView().findViewById(R.id.zipcodeEditText);
		zipcodeEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		zipcodeEditText.setText(team.getZipCode());

		cityEditText = (EditText)getView().findViewById(R.id.cityEditText);
		cityEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		cityEditText.setText(team.getCity());

		TextView validerTextView = (TextView)getView().findViewById(R.id.validerTextView);
		validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		validerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				validerAction();
			}
		});

		errorTextView = (TextView)getView().findViewById(R.id.errorTextView);
		errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		
		errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);
		
		ImageView closeErrorImageView = (ImageView)getView().findViewById(R.id.closeErrorImageView);
		closeErrorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeErrorView();
			}
		});
    }
	
	/**
	 * showErrorView and closeErrorView only change visibility and return early when the banner is
	 * already in that state. Callers set errorTextView's text before showing it.
	 */
	public void showErrorView() {
		if(errorLinearLayout.getVisibility() == View.VISIBLE)
    		return;

		errorLinearLayout.setVisibility(View.VISIBLE);
	}
	
	public void closeErrorView() {
		if(errorLinearLayout.getVisibility() == View.GONE)
    		return;

		errorLinearLayout.setVisibility(View.GONE);			
	}
	
	private void closeKeyboardAction()
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(zipcodeEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(cityEditText.getWindowToken(), 0);
	}
	
	private void validerAction()
	{
		closeKeyboardAction();
		
		// Fields are checked in the order name, postal code, city, and only the first empty one is
		// reported. Text made only of spaces passes, because the length is tested without
		// trimming.
		if(nomEditText.getText().toString().length() == 0)
		{
            errorTextView.setText(getString(R.string.Merci_de_saisir_le_nom_de_l_equipe));
			showErrorView();
			return;
		}

		if(zipcodeEditText.getText().toString().length() == 0)
		{
			errorTextView.setText(getString(R.string.Merci_de_renseigner_le_code_postal_de_l_equipe));
			showErrorView();
			return;
		}

		if(cityEditText.getText().toString().length() == 0)
		{
			errorTextView.setText(getString(R.string.Merci_de_renseigner_la_ville_de_l_equipe));
			showErrorView();
			return;
		}
		
		// The loading layout stays visible until onPostExecute hides it, which it does first,
		// before any success or error branch.
		activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		EditEquipe editEquipe = new EditEquipe();
		// The field texts are copied into the task here, so its background step never touches the
		// EditText views.
		editEquipe.nom = nomEditText.getText().toString();
		editEquipe.zipcode = zipcodeEditText.getText().toString();
		editEquipe.city = cityEditText.getText().toString();
		editEquipe.startTask();
	}
	
	public class EditEquipe extends SFAsyncTask 
	{
		public String nom,zipcode,city;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) {
			// The name is only sent when it has changed
			String name = null;
			// Example: team name "Lions" with the field still reading "Lions" leaves name null, so
			// editTeam receives only the postal code and city. If getName() returned null, equals
			// would throw NullPointerException here.
			if(!team.getName().equals(nom))
				name = nom;
			resultFlux = SFWebServices.editTeam(activity, name,zipcode,city);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			activity.mainLoadingLayout.setVisibility(View.GONE);
			
			// Success goes through the activity before the isAdded check below, so it runs even if
			// this fragment has already been removed.
			if(resultFlux != null && resultFlux.getStatus() == HttpURLConnection.HTTP_OK)
			{
				activity.goToMyTeam();
				return;
			}
			
			// The messages below need the screen, which the user may have left meanwhile.
			if(!isAdded())
				return;
			
			// A missing result or a missing response body gets the generic retry message.
			if(resultFlux == null || resultFlux.getStatus() == HttpURLConnection.HTTP_OK || resultFlux.getResultDict() == null)
			{
				errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
				showErrorView();
				return;
			}
			
			JSONArray errorsArray = null;
			try {
				// getJSONArray throws JSONException when "errors" is absent or is not an array.
				// The empty catch leaves errorsArray null, which leads to the generic message.
				errorsArray = resultFlux.getResultDict().getJSONArray("errors");
			} catch (JSONException e) {
				
			}
			
			if(errorsArray == null)
			{
				errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
				showErrorView();
				return;
			}
			
			String error = null;
			try {
				// Only the first server error is shown. An empty array or a non-string entry
				// leaves error null, and then the generic message is shown.
				error = (String) errorsArray.get(0);
			} catch (JSONException | ClassCastException e) {
				
			}
			
			if(error != null)
			{
				// The server's error text is used as the name of a string resource and resolved by
				// SFUtils.getStringResourceByName against the activity.
				errorTextView.setText(SFUtils.getStringResourceByName(error, activity));
				showErrorView();
				return;
			}
			
			errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
			showErrorView();
		}
	}

}

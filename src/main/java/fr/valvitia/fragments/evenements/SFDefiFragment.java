/*
 * Builds a form for proposing a challenge event for `team`. It collects a date, a time, a city,
 * field coordinates, a match type and a description, then sends them to the server. The date and
 * time come from two nested dialog fragments that write straight into this fragment's fields and
 * labels, and the coordinates come from `SFChoixLieuFragment`, which receives this fragment and
 * the current location. `validerAction` checks the fields in a fixed order and reports the first
 * missing one in a banner that closes itself. Otherwise it starts `CreateEvenement`, whose result
 * either shows an error in the same banner or shows a confirmation whose OK button calls
 * `activity.evenementsAction()`. The tab bar is hidden while the fragment is resumed and shown
 * again when it is destroyed.
 */
package fr.valvitia.fragments.evenements;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class SFDefiFragment extends Fragment {
	
	private SFMainActivity activity;
	
	/**
	 * Must be set by whoever creates this fragment before validation, because `CreateEvenement`
	 * reads its id on the background thread.
	 */
	public SFTeam team;
	
	// Type de rencontre choisi (-1 : aucun)
	private int typeRencontre;
	
	// Textviews de choix
	private TextView typeEvenementTextView;
	private TextView dateTextView;
	private TextView heureTextView;
	private TextView lieuTextView;
	private TextView typeRencontreTextView;
	
	// Edittext
	private EditText cityEditText;
	private EditText descriptionEditText;
	
	private TextView validerTextView;
	
	private LinearLayout errorLinearLayout;
	private TextView errorTextView;
	/**
	 * Runs the banner's auto-close on the main thread. `showErrorView` empties its queue before
	 * posting a new close.
	 */
	private Handler closeViewHandler = new Handler();
	
	private int typeEvent;
	
	/**
	 * Filled by `DatePickerFragment.onDateSet`. Only its day part is used when the event is sent.
	 */
	private Date date;
	/**
	 * Filled by `TimePickerFragment.onTimeSet`. Only its clock part is used when the event is
	 * sent.
	 */
	public Date timeEvent;
	/**
	 * Written back by the place chooser and null until a place is chosen, which `validerAction`
	 * reports as missing. `refreshLocation` reads it, so it must be set before that call.
	 */
	public LatLng location;
	
	public SFDefiFragment() {
		// Required empty public constructor
	}
	
	/**
	 * Casts the host to `SFMainActivity`; a host of any other type throws `ClassCastException`
	 * here.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (SFMainActivity)context;
	}		
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_defi, container, false);
	}
	
	/**
	 * `initViews` needs `getView()`, which is only non-null once `onCreateView` has returned, so
	 * it runs here.
	 */
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		initViews();
	}
	
	/**
	 * Resets the event kind and the match type, then binds every label and button of the form. The
	 * view fields stay null until this has run, and every action method depends on them.
	 */
	public void initViews() {

		this.typeEvent = 2;
		this.typeRencontre = -1;
		
		// Barre de navigation
		((ImageView)getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.back(true);
			}
		});
		((TextView)getView().findViewById(R.id.titreTextView)).setTypeface(SFFonts.getHEEBOREGULAR(activity));
		ImageView btnNotifImageView = ((ImageView)getView().findViewById(R.id.btnNotifImageView));
		btnNotifImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SFMurNotifsFragment murNotifsFragment = new SFMurNotifsFragment();
				activity.pushFragment(murNotifsFragment, true);
			}
		});
		// With the notification marker on, the button gets a 30 by 50 dp box pinned to the right
		// and centered vertically, with a 20 dp right margin.
		if(activity.showNotif) {
			btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			params.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
			btnNotifImageView.setLayoutParams(params);
		}		
		((ImageView)getView().findViewById(R.id.loupeImageView)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.rechercheJoueurAction();
			}
		});
		
		((TextView)getView().findViewById(R.id.nouvelEvenementTextView)).setTypeface(SFFonts.getHEEBOREGULAR(activity));
		this.typeEvenementTextView = (TextView)getView().findViewById(R.id.typeEvenementTextView);
		this.typeEvenementTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		// Grey 102,102,102 is the colour the pickers and dialogs give a label once it holds a
		// value, so the fixed event kind shows in the filled style from the start.
		this.typeEvenementTextView.setTextColor(Color.rgb(102, 102, 102));
		this.typeEvenementTextView.setText(getString(R.string.Defi));
		this.dateTextView = (TextView)getView().findViewById(R.id.dateTextView);
		this.dateTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		this.dateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dateAction();
			}
		});
		this.heureTextView = (TextView)getView().findViewById(R.id.heureTextView);
		this.heureTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		this.heureTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				heureAction();
			}
		});
		this.cityEditText = (EditText)getView().findViewById(R.id.cityEditText);
		this.cityEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		this.lieuTextView = (TextView)getView().findViewById(R.id.lieuTextView);
		this.lieuTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		this.lieuTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lieuAction();
			}
		});
		this.typeRencontreTextView = (TextView)getView().findViewById(R.id.typeRencontreTextView);
		this.typeRencontreTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		this.typeRencontreTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				typeRencontreAction();
			}
		});
		this.descriptionEditText = (EditText)getView().findViewById(R.id.descriptionEditText);
		this.descriptionEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
		this.validerTextView = (TextView)getView().findViewById(R.id.validerTextView);
		this.validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		this.validerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				validerAction();
			}
		});
		
		// Vue d'erreur 
		this.errorTextView = (TextView)getView().findViewById(R.id.errorTextView);
		this.errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
		this.errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);
		ImageView closeErrorImageView = (ImageView)getView().findViewById(R.id.closeErrorImageView);
		closeErrorImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeErrorView();
			}
		});

		
	}
	
	/**
	 * Does nothing if the banner is already visible. Repeated errors therefore do not stack extra
	 * timers, and the first timer closes the banner 4 seconds after it first appeared, even if the
	 * text has changed since. The timer of an earlier display, closed by hand, is dropped.
	 */
	public void showErrorView() {
		if(this.errorLinearLayout.getVisibility() == View.VISIBLE) {
			return;
		}
		this.errorLinearLayout.setVisibility(View.VISIBLE);
		// Durée d'affichage : 4 secondes
		this.closeViewHandler.removeCallbacksAndMessages(null);
		this.closeViewHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeErrorView();
			}
		}, 4000);
	}

	public void closeErrorView() {
		// Does not cancel a pending auto-close. A later `showErrorView` clears that timer before
		// posting its own.
		if(this.errorLinearLayout.getVisibility() == View.GONE) {
			return;
		}
		this.errorLinearLayout.setVisibility(View.GONE);
	}
	
	/*
	 * Action de sélection de date
	 */
	private void dateAction() {
		DatePickerFragment datePickerFragment = new DatePickerFragment();
		// The picker writes its result straight into this fragment's fields. The reference is a
		// plain field, so a dialog recreated after a configuration change finds it again as its
		// parent.
		datePickerFragment.currentFragment = this;
		datePickerFragment.show(getChildFragmentManager(), "datePickerEvenement");
	}
	
	/*
	 * Action de sélection de l'heure 
	 */
	private void heureAction() {
		TimePickerFragment timePickerFragment = new TimePickerFragment();
		// Same hand-off as `dateAction`: the dialog writes `timeEvent` and the hour label itself.
		timePickerFragment.currentFragment = this;
		timePickerFragment.show(getChildFragmentManager(), "timePickerEvenement");
	}
	
	/*
	 * Action de sélection du lieu
	 */
	private void lieuAction() {
		// The keyboard is hidden before the chooser is pushed, so it does not stay open over the
		// next screen.
		closeKeyboardAction();
		SFChoixLieuFragment choixLieuFragment = new SFChoixLieuFragment();
		// The chooser receives the current coordinates, which are null until a place has been
		// chosen, along with this fragment.
		choixLieuFragment.location = this.location;
		choixLieuFragment.defiFragment = this;
		this.activity.pushFragment(choixLieuFragment, true);
	}
	
	/**
	 * Shows the label, then latitude and longitude separated by spaces in Java's default double
	 * format, so 48.85 and 2.35 give the label followed by " 48.85 2.35".
	 */
	public void refreshLocation() {
		this.lieuTextView.setTextColor(Color.rgb(102, 102, 102));
		this.lieuTextView.setText(getString(R.string.Coordonnees_du_terrain_)+" "+this.location.latitude+" "+this.location.longitude);
	}
	
	/*
	 * Action de sélection du type de rencontre
	 */
	private void typeRencontreAction() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setTitle(getString(R.string.Type_de_rencontre));
		// Item 0 is Plaisir and item 1 is Competition, the same indexes that are later sent as
		// `typeRencontre`. A checked index of -1 leaves no radio button selected on first use, and
		// each tap writes the field at once, before OK is pressed.
		builder.setSingleChoiceItems(new String[]{getString(R.string.Plaisir), getString(R.string.Competition)}, this.typeRencontre, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				typeRencontre = item;
			}
		});
		// Captured when the dialog is built, so cancelling with the back key or an outside touch
		// restores the value from before this dialog opened: -1 or the earlier choice.
		final int typeRencontreAvant = this.typeRencontre;
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				typeRencontre = typeRencontreAvant;
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Dismissing with OK before any choice leaves the label unchanged. The value in
				// typeRencontre is rolled back if the user changes the selection and then
				// cancels.
				if(typeRencontre != -1) {
					if(typeRencontre == 0) {
						typeRencontreTextView.setTextColor(Color.rgb(102, 102, 102));
						typeRencontreTextView.setText(getString(R.string.Plaisir));
					} else if(typeRencontre == 1) {
						typeRencontreTextView.setTextColor(Color.rgb(102, 102, 102));
						typeRencontreTextView.setText(getString(R.string.Competition));
					}
					
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void closeKeyboardAction() {
		// The keyboard is asked to close for both text fields, so it closes whichever one holds
		// focus.
		InputMethodManager imm = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.cityEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(this.descriptionEditText.getWindowToken(), 0);
	}
	
	/*
	 * Action de validation : création de l'évènement
	 */
	private void validerAction() {
		// Checks run in the order date, time, city, location, match type, description. Only the
		// first missing one is reported, and nothing is sent. City and description only need a
		// length above 0, so text made only of spaces passes.
		closeKeyboardAction();
		if(this.date == null) {
			this.errorTextView.setText(getString(R.string.Merci_de_renseigner_la_date_de_l_evenement));
			showErrorView();
			return;
		}
		if(this.timeEvent == null) {
			this.errorTextView.setText(getString(R.string.Merci_de_renseigner_lheure_de_l_evenement));
			showErrorView();
			return;
		}
		if(this.cityEditText.getText().toString().length() == 0) {
			this.errorTextView.setText(getString(R.string.Merci_de_renseigner_la_ville_de_l_evenement));
			showErrorView();
			return;
		}
		if(this.location == null) {
			this.errorTextView.setText(getString(R.string.Merci_de_renseigner_le_lieu_du_terrain));
			showErrorView();
			return;
		}
		if(this.typeRencontre == -1) {
			this.errorTextView.setText(getString(R.string.Merci_de_renseigner_le_type_de_rencontre));
			showErrorView();
			return;
		}
		if(this.descriptionEditText.getText().toString().length() == 0) {
			this.errorTextView.setText(getString(R.string.Merci_de_renseigner_la_description_de_l_evenement));
			showErrorView();
			return;
		}
		// The loading overlay stays up until `CreateEvenement.onPostExecute` hides it.
		this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
		CreateEvenement createEvenement = new CreateEvenement();

		// The two parts are formatted separately, so only the day of `date` and only the clock of
		// `timeEvent` count, joined by one space as "yyyy-MM-dd HH:mm:ss". Both formats use the
		// default locale and time zone.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formater.format(this.date)+" ";
		formater = new SimpleDateFormat("HH:mm:ss");
		dateString += formater.format(this.timeEvent);
		
		createEvenement.dateEvenement = dateString;
		createEvenement.ville = this.cityEditText.getText().toString();
		createEvenement.latitude = this.location.latitude;
		createEvenement.longitude = this.location.longitude;
		createEvenement.typeRencontre = this.typeRencontre;
		createEvenement.description = this.descriptionEditText.getText().toString();
		createEvenement.startTask();
	}
	
	/*
	 * DateTimePicker
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		
		/**
		 * The form this dialog writes into, set by `dateAction` before `show`.
		 */
		public SFDefiFragment currentFragment;
		
		/**
		 * Kept so `setMinimumDate` and `setMaximumDate` can reach the picker; both need
		 * `onCreateDialog` to have run first.
		 */
		private DatePickerDialog datepic;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			final Calendar c = Calendar.getInstance();
			// The field is null when the framework has rebuilt this dialog through its empty
			// constructor. The form is then found as the parent, since the dialog was shown
			// through `getChildFragmentManager()`.
			if(this.currentFragment == null) {
				this.currentFragment = (SFDefiFragment)getParentFragment();
			}
			// Reopening shows the day picked before; otherwise today. Calendar months run from 0
			// to 11, the range `DatePickerDialog` takes.
			if(this.currentFragment.date != null) {
				c.setTime(this.currentFragment.date);
			}
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			
			ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

			this.datepic = new DatePickerDialog(ctw, this, year, month, day);

			return this.datepic;
		}

		/**
		 * Called when the user confirms a day. Stores the `Date` built by `SFUtils.getDate` and
		 * shows it as dd/MM/yyyy with leading zeros.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			Date date = SFUtils.getDate(year, month, day);
			SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
			// Envoyer la date à la vue principale
			this.currentFragment.date = date;
			this.currentFragment.dateTextView.setText(formater.format(date));
			this.currentFragment.dateTextView.setTextColor(Color.rgb(102, 102, 102));
		}
		
		/**
		 * The bound is passed in milliseconds since the epoch, taken from the calendar.
		 */
		public void setMinimumDate(Calendar calendar) {
			this.datepic.getDatePicker().setMinDate(calendar.getTimeInMillis());
		}

		public void setMaximumDate(Calendar calendar) {
			this.datepic.getDatePicker().setMaxDate(calendar.getTimeInMillis());
		}

	}
	
	/**
	 * Mirrors `DatePickerFragment` for the hour: it reads and writes `timeEvent` and
	 * `heureTextView` of the owning form, and finds that form the same way after being recreated.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
		
		public SFDefiFragment currentFragment;
		
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			
			if(this.currentFragment == null) {
				this.currentFragment = (SFDefiFragment)getParentFragment();
			}
			// Reopening starts from the hour and minute chosen before; otherwise the current time.
			if(this.currentFragment.timeEvent != null) {
				c.setTime(this.currentFragment.timeEvent);
			}
			
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			
			// The dialog follows the device's 12- or 24-hour setting, while the label always uses
			// HH:mm.
			return new TimePickerDialog(ctw, this, hour, minute, DateFormat.is24HourFormat(this.currentFragment.activity));
		}

		/**
		 * Only hour and minute are passed to `SFUtils.getDate`. Any date part of the result is
		 * ignored, since `validerAction` formats this value with HH:mm:ss only.
		 */
		public void onTimeSet(TimePicker view, int hour, int minute) {
			Date date = SFUtils.getDate(hour, minute);
			SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
			// Envoyer l'heure à la vue principale
			this.currentFragment.timeEvent = date;
			this.currentFragment.heureTextView.setText(formater.format(date));
			this.currentFragment.heureTextView.setTextColor(Color.rgb(102, 102, 102));
		}
	}
	
	/*
	 * Classe asynchrone : créer un évènement
	 */
	public class CreateEvenement extends SFAsyncTask {
		
		/**
		 * Filled by `validerAction` before `startTask`. `dateEvenement` has the form "yyyy-MM-dd
		 * HH:mm:ss".
		 */
		public String dateEvenement;
		public String ville;
		public double latitude;
		public double longitude;
		/**
		 * 0 for Plaisir, 1 for Competition.
		 */
		public int typeRencontre;
		public String description;
		
		/**
		 * When this is null, `onPostExecute` shows the generic error.
		 */
		public SFResultFlux resultFlux;
		
		protected Void doInBackground(Void... args) {
			// Runs off the main thread and reads `team` from the enclosing fragment.
			this.resultFlux = SFWebServices.addEventDefi(activity, dateEvenement, ville, latitude, longitude, typeRencontre, description, team.getIdTeam());
			return null;
		}
		
		protected void onPostExecute(Void args) {
			// The overlay is hidden before the `isAdded` check, so it is taken down even when this
			// fragment was removed while the request ran.
			activity.mainLoadingLayout.setVisibility(View.GONE);
			if(!isAdded()) {
				return;
			}
			// When the status is not 200, only the first entry of "errors" is shown. It is treated
			// as the name of a string resource. If errors exists but its first entry is missing,
			// the generic message is shown.
			if(this.resultFlux != null && this.resultFlux.getStatus() != HttpURLConnection.HTTP_OK && this.resultFlux.getResultDict() != null) {
				// A missing key or a value of the wrong type leaves `errors` null, which leads to
				// the generic message.
				JSONArray errors = null;
				try {
					errors = this.resultFlux.getResultDict().getJSONArray("errors");
				} catch (JSONException e) {
				}
				if(errors != null) {
					String errorString = null;
					try {
						errorString = errors.getString(0);
					} catch (JSONException e) {
					}
					if(errorString != null) {
						String message = SFUtils.getStringResourceByName(errorString,activity);
						errorTextView.setText(message);
						showErrorView();
					} else {
						errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
						showErrorView();
					}
				} else {
					errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
					showErrorView();
				}
			} else if(this.resultFlux != null && this.resultFlux.getStatus() == HttpURLConnection.HTTP_OK) {
				// Retourner à la vue des événements
				AlertDialog alert = new AlertDialog.Builder(activity).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.evenementsAction();
					}
				}).setMessage(getString(R.string.Votre_evenement_a_ete_cree_avec_succes)).create();
				alert.show();
			} else {
				// Reached when `resultFlux` is null, or when the status is not 200 and no result
				// dictionary came back.
				errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
				showErrorView();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with `onDestroy`: the tab bar is hidden each time the form resumes and is only
		// restored when the fragment is destroyed, not when it is paused or covered.
		this.activity.tabbarLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.activity.tabbarLayout.setVisibility(View.VISIBLE);
	}
	
	

}

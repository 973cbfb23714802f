/*
 * Presents a form for creating an event, either a match or a tournament, and sends it to a web
 * service. The form collects the event type, date, time, city, field coordinates, counts, meeting
 * type and description. Dialogs, the two picker fragments and the place-choosing screen write
 * their choices into shared fields (typeEvent, date, timeEvent, location, typeRencontre).
 * validerAction reads those fields, checks them in a fixed order and fills a CreateEvenement task.
 * That task calls the match or tournament service and then shows either the error banner or a
 * success dialog. Users who are not captains are locked to the match type, and the activity's tab
 * bar is hidden while this screen is shown.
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
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFResultFlux;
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

/**
 * Form state lives in plain fields that stay on the instance while the fragment exists; -1 in the
 * two index fields means nothing has been picked yet.
 */
public class SFAddEvenementFragment extends Fragment {

    /**
     * Set by casting the context in onAttach, so attaching this fragment to any other activity
     * type throws ClassCastException; it is used for fonts, navigation, the loading overlay and
     * the tab bar.
     */
    private SFMainActivity activity;
    

    /**
     * -1 means no type chosen, 0 is Match and 1 is Tournoi; initViews resets it to -1, or to 0 for
     * users who are not captains.
     */
    private int typeEvent;
    /**
     * Only the calendar day is used; it stays null until DatePickerFragment.onDateSet runs, and
     * validerAction formats it as yyyy-MM-dd.
     */
    private Date date;
    /**
     * Only hour and minute are shown; it stays null until TimePickerFragment.onTimeSet runs, and
     * validerAction formats it as HH:mm:ss.
     */
    public Date timeEvent;
    /**
     * Passed to SFChoixLieuFragment together with this fragment; refreshLocation and validerAction
     * read its latitude and longitude.
     */
    public LatLng location;
    /**
     * -1 means no choice, 0 is Plaisir and 1 is Competition, matching the list order in
     * typeRencontreAction.
     */
    private int typeRencontre;
    
    
    private TextView typeEvenementTextView;
    private TextView dateTextView;
    private TextView heureTextView;
    private EditText cityEditText;
    private TextView lieuTextView;
    private EditText nbParticpantsEditText;
    private EditText nbEquipesMaxEditText;
    private EditText nbJoueursEquipeMinEditText;
    private TextView typeRencontreTextView;
    private EditText descriptionEditText;
    private TextView validerTextView;
    
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;
    /**
     * Runs the delayed auto-close of the error banner; showErrorView clears its pending callbacks
     * before posting a new one.
     */
    private Handler closeErrorHandler = new Handler();
    
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (SFMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_evenement, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists by now, so every getView().findViewById call in initViews finds the
        // inflated layout.
        this.initViews();
    }
    
    /**
     * Looks up each view, sets fonts and click listeners, and routes each tap to its action
     * method. It resets only the two choice indices to -1; date, timeEvent and location keep
     * whatever values they had.
     */
    public void initViews(){
    	
    	typeEvent = -1;
    	typeRencontre = -1;
    	
    	ImageView backImageView = (ImageView) this.getView().findViewById(R.id.backImageView);
    	backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	activity.back(true);
            }
        });
    	
    	
    	TextView titreTextView = (TextView) this.getView().findViewById(R.id.titreTextView);
    	titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));
    	
    	ImageView btnNotifImageView = (ImageView) this.getView().findViewById(R.id.btnNotifImageView);
    	btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	SFMurNotifsFragment murNotifsFragment = new SFMurNotifsFragment();
    			activity.pushFragment(murNotifsFragment, true);
            }
        });
    	
    	//Logo notifs
    	if(this.activity.showNotif){
    		// When the activity flags pending notifications, the icon changes and gets new layout
    		// params: 30 by 50 through getValueInDP, aligned right, centred vertically, with a 20
    		// right margin.
    		btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(this.activity, 30), SFUtils.getValueInDP(activity, 50));
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.setMargins(0,0, SFUtils.getValueInDP(this.activity, 20), 0);
    		btnNotifImageView.setLayoutParams(params);
    	}
    	
    	
    	ImageView loupeImageView = (ImageView) this.getView().findViewById(R.id.loupeImageView);
    	loupeImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	activity.rechercheJoueurAction();
            }
        });
    	
    	
    	TextView nouvelEvenementTextView = (TextView) this.getView().findViewById(R.id.nouvelEvenementTextView);
    	nouvelEvenementTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));
    	

    	this.typeEvenementTextView = (TextView) this.getView().findViewById(R.id.typeEvenementTextView);
    	this.typeEvenementTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	// Tapping the label opens the type dialog; for users who are not captains this listener is
    	// replaced further down.
    	this.typeEvenementTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	typeEventAction();
            }
        });
    	
    	
    	this.dateTextView = (TextView) this.getView().findViewById(R.id.dateTextView);
    	this.dateTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	this.dateTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dateAction();
            }
        });
    	
    	
    	this.heureTextView = (TextView) this.getView().findViewById(R.id.heureTextView);
    	this.heureTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	this.heureTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	heureAction();
            }
        });
    	
    	
    	// The city is free text, and validerAction only checks that it is not empty.
    	this.cityEditText = (EditText) this.getView().findViewById(R.id.cityEditText);
    	this.cityEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	
    	
    	this.lieuTextView = (TextView) this.getView().findViewById(R.id.lieuTextView);
    	this.lieuTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	this.lieuTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	lieuAction();
            }
        });
    	
    	
    	// Match only: it is shown when typeEvent is 0 and parsed as an int on submit.
    	this.nbParticpantsEditText = (EditText) this.getView().findViewById(R.id.nbParticpantsEditText);
    	this.nbParticpantsEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	
    	
    	// Tournament only, along with the next field; both are shown when typeEvent is 1 and each
    	// is parsed as an int on submit.
    	this.nbEquipesMaxEditText = (EditText) this.getView().findViewById(R.id.nbEquipesMaxEditText);
    	this.nbEquipesMaxEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	
    	
    	this.nbJoueursEquipeMinEditText = (EditText) this.getView().findViewById(R.id.nbJoueursEquipeMinEditText);
    	this.nbJoueursEquipeMinEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	
    	
    	this.typeRencontreTextView = (TextView) this.getView().findViewById(R.id.typeRencontreTextView);
    	this.typeRencontreTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	this.typeRencontreTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	typeRencontreAction();
            }
        });
    	
    	
    	this.descriptionEditText = (EditText) this.getView().findViewById(R.id.descriptionEditText);
    	this.descriptionEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.activity));
    	
    	
    	this.validerTextView = (TextView) this.getView().findViewById(R.id.validerTextView);
    	this.validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(this.activity));
    	this.validerTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	validerAction();
            }
        });
    	
    	
    	this.errorTextView = (TextView) this.getView().findViewById(R.id.errorTextView);
    	this.errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(this.activity));
    	
    	this.errorLinearLayout = (LinearLayout) this.getView().findViewById(R.id.errorLinearLayout);
    	
    	ImageView closeErrorImageView = (ImageView) this.getView().findViewById(R.id.closeErrorImageView);
    	closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	closeErrorView();
            }
        });
    	
    	// Users who are not captains cannot change the type: the label turns grey, the listener is
    	// replaced with one that does nothing, and typeEvent is fixed at 0. The visibility
    	// settings below copy the Match branch in typeEventAction, so a change to one must be made
    	// in the other as well.
    	if (!SFMyUser.getUser(this.activity).isCaptain())
    	{
    		typeEvenementTextView.setTextColor(Color.rgb(102,102,102));
    		typeEvenementTextView.setText(this.getString(R.string.Match));
    		typeEvenementTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
                }
            });
    		
    		// Setting 0 here lets validerAction pass its type check and parse the participant
    		// count rather than the team fields.
    		typeEvent = 0;
    		dateTextView.setVisibility(View.VISIBLE);
    		validerTextView.setVisibility(View.VISIBLE);
    		heureTextView.setVisibility(View.VISIBLE);
    		cityEditText.setVisibility(View.VISIBLE);
    		lieuTextView.setVisibility(View.VISIBLE);
    		nbEquipesMaxEditText.setVisibility(View.GONE);
    		nbJoueursEquipeMinEditText.setVisibility(View.GONE);
    		typeRencontreTextView.setVisibility(View.VISIBLE);
    		nbParticpantsEditText.setVisibility(View.VISIBLE);
    		descriptionEditText.setVisibility(View.VISIBLE);
    	}
    }
    
    
    public void showErrorView()
    {
    	// This guard stops a second 4-second timer from starting while the banner is already
    	// showing. A timer left over from an earlier display is dropped below, so it cannot close
    	// a banner that was shown again later.
    	if(this.errorLinearLayout.getVisibility() == View.VISIBLE)
    	{
    		return;
    	}
    	this.errorLinearLayout.setVisibility(View.VISIBLE);
    	
    	this.closeErrorHandler.removeCallbacksAndMessages(null);
    	// The delay of 4000 is in milliseconds; if the banner was already closed by hand,
    	// closeErrorView just returns.
    	this.closeErrorHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				closeErrorView();
			}
		}, 4000L);
    	
    }
    
    /**
     * Called from the close icon and from the timer. The GONE check makes a second call harmless,
     * and any pending timer is left for the next showErrorView to clear.
     */
    public void closeErrorView()
    {
    	if(this.errorLinearLayout.getVisibility() == View.GONE)
    	{
    		return;
    	}
    	
    	this.errorLinearLayout.setVisibility(View.GONE);
    }
    
    
    /**
     * Being static, it holds no hidden reference to the outer fragment; all reads and writes of
     * the form go through currentFragment.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    	public SFAddEvenementFragment currentFragment;
    	/**
    	 * Assigned only in onCreateDialog, so setMinimumDate and setMaximumDate can be called only
    	 * after the dialog has been created.
    	 */
    	private DatePickerDialog datepic;
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	
        	final Calendar c = Calendar.getInstance();
    		// The picker opens on the date chosen before if there is one, and on today otherwise.
    		// currentFragment is set before show(); a dialog recreated by the system finds it
    		// again as its parent.
    		if(currentFragment == null)
    		{
    			currentFragment = (SFAddEvenementFragment)getParentFragment();
    		}
    		if(currentFragment.date != null)
    		{
    			c.setTime(currentFragment.date);
    		}
    		
    		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
    		// without shifting; March gives 2.
    		int year = c.get(Calendar.YEAR);
    		int month = c.get(Calendar.MONTH);
    		int day = c.get(Calendar.DAY_OF_MONTH);
    		
    		// The dialog uses the Holo Light dialog theme without an action bar, whatever theme
    		// the activity has.
    		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

    		this.datepic = new DatePickerDialog(contextThemeWrapper, this, year, month, day);
    		
    		
    		return this.datepic;
    	}
    	
    	/**
    	 * month arrives zero-based and goes to SFUtils.getDate unchanged. The label uses
    	 * dd/MM/yyyy, so a single-digit day or month gets a leading zero.
    	 */
    	public void onDateSet(DatePicker view, int year, int month, int day) {
    		Date date = SFUtils.getDate(year, month, day);
    		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");    
    		
    		currentFragment.date = date;
    		currentFragment.dateTextView.setText(sdf.format(date));
    		// This grey is used across the form to mark a label that now holds a chosen value
    		// instead of a placeholder.
    		currentFragment.dateTextView.setTextColor(Color.rgb(102,102,102));
    	}
    	
    	public void setMinimumDate(Calendar c)
    	{		
    		// Converts the Calendar to epoch milliseconds, which is the unit DatePicker.setMinDate
    		// takes.
    		this.datepic.getDatePicker().setMinDate(c.getTimeInMillis());
    	}
    	
    	public void setMaximumDate(Calendar c)
    	{		
    		this.datepic.getDatePicker().setMaxDate(c.getTimeInMillis());
    	}

    }
    

    /**
     * Works like DatePickerFragment, but for the hour and minute stored in timeEvent.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    	public SFAddEvenementFragment currentFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

    		final Calendar c = Calendar.getInstance();
    		if(currentFragment == null)
    		{
    			currentFragment = (SFAddEvenementFragment)getParentFragment();
    		}
    		// The picker starts on the time chosen before, or on the current time if none has been
    		// picked.
    		if(currentFragment.timeEvent != null)
    		{
    			c.setTime(currentFragment.timeEvent);
    		}
    		int hour = c.get(Calendar.HOUR_OF_DAY);
    		int minute = c.get(Calendar.MINUTE);
    		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    		
    		// Whether the picker shows 24 hours follows the device setting read through the host
    		// activity.
    		return new TimePickerDialog(contextThemeWrapper, this, hour, minute, DateFormat.is24HourFormat(currentFragment.activity));
        }
        
      

        /**
         * hourOfDay is always 0 to 23 whatever the display mode, and the label always uses HH:mm,
         * so 2:05 PM on a 12-hour picker shows as 14:05.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        	Date time = SFUtils.getDate(hourOfDay, minute);
        	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");  
        	currentFragment.timeEvent = time;
        	currentFragment.heureTextView.setText(sdf.format(time));
        	currentFragment.heureTextView.setTextColor(Color.rgb(102,102,102));
        }
    }
    
    
    private void dateAction() 
    {
    	
        SFAddEvenementFragment.DatePickerFragment datePickerFragment = new SFAddEvenementFragment.DatePickerFragment();
        // currentFragment is set before show. Showing through the child fragment manager also
        // makes this fragment the parent, which onCreateDialog falls back to when currentFragment
        // is null.
        datePickerFragment.currentFragment = this;
        datePickerFragment.show(getChildFragmentManager(), "datePickerEvenement");
    }

    private void heureAction() 
    {
        SFAddEvenementFragment.TimePickerFragment timePickerFragment = new SFAddEvenementFragment.TimePickerFragment();
        // The same pattern as dateAction: a direct reference first, with the child fragment
        // manager providing the parent as a fallback.
        timePickerFragment.currentFragment = this;
        timePickerFragment.show(getChildFragmentManager(), "timePickerEvenement");
    }
    
    private void lieuAction()
    {
    	// The keyboard is hidden before another fragment is pushed over this one.
    	this.closeKeyboardAction();
    	
        SFChoixLieuFragment choixLieuFragment = new SFChoixLieuFragment();
        // The place screen receives the current coordinates, possibly null, and a reference back
        // to this fragment.
        choixLieuFragment.location = this.location;
        choixLieuFragment.addEvenementFragment = this;
        activity.pushFragment(choixLieuFragment, true);
    }
    
    public void refreshLocation()
    {
    	this.lieuTextView.setTextColor(Color.rgb(102,102,102));
    	// location must be non-null. The label is the resource text followed by latitude and
    	// longitude, separated by spaces in Java's default double format, so 48.85 and 2.35 give
    	// "… 48.85 2.35".
    	this.lieuTextView.setText(this.getString(R.string.Coordonnees_du_terrain_) + " " + this.location.latitude + " " + this.location.longitude);
    }
    
    
    private void typeRencontreAction()
    {
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    	builder.setTitle(this.getString(R.string.Type_de_rencontre));
    	String[] listString = new String[2];
    	listString[0] = this.getString(R.string.Plaisir);
    	listString[1] = this.getString(R.string.Competition);
    	// The checked index is written into the field right away, and cancelling the dialog puts
    	// the earlier choice back, as the label still shows it. The index matches listString: 0
    	// is Plaisir and 1 is Competition.
    	builder.setSingleChoiceItems(listString, this.typeRencontre, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	typeRencontre = which;
            }
        });
    	// Copied before the dialog opens, because the item listener has already changed the field
    	// by the time a cancel arrives.
    	final int typeRencontreAvant = this.typeRencontre;
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	typeRencontre = typeRencontreAvant;
            }
        });
    	
    	 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
            	// OK only refreshes the label; if nothing was checked, typeRencontre stays -1 and
            	// validerAction reports it.
            	if(typeRencontre != -1)
         		{
         			if(typeRencontre == 0)
         			{
         				typeRencontreTextView.setTextColor(Color.rgb(102,102,102));
         				typeRencontreTextView.setText(getString(R.string.Plaisir));
         			}
         			else if(typeRencontre == 1)
         			{
         				typeRencontreTextView.setTextColor(Color.rgb(102,102,102));
         				typeRencontreTextView.setText(getString(R.string.Competition));
         			}
         		}
             }
         });
        
    	 Dialog dialog = builder.create();
    	 
    	 dialog.show();

    }
    
    private void typeEventAction()
    {
    	android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    	builder.setTitle(this.getString(R.string.Type_d_evenement));
    	String[] listString = new String[2];
    	listString[0] = this.getString(R.string.Match);
    	listString[1] = this.getString(R.string.Tournoi);
    	// The index works the same way as in typeRencontreAction: 0 is Match and 1 is Tournoi.
    	// Choosing an item updates typeEvent at once, but the label and the visible fields only
    	// change on OK, so cancelling puts the earlier type back.
    	builder.setSingleChoiceItems(listString, this.typeEvent, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	typeEvent = which;
            }
        });
    	final int typeEventAvant = this.typeEvent;
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            	typeEvent = typeEventAvant;
            }
        });
    	
    	 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
             // Only OK changes the layout. Match shows the participant count and hides both team
             // fields, and Tournoi does the reverse. Hidden fields keep their text, but
             // validerAction reads only the fields that belong to the current type.
             public void onClick(DialogInterface dialog, int which) {
            	if(typeEvent != -1)
         		{
         			if(typeEvent == 0)
         			{
         				typeEvenementTextView.setTextColor(Color.rgb(102,102,102));
         				typeEvenementTextView.setText(getString(R.string.Match));
         				
         				dateTextView.setVisibility(View.VISIBLE);
         	    		validerTextView.setVisibility(View.VISIBLE);
         	    		heureTextView.setVisibility(View.VISIBLE);
         	    		cityEditText.setVisibility(View.VISIBLE);
         	    		lieuTextView.setVisibility(View.VISIBLE);
         	    		nbEquipesMaxEditText.setVisibility(View.GONE);
         	    		nbJoueursEquipeMinEditText.setVisibility(View.GONE);
         	    		typeRencontreTextView.setVisibility(View.VISIBLE);
         	    		nbParticpantsEditText.setVisibility(View.VISIBLE);
         	    		descriptionEditText.setVisibility(View.VISIBLE);
         			}
         			else if(typeEvent == 1)
         			{
         				typeEvenementTextView.setTextColor(Color.rgb(102,102,102));
         				typeEvenementTextView.setText(getString(R.string.Tournoi));
         				
         				dateTextView.setVisibility(View.VISIBLE);
         	    		validerTextView.setVisibility(View.VISIBLE);
         	    		heureTextView.setVisibility(View.VISIBLE);
         	    		cityEditText.setVisibility(View.VISIBLE);
         	    		lieuTextView.setVisibility(View.VISIBLE);
         	    		nbEquipesMaxEditText.setVisibility(View.VISIBLE);
         	    		nbJoueursEquipeMinEditText.setVisibility(View.VISIBLE);
         	    		typeRencontreTextView.setVisibility(View.VISIBLE);
         	    		nbParticpantsEditText.setVisibility(View.GONE);
         	    		descriptionEditText.setVisibility(View.VISIBLE);
         			}
         		}
             }
         });
        
    	 Dialog dialog = builder.create();
    	 
    	 dialog.show();

    }
    
    
    private void closeKeyboardAction()
    {
    	// Asks the input method manager to hide the soft keyboard for the window of each of the
    	// five text inputs; flag 0 adds no conditions.
    	InputMethodManager imm = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(this.cityEditText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(this.nbParticpantsEditText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(this.nbEquipesMaxEditText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(this.nbJoueursEquipeMinEditText.getWindowToken(), 0);
    	imm.hideSoftInputFromWindow(this.descriptionEditText.getWindowToken(), 0);
    }

    
    
    /**
     * An inner class, so it reaches the fragment's views and activity directly. validerAction
     * fills its public fields and then starts it, and resultFlux carries the service result from
     * doInBackground to onPostExecute.
     */
    public class CreateEvenement extends SFAsyncTask 
    {
    	
    	public int typeEvenement;
    	public String dateEvenement; // yyyy-MM-dd HH:mm:ss
    	public String ville;
    	public double latitude;
    	public double longitude;
    	public int nbParticipants;
    	public int nbEquipes;
    	public int nbParticipantsParEquipes;
    	public int typeRencontre;
    	public String description;
    	
    	
    	public SFResultFlux resultFlux;
    	
        protected Void doInBackground(Void... args) {
        	
        	// 0 calls the match service with nbParticipants; any other value calls the tournament
        	// service with the two team counts, so the counts for the other type are ignored.
        	if(this.typeEvenement == 0)
        	{
        		this.resultFlux = SFWebServices.addEventMatchDate(activity, this.dateEvenement, this.ville, this.latitude, this.longitude, this.nbParticipants, this.typeRencontre, this.description);
        	}
        	else
        	{
        		this.resultFlux = SFWebServices.addEventTournoiDate(activity, this.dateEvenement, this.ville, this.latitude, this.longitude, this.nbEquipes, this.nbParticipantsParEquipes, this.typeRencontre, this.description);
        	}
        	
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            
            // The overlay belongs to the activity, so it is hidden before the isAdded check;
            // otherwise it would stay up after this fragment is removed.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // If the fragment is no longer attached, it stops before any getString call or view
            // update.
            if(!isAdded())
            {
            	return;
            }
            
            // Any missing result or any status other than 200 counts as a failure. For example,
            // status 400 with a body whose "errors" array holds a resource name shows that
            // resource's text.
            if(this.resultFlux == null || this.resultFlux.getStatus() != HttpURLConnection.HTTP_OK)
            {
            	if(this.resultFlux != null && this.resultFlux.getResultDict() != null)
            	{
            		JSONArray errors = null;
                	try
                	{
                		errors = this.resultFlux.getResultDict().getJSONArray("errors");
                	}
        	        catch (JSONException e1) {
        			}
        	        
        	        
        	        if(errors != null)
    	            {
    	                String codeError = null;
    	                try
    	                {
    	                    // Only the first entry of "errors" is shown. It is treated as the name
    	                    // of a string resource and resolved through
    	                    // SFUtils.getStringResourceByName. If that entry is missing, codeError
    	                    // stays null and the generic message is shown.
    	                    codeError = errors.getString(0);
    	                }
    	                catch (JSONException e1) {
    	                }
    	                if(codeError != null)
    	                {
    	                	errorTextView.setText(SFUtils.getStringResourceByName(codeError, activity));
    	                	showErrorView();
        	            }
    	                else
    	                {
    	                	errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
    	                	showErrorView();
    	                }
    	                
    	            }
    	            else
    	            {
    	            	// This generic message is used when the body has no "errors" array. A
    	            	// JSONException on the lookup leaves errors null, so it also lands here.
    	            	errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
    	            	showErrorView();
    	            }
            	}
            	else
            	{
            		// A failed request with no result or no parsed body gets the generic message.
            		errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            	}
            	
                
            }
            else if(this.resultFlux != null && this.resultFlux.getStatus() == HttpURLConnection.HTTP_OK)
            {

               	// On success the form stays as it is, and pressing OK calls
               	// activity.evenementsAction.
               	AlertDialog alerterDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            	    public void onClick(DialogInterface dialog, int which) { 
            	    	activity.evenementsAction();
            	    }
    
            	})
            	.setMessage(getString(R.string.Votre_evenement_a_ete_cree_avec_succes))
            	.create();
                alerterDialog.show();
            }
            else
            {
            	errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            }
            
    	 }
    }
    
    
    /**
     * Checks are made in this order: type, date, time, city, place, the counts for the chosen
     * type, meeting type and description. The first failure sets its message, shows the banner and
     * returns, so only one problem is reported per tap.
     */
    private void validerAction()
    {
    	this.closeKeyboardAction();
    	if(this.typeEvent == -1)
    	{
    		this.errorTextView.setText(this.getString(R.string.Merci_de_selectionner_le_type_d_evenement));
    		showErrorView();
    		return;
    	}
    	
    	if(this.date == null)
    	{
    		this.errorTextView.setText(this.getString(R.string.Merci_de_renseigner_la_date_de_l_evenement));
    		showErrorView();
    		return;
    	}
    	
    	if(this.timeEvent == null)
    	{
    		this.errorTextView.setText(this.getString(R.string.Merci_de_renseigner_lheure_de_l_evenement));
    		showErrorView();
    		return;
    	}
    	
    	// Only the length is tested, so a city made only of spaces passes.
    	if(this.cityEditText.getText().toString().length() == 0)
    	{
    		this.errorTextView.setText(this.getString(R.string.Merci_de_renseigner_la_ville_de_l_evenement));
    		showErrorView();
    		return;
    	}
    	
    	if(this.location == null)
    	{
    		this.errorTextView.setText(this.getString(R.string.Merci_de_renseigner_le_lieu_du_terrain));
    		showErrorView();
    		return;
    	}
    	
    	// Only the counts that belong to the chosen type are required; hidden fields are not
    	// checked.
    	if(this.typeEvent == 0)
    	{
    		if(this.nbParticpantsEditText.getText().toString().length() == 0)
        	{
        		this.errorTextView.setText(this.getString(R.string.Merci_de_renseigner_le_nombre_de_participants));
        		showErrorView();
        		return;
        	}
    	}
    	else if(this.typeEvent == 1)
    	{
    	    if(this.nbEquipesMaxEditText.getText().toString().length() == 0)
        	{
        		this.errorTextView.setText(this.getString(R.string.Merci_de_renseigner_le_nombre_d_equipes_max));
        		showErrorView();
        		return;
        	}
    	    
    	    if(this.nbJoueursEquipeMinEditText.getText().toString().length() == 0)
        	{
        		this.errorTextView.setText(this.getString(R.string.Merci_de_renseigner_le_nombre_de_joueurs_minimum_par_equipes));
        		showErrorView();
        		return;
        	}
    	}
    	
    	
    	if(this.typeRencontre == -1)
    	{
    		this.errorTextView.setText(this.getString(R.string.Merci_de_renseigner_le_type_de_rencontre));
    		showErrorView();
    		return;
    	}
    	
    	if(this.descriptionEditText.getText().toString().length() == 0)
    	{
    		this.errorTextView.setText(this.getString(R.string.Merci_de_renseigner_la_description_de_l_evenement));
    		showErrorView();
    		return;
    	}
    	
    	
    	// The loading overlay is hidden again in CreateEvenement.onPostExecute, or below when a
    	// count cannot be read. Every other early return must happen before this line, or the
    	// overlay will stay on screen.
    	this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
    	
    	CreateEvenement createEvenement = new CreateEvenement();
    	createEvenement.typeEvenement = this.typeEvent;
    	// This builds the yyyy-MM-dd HH:mm:ss string from two sources: the day part from date and
    	// the time part from timeEvent. A time of 18:30 ends the string with "18:30:00", and the
    	// seconds are whatever timeEvent holds.
    	String dateEvenement = "";
    	// SimpleDateFormat without arguments uses the default locale and time zone, for both the
    	// date and the time.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	dateEvenement += sdf.format(this.date) + " ";  
    	SimpleDateFormat heureFormat = new SimpleDateFormat("HH:mm:ss");
    	dateEvenement += heureFormat.format(this.timeEvent);
    	
    	createEvenement.dateEvenement = dateEvenement;
    	createEvenement.ville = this.cityEditText.getText().toString();
    	createEvenement.latitude = this.location.latitude;
    	createEvenement.longitude = this.location.longitude;
    	
    	// The fields are only checked for being non-empty, so Integer.parseInt throws on text
    	// that is not a number or too large for an int; erreur names the field being read.
    	int erreur = R.string.Merci_de_renseigner_le_nombre_de_participants;
    	try
    	{
    		if(this.typeEvent == 0)
    		{
    			// Text "12" gives 12, while text "abc" throws, and erreur still holds the
    			// participant message.
    			createEvenement.nbParticipants = Integer.parseInt(this.nbParticpantsEditText.getText().toString());
    		}
    		else
    		{
    			// erreur is reassigned before each parse. With teams "8" and players "x", the
    			// first parse succeeds and the message shown is the minimum players per team one.
    			erreur = R.string.Merci_de_renseigner_le_nombre_d_equipes_max;
    			createEvenement.nbEquipes = Integer.parseInt(this.nbEquipesMaxEditText.getText().toString());
    			erreur = R.string.Merci_de_renseigner_le_nombre_de_joueurs_minimum_par_equipes;
    			createEvenement.nbParticipantsParEquipes = Integer.parseInt(this.nbJoueursEquipeMinEditText.getText().toString());
    		}
    	}
    	catch (NumberFormatException e)
    	{
    		// The overlay was already shown above, so it must be hidden here before returning.
    		this.activity.mainLoadingLayout.setVisibility(View.GONE);
    		this.errorTextView.setText(this.getString(erreur));
    		showErrorView();
    		return;
    	}
    	
    	createEvenement.typeRencontre = this.typeRencontre;
    	createEvenement.description = this.descriptionEditText.getText().toString();
    	
    	
    	
    	// The filled task is started here, and its outcome is handled in
    	// CreateEvenement.onPostExecute.
    	createEvenement.startTask();
    	
    }
    
    
	 @Override
	 public void onResume() {
		 super.onResume();
		 this.activity.tabbarLayout.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.activity.tabbarLayout.setVisibility(View.VISIBLE);
		
	}
    

}

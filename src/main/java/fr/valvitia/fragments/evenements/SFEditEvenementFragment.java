/*
 * Lets the user edit an existing event. initViews fills the form from the evenement field, so that
 * field must be set before the fragment reaches onActivityCreated. Date, time, place and meeting
 * type are changed through two nested picker dialogs, a pushed place-choice fragment and an alert
 * dialog. Each of these writes back into this fragment's date, timeEvent, location and
 * typeRencontre fields. validerAction checks the form, copies the values into a CreateEvenement
 * task that sends the edit to the web service in the background, and then reports success or an
 * error in a banner that closes itself.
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
import fr.valvitia.models.SFEvenement;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class SFEditEvenementFragment extends Fragment {
    private SFMainActivity activity;

    /**
     * Event being edited. It is read without a null check at the top of initViews, so the caller
     * must assign it before pushing the fragment.
     */
    public SFEvenement evenement;

    private TextView typeEvenementTextView;

    private TextView dateTextView;
    private TextView heureTextView;
    private EditText cityEditText;
    private TextView lieuTextView;
    private TextView typeRencontreTextView;
    private EditText descriptionEditText;

    private int typeEvent;
    /**
     * Zero-based index into the two-item Plaisir/Competition list, and also the value sent on
     * submit; -1 means no choice and blocks validation.
     */
    private int typeRencontre;
    /**
     * Only the calendar-day part is used on submit; the clock part always comes from timeEvent.
     */
    private Date date;
    /**
     * Public because the time picker dialog writes it; only its hours, minutes and seconds are
     * sent.
     */
    public Date timeEvent;
    /**
     * Pitch coordinates. They are public so the place-choice fragment, which holds a
     * back-reference, can replace them before refreshLocation redraws the label.
     */
    public LatLng location;

    private TextView validerTextView;

    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to SFMainActivity; any other host throws ClassCastException
        // here.
        this.activity = (SFMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_edit_evenement, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews calls getView(), which is available by now because onCreateView has already
        // returned the inflated layout.
        initViews();
    }

    public void initViews() {
        this.typeEvent = this.evenement.getTypeEvent();
        // Converts the stored one-based meeting type to the dialog's zero-based index, so a stored
        // type of 1 becomes index 0 (Plaisir) and 2 becomes 1 (Competition).
        this.typeRencontre = this.evenement.getType() - 1;

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        final ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFMurNotifsFragment murNotifsFragment = new SFMurNotifsFragment();
                activity.pushFragment(murNotifsFragment, true);
            }
        });
        // When the activity flags pending notifications, switches to the "on" icon and re-lays the
        // button out at 30 by 50 dp, right-aligned and vertically centred, with a 20 dp right
        // margin.
        if(activity.showNotif) {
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

        TextView nouvelEvenementTextView = (TextView) getView().findViewById(R.id.nouvelEvenementTextView);
        nouvelEvenementTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        this.typeEvenementTextView = (TextView) getView().findViewById(R.id.typeEvenementTextView);
        this.typeEvenementTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        // Event type codes 1, 2 and 3 map to the Match, Tournoi and Defi labels; any other code
        // leaves the label as laid out.
        if(this.evenement.getTypeEvent() == 1) {
            this.typeEvenementTextView.setTextColor(Color.rgb(102,102,102));
            this.typeEvenementTextView.setText(getString(R.string.Match));
        } else if(this.evenement.getTypeEvent() == 2) {
            this.typeEvenementTextView.setTextColor(Color.rgb(102,102,102));
            this.typeEvenementTextView.setText(getString(R.string.Tournoi));
        } else if(this.evenement.getTypeEvent() == 3) {
            this.typeEvenementTextView.setTextColor(Color.rgb(102,102,102));
            this.typeEvenementTextView.setText(getString(R.string.Defi));
        }

        this.dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
        this.dateTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        this.dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateAction();
            }
        });

        // The stored date string is parsed as yyyy-MM-dd HH:mm:ss. The resulting single Date feeds
        // both the day label here and the hour label below.
        SimpleDateFormat parseFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            this.date = parseFormatter.parse(this.evenement.getDateEvenement());
        }
        catch(ParseException e) {}
        SimpleDateFormat formatter = new SimpleDateFormat("dd / MM / yyyy");
        this.dateTextView.setText(formatter.format(this.date));
        this.dateTextView.setTextColor(Color.rgb(102,102,102));

        this.heureTextView = (TextView) getView().findViewById(R.id.heureTextView);
        this.heureTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        this.heureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heureAction();
            }
        });

        // The quoted 'h' is a literal, so 18:05 is shown as "18h05".
        SimpleDateFormat heureFormatter = new SimpleDateFormat("HH'h'mm");
        this.heureTextView.setText(heureFormatter.format(this.date));
        this.heureTextView.setTextColor(Color.rgb(102,102,102));
        // timeEvent starts out as the same Date as date, so saving without opening the time picker
        // keeps the original hour.
        this.timeEvent = this.date;

        this.cityEditText = (EditText) getView().findViewById(R.id.cityEditText);
        this.cityEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        this.cityEditText.setText(this.evenement.getVille());

        this.lieuTextView = (TextView) getView().findViewById(R.id.lieuTextView);
        this.lieuTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        this.lieuTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lieuAction();
            }
        });

        // Rebuilt from the stored latitude and longitude, so location is non-null after initViews.
        this.location = new LatLng(this.evenement.getLatitude(), this.evenement.getLongitude());
        this.lieuTextView.setTextColor(Color.rgb(102, 102, 102));
        // Label text is the coordinates prefix followed by raw latitude and longitude separated by
        // spaces; refreshLocation repeats this exact format.
        this.lieuTextView.setText(getString(R.string.Coordonnees_du_terrain_) + " " + this.location.latitude + " " + this.location.longitude);

        this.typeRencontreTextView = (TextView) getView().findViewById(R.id.typeRencontreTextView);
        this.typeRencontreTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        this.typeRencontreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeRencontreAction();
            }
        });

        // Labels the meeting type by comparing the raw stored code with the activity's type
        // constants; a code matching neither leaves the default text.
        if(this.evenement.getType() == SFMainActivity.kTypePlaisir) {
            this.typeRencontreTextView.setTextColor(Color.rgb(102, 102, 102));
            this.typeRencontreTextView.setText(getString(R.string.Plaisir));
        } else if(this.evenement.getType() == SFMainActivity.kTypeCompetition) {
            this.typeRencontreTextView.setTextColor(Color.rgb(102, 102, 102));
            this.typeRencontreTextView.setText(getString(R.string.Competition));
        }

        this.descriptionEditText = (EditText) getView().findViewById(R.id.descriptionEditText);
        this.descriptionEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        this.descriptionEditText.setText(this.evenement.getContent());

        this.validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        this.validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        this.validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validerAction();
            }
        });

        this.errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        this.errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        ImageView closeErrorImageView = (ImageView) getView().findViewById(R.id.closeErrorImageView);
        closeErrorImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeErrorView();
            }
        });
    }

    /**
     * Shows the banner and schedules closeErrorView after 4000 ms. Because of the early return, a
     * second error while the banner is visible only changes the text and adds no new timer. The
     * banner therefore closes 4 s after it first appeared, not after the latest message.
     */
    public void showErrorView() {
        if(this.errorLinearLayout.getVisibility() == View.VISIBLE) return;
        this.errorLinearLayout.setVisibility(View.VISIBLE);
        // Handler() with no looper argument binds to the current thread's looper; here that is the
        // main thread, because this is called from click and task callbacks.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 4000);
    }

    /**
     * Returns early when the banner is already hidden, so the delayed call after a manual close
     * does nothing.
     */
    public void closeErrorView() {
        if(this.errorLinearLayout.getVisibility() == View.GONE) return;
        this.errorLinearLayout.setVisibility(View.GONE);
    }

    /**
     * The dialog reaches this fragment through currentFragment, a plain field set before show(),
     * and not through fragment arguments.
     */
    private void dateAction() {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.currentFragment = this;
        datePickerFragment.show(this.activity.getSupportFragmentManager(), "datePickerEvenement");
    }

    private  void heureAction() {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.currentFragment = this;
        timePickerFragment.show(this.activity.getSupportFragmentManager(), "timePickerEvenement");
    }

    /**
     * Hides the keyboard first, then pushes the place chooser with the current coordinates and a
     * reference back to this fragment.
     */
    private void lieuAction() {
        this.closeKeyboardAction();

        SFChoixLieuFragment choixLieuFragment = new SFChoixLieuFragment();
        choixLieuFragment.location = this.location;
        choixLieuFragment.editEvenementFragment = this;
        this.activity.pushFragment(choixLieuFragment, true);
    }

    /**
     * Redraws the place label from location in the same format initViews uses; location must be
     * non-null when this is called.
     */
    public void refreshLocation() {
        this.lieuTextView.setTextColor(Color.rgb(102, 102, 102));
        this.lieuTextView.setText(getString(R.string.Coordonnees_du_terrain_) + " " + this.location.latitude + " " + this.location.longitude);
    }

    /**
     * Single-choice dialog opened on the current index. Tapping an item writes typeRencontre at
     * once, before OK. If the dialog is dismissed without OK, the field still holds the new choice
     * while the label keeps the old text.
     */
    private void typeRencontreAction() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this.activity);
        alert.setTitle(getString(R.string.Type_de_rencontre));

        final String[] type_rencontre_values = {
                getString(R.string.Plaisir), getString(R.string.Competition)
        };

        alert.setSingleChoiceItems(type_rencontre_values, this.typeRencontre, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                typeRencontre = whichButton;
            }
        });
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK only redraws the label: index 0 shows Plaisir, 1 shows Competition, and -1
                // leaves the label unchanged.
                if(typeRencontre != -1) {
                    if(typeRencontre == 0) {
                        typeRencontreTextView.setTextColor(Color.rgb(102,102,102));
                        typeRencontreTextView.setText(getString(R.string.Plaisir));
                    } else if(typeRencontre == 1) {
                        typeRencontreTextView.setTextColor(Color.rgb(102, 102, 102));
                        typeRencontreTextView.setText(getString(R.string.Competition));
                    }
                }
            }
        });
        alert.create().show();
    }

    /**
     * Hides the keyboard for both edit fields, since either one may hold focus.
     */
    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.cityEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.descriptionEditText.getWindowToken(), 0);
    }

    /**
     * Checks the fields in a fixed order (date, time, city, location, type, description) and stops
     * at the first one missing, showing only that message. The loading overlay is shown and the
     * request started only when every check passes.
     */
    private void validerAction() {
        this.closeKeyboardAction();

        if(this.date == null) {
            this.errorTextView.setText(getString(R.string.Merci_de_renseigner_la_date_de_l_evenement));
            this.showErrorView();
            return;
        }
        if(this.timeEvent == null) {
            this.errorTextView.setText(getString(R.string.Merci_de_renseigner_lheure_de_l_evenement));
            this.showErrorView();
            return;
        }
        // An empty city or description is rejected; whitespace-only text is accepted because its
        // length is not zero.
        if(this.cityEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(getString(R.string.Merci_de_renseigner_la_ville_de_l_evenement));
            this.showErrorView();
            return;
        }
        if(this.location == null) {
            this.errorTextView.setText(getString(R.string.Merci_de_renseigner_le_lieu_du_terrain));
            this.showErrorView();
            return;
        }
        if(this.typeRencontre == -1) {
            this.errorTextView.setText(getString(R.string.Merci_de_renseigner_le_type_de_rencontre));
            this.showErrorView();
            return;
        }
        if(this.descriptionEditText.getText().toString().length() == 0) {
            this.errorTextView.setText(getString(R.string.Merci_de_renseigner_la_description_de_l_evenement));
            this.showErrorView();
            return;
        }

        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        CreateEvenement createEvenement = new CreateEvenement();
        // Joins the day from date and the clock time from timeEvent. For example, a picked time of
        // 18:30 gives the day in yyyy-MM-dd form, a space, then "18:30:00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(this.date) + " ";
        sdf = new SimpleDateFormat("HH:mm:ss");
        dateString += sdf.format(this.timeEvent);
        createEvenement.dateEvenement = dateString;
        createEvenement.ville = this.cityEditText.getText().toString();
        createEvenement.latitude = this.location.latitude;
        createEvenement.longitude = this.location.longitude;
        // Sends the zero-based index, not the stored getType() value; a stored type of 1 goes out
        // as 0.
        createEvenement.typeRencontre = this.typeRencontre;
        createEvenement.description = this.descriptionEditText.getText().toString();
        createEvenement.startTask();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tab bar stays hidden while this screen is shown. It is restored in onDestroy, not
        // onPause.
        this.activity.tabbarLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.activity.tabbarLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Date dialog that writes the picked day back into currentFragment's date and date label.
     * currentFragment must be set before show(); it is a plain field and is not saved in the
     * fragment arguments.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        public SFEditEvenementFragment currentFragment;

        private DatePickerDialog datepic;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();
            // Opens on the event's current date, or on today when date is null.
            if(currentFragment.date != null) {
                calendar.setTime(currentFragment.date);
            }
            int yy = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which matches the month parameter DatePickerDialog
            // expects.
            int mm = calendar.get(Calendar.MONTH);
            int dd = calendar.get(Calendar.DAY_OF_MONTH);

            ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            datepic = new DatePickerDialog(cw, this, yy, mm, dd);
            return datepic;
        }

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is still zero-based here and is passed unchanged to SFUtils.getDate.
            Date date = SFUtils.getDate(year, monthOfYear, dayOfMonth);

            // Writes the new date as dd/MM/yyyy, without the spaces used by the label that
            // initViews first sets.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            currentFragment.date = date;
            currentFragment.dateTextView.setText(formatter.format(date));
            currentFragment.dateTextView.setTextColor(Color.rgb(102,102,102));
        }

        /**
         * datePic is assigned only in onCreateDialog, so these two setters work only after the
         * dialog has been created.
         */
        public void setMinimumDate(Calendar c) {
            datepic.getDatePicker().setMinDate(c.getTimeInMillis());
        }

        public void setMaximumDate(Calendar c) {
            datepic.getDatePicker().setMaxDate(c.getTimeInMillis());
        }
    }

    /**
     * Time dialog that writes the picked hour and minute back into currentFragment's timeEvent and
     * hour label. It has the same currentFragment precondition as the date dialog.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        public SFEditEvenementFragment currentFragment;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();
            // Opens on the current event time, or on now when timeEvent is null.
            if(currentFragment.timeEvent != null) {
                calendar.setTime(currentFragment.timeEvent);
            }
            int hh = calendar.get(Calendar.HOUR_OF_DAY);
            int mm = calendar.get(Calendar.MINUTE);

            ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            // 12- or 24-hour mode follows the device setting, read through the host fragment's
            // activity.
            return new TimePickerDialog(cw, this, hh, mm, DateFormat.is24HourFormat(currentFragment.activity));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only hours and minutes are picked. validerAction later formats just HH:mm:ss from
            // this Date, so its day part does not affect the request.
            Date time = SFUtils.getDate(hourOfDay, minute);

            // The label is rewritten as HH:mm, replacing the "18h05" style that initViews first
            // sets.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            currentFragment.timeEvent = time;
            currentFragment.heureTextView.setText(formatter.format(time));
            currentFragment.heureTextView.setTextColor(Color.rgb(102,102,102));
        }
    }

    /**
     * Request task for the edit. validerAction copies the form values into these public fields
     * before startTask(), and doInBackground reads only these fields and the event id, not the
     * views.
     */
    public class CreateEvenement extends SFAsyncTask<Void, Void, Void> {
        public SFResultFlux resultFlux;
        public String dateEvenement;
        public String ville;
        public double latitude;
        public double longitude;
        public int typeRencontre;
        public String description;

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the edit for the current event's id. resultFlux may come back null, which
            // onPostExecute handles.
            resultFlux = SFWebServices.editEvent(SFEditEvenementFragment.this.activity, dateEvenement, ville, latitude, longitude, typeRencontre, description, evenement.getIdEvenement());
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The loading overlay is hidden first, whatever the outcome.
            SFEditEvenementFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);
            // A null result, an HTTP 200 status or a missing result dictionary all enter this
            // branch. Status 200 shows a success dialog whose OK opens the events screen; the
            // other two cases show the generic error. Only a non-200 response that has a
            // dictionary goes on to the error parsing below.
            if (resultFlux == null || resultFlux.getStatus() == HttpURLConnection.HTTP_OK || resultFlux.getResultDict() == null) {
                if (resultFlux != null && resultFlux.getStatus() == HttpURLConnection.HTTP_OK) {
                    AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(activity);
                    successDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.evenementsAction();
                        }
                    });
                    successDialogBuilder.setMessage(getString(R.string.Votre_evenement_a_ete_modifie_avec_succes));
                    AlertDialog successDialog = successDialogBuilder.create();
                    successDialog.show();
                } else {
                    errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                    showErrorView();
                }
                return;
            }

            // The first entry of the "errors" array is used as a string resource name, and its
            // localized text is shown. A missing "errors" key shows the generic message. An empty
            // array makes get(0) throw, which is caught, so no message is shown.
            JSONArray errorsArray = null;
            try {
                errorsArray = resultFlux.getResultDict().getJSONArray("errors");
            } catch (JSONException e) {}
            if(errorsArray != null) {
                String errorMsg = null;
                try {
                    errorMsg = (String) errorsArray.get(0);
                } catch (JSONException e) {}

                if(errorMsg != null) {
                    errorTextView.setText(SFUtils.getStringResourceByName(errorMsg, activity));
                    showErrorView();
                }
            } else {
                errorTextView.setText(getString(R.string.Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement));
                showErrorView();
            }
        }
    }
}

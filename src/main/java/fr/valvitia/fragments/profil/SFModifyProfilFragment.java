/*
 * Edits the signed-in user's profile. initViews pre-fills the form from SFMyUser and wires each
 * picker to a setter (setDate, setSexe, setPoste, setNiveau), and each setter stores the value in
 * a field and updates its label. validerAction checks the required fields, then starts a
 * ModifyProfil task that calls SFWebServices.editProfil on a worker thread. On HTTP 200 the task
 * copies the sent values into SFMyUser and opens the profile; otherwise it shows the error banner,
 * which hides itself after 4 seconds. The activity's tab bar is hidden in onResume and shown again
 * only in onDestroy.
 */
package fr.valvitia.fragments.profil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

/**
 * Form for the signed-in user's own details: name, birth date, sex, city, zip code, position and
 * level. The changes are sent to the server, kept in SFMyUser, and the profile is shown again.
 */
public class SFModifyProfilFragment extends Fragment {

    // ATTRIBUTS

    private static final int[] POSTES = {R.string.Poste_G, R.string.Poste_DC, R.string.Poste_DD, R.string.Poste_DG, R.string.Poste_MC,
            R.string.Poste_MDC, R.string.Poste_MOC, R.string.Poste_MD, R.string.Poste_MG, R.string.Poste_BU};

    /**
     * Set in onAttach by casting the host context, so this fragment can only be attached to an
     * SFMainActivity; any other host throws ClassCastException there.
     */
    private SFMainActivity activity;

    private EditText nomEditText;
    private EditText prenomEditText;
    private EditText villeEditText;
    private EditText zipcodeEditText;
    /**
     * These four labels are filled only through the setters below, which also switch them to the
     * grey 102,102,102 text once a value exists.
     */
    private TextView dateNaissanceTextView;
    private TextView sexeTextView;
    private TextView posteTextView;
    private TextView niveauTextView;
    /**
     * Banner text and container used by every validation and server error; showErrorView and
     * closeErrorView toggle the container.
     */
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    /**
     * Stays null until a stored birthdate parses or the user picks one; validerAction refuses to
     * send while it is null.
     */
    private Date dateNaissance;
    /**
     * -1 means not chosen. The setters only replace it with an in-range value, and validerAction
     * sends it to the server as -1 if it was never set.
     */
    private int sexe = -1;
    private int posteId = -1;
    private int niveau = -1;

    // LIFECYCLE

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SFMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_modify_profil, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews calls getView(), which returns the view only after onCreateView has inflated
        // it, so it runs here and not in onAttach.
        this.initViews();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with onDestroy rather than onPause, so the tab bar stays hidden until this
        // fragment is destroyed.
        activity.tabbarLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        activity.tabbarLayout.setVisibility(View.VISIBLE);
    }

    // INIT

    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.pushFragment(new SFMurNotifsFragment(), true);
            }
        });

        // With showNotif set, the icon switches to its "on" drawable and gets new 30x50 dp params.
        // Replacing the LayoutParams drops the rules from the layout file, so right alignment,
        // vertical centring and the 20 dp right margin are added again here.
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

        TextView modifierProfilTextView = (TextView) getView().findViewById(R.id.modifierProfilTextView);
        modifierProfilTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        // The user is read once; the values below are only the starting state, and nothing is
        // saved until the server accepts the edit.
        SFMyUser user = SFMyUser.getUser(activity);

        nomEditText = (EditText) getView().findViewById(R.id.nomEditText);
        nomEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        // text() turns a null value or the literal string "null" into an empty field, so the user
        // never sees the word null.
        nomEditText.setText(text(user.getLastname()));

        prenomEditText = (EditText) getView().findViewById(R.id.prenomEditText);
        prenomEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        prenomEditText.setText(text(user.getFirstname()));

        villeEditText = (EditText) getView().findViewById(R.id.villeEditText);
        villeEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        villeEditText.setText(text(user.getCity()));

        zipcodeEditText = (EditText) getView().findViewById(R.id.zipcodeEditText);
        zipcodeEditText.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        zipcodeEditText.setText(text(user.getZipcode()));

        dateNaissanceTextView = (TextView) getView().findViewById(R.id.dateNaissanceTextView);
        dateNaissanceTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        dateNaissanceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateAction();
            }
        });
        // Stored birthdates are yyyy-MM-dd. A null or badly formatted value throws and is ignored,
        // which leaves dateNaissance null and makes the user pick a date before validating.
        try
        {
            setDate(new SimpleDateFormat("yyyy-MM-dd").parse(user.getBirthdate()));
        } catch (Exception e)
        {
        }

        sexeTextView = (TextView) getView().findViewById(R.id.sexeTextView);
        sexeTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        // The index in this array is the stored sexe value: 0 is the first entry and 1 the second.
        final String[] sexes = {getString(R.string.Homme), getString(R.string.Femme)};
        sexeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceAction(sexes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, so it can be passed straight to setSexe as the
                        // value.
                        setSexe(which, sexes);
                    }
                });
            }
        });
        // A stored value other than 0 or 1, for example -1, is rejected by setSexe and leaves the
        // field unset.
        setSexe(user.getSexe(), sexes);

        posteTextView = (TextView) getView().findViewById(R.id.posteTextView);
        posteTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        // postes[i] is the label for posteId i + 1, following the order of POSTES.
        final String[] postes = new String[POSTES.length];
        for (int i = 0; i < POSTES.length; i++)
        {
            postes[i] = getString(POSTES[i]);
        }
        posteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceAction(postes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // posteId is 1-based: tapping the third row (which = 2) gives posteId 3,
                        // which setPoste shows as postes[2].
                        setPoste(which + 1, postes);
                    }
                });
            }
        });
        // A stored posteId of 0 or -1 is out of range, so the field stays unset.
        setPoste(user.getPosteId(), postes);

        niveauTextView = (TextView) getView().findViewById(R.id.niveauTextView);
        niveauTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(activity));
        // Levels 1 to 5. Row which maps to level which + 1 below, so the first row is level 1.
        final String[] niveaux = {"1", "2", "3", "4", "5"};
        niveauTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceAction(niveaux, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setNiveau(which + 1);
                    }
                });
            }
        });
        setNiveau(user.getNiveau());

        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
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

    /**
     * Used only for pre-filling the edit fields.
     */
    private static String text(String value)
    {
        return value == null || value.equals("null") ? "" : value;
    }

    // DISPLAY

    private void setDate(Date date)
    {
        dateNaissance = date;
        // Shown as dd/MM/yyyy, while validerAction sends the same date to the server as
        // yyyy-MM-dd.
        dateNaissanceTextView.setText(new SimpleDateFormat("dd/MM/yyyy").format(date));
        dateNaissanceTextView.setTextColor(Color.rgb(102, 102, 102));
    }

    /**
     * Values outside 0..1 are ignored, so both the field and the label keep their previous state.
     */
    private void setSexe(int value, String[] sexes)
    {
        if (value == 0 || value == 1)
        {
            sexe = value;
            sexeTextView.setText(sexes[value]);
            sexeTextView.setTextColor(Color.rgb(102, 102, 102));
        }
    }

    /**
     * Accepts 1..postes.length: with the 10 positions, 10 shows postes[9] and 11 is ignored.
     */
    private void setPoste(int value, String[] postes)
    {
        if (value >= 1 && value <= postes.length)
        {
            posteId = value;
            posteTextView.setText(postes[value - 1]);
            posteTextView.setTextColor(Color.rgb(102, 102, 102));
        }
    }

    /**
     * Same rule as setPoste for the fixed range 1..5; 0 or 6 is ignored.
     */
    private void setNiveau(int value)
    {
        if (value >= 1 && value <= 5)
        {
            niveau = value;
            niveauTextView.setText(String.valueOf(value));
            niveauTextView.setTextColor(Color.rgb(102, 102, 102));
        }
    }

    public void showErrorView() {
        // If the banner is already visible, only its text has changed; the timer started when it
        // first appeared keeps its original deadline and no second timer is added.
        if (errorLinearLayout.getVisibility() == View.VISIBLE)
        {
            return;
        }
        errorLinearLayout.setVisibility(View.VISIBLE);
        // The Handler is created on the calling main thread, so closeErrorView runs there 4000 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                closeErrorView();
            }
        }, 4000);
    }

    public void closeErrorView() {
        errorLinearLayout.setVisibility(View.GONE);
    }

    // ACTIONS

    private void choiceAction(String[] items, DialogInterface.OnClickListener listener)
    {
        // A plain list dialog that closes on any tap and passes the tapped index to listener as
        // which.
        new AlertDialog.Builder(activity).setItems(items, listener).create().show();
    }

    private void dateAction()
    {
        // Opens on today's date when no birthdate is set yet, otherwise on the current one.
        Calendar c = Calendar.getInstance();
        if (dateNaissance != null)
        {
            c.setTime(dateNaissance);
        }
        new DatePickerDialog(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker gives a 0-based month, which SFUtils.getDate expects, so no +1 or -1
                // is needed.
                setDate(SFUtils.getDate(year, month, day));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show();
    }

    private void validerAction()
    {
        // The checks run in order (last name, first name, birthdate) and stop at the first
        // failure, so only one message shows. Only an empty string fails; a single space passes.
        if (nomEditText.getText().toString().length() == 0)
        {
            errorTextView.setText(getString(R.string.Le_nom_est_obligatoire));
            showErrorView();
            return;
        }
        if (prenomEditText.getText().toString().length() == 0)
        {
            errorTextView.setText(getString(R.string.Le_prenom_est_obligatoire));
            showErrorView();
            return;
        }
        if (dateNaissance == null)
        {
            errorTextView.setText(getString(R.string.La_date_de_naissance_est_obligatoire));
            showErrorView();
            return;
        }

        // The loading overlay stays until onPostExecute, which hides it on both the success path
        // and the error path.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        // The text fields are read here on the main thread; sexe, posteId and niveau are read
        // later from the fragment's fields when doInBackground runs.
        ModifyProfil modifyProfil = new ModifyProfil();
        modifyProfil.lastname = nomEditText.getText().toString();
        modifyProfil.firstname = prenomEditText.getText().toString();
        modifyProfil.birthdate = new SimpleDateFormat("yyyy-MM-dd").format(dateNaissance);
        modifyProfil.city = villeEditText.getText().toString();
        modifyProfil.zipcode = zipcodeEditText.getText().toString();
        modifyProfil.startTask();
    }

    // ASYNC TASKS

    public class ModifyProfil extends SFAsyncTask {

        public String lastname;
        public String firstname;
        public String birthdate;
        public String city;
        public String zipcode;
        /**
         * Written on the worker thread and read in onPostExecute after SFAsyncTask posts to the
         * main thread; it is null when the server could not be reached.
         */
        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = SFWebServices.editProfil(activity, lastname, firstname, birthdate, sexe, city, zipcode, posteId, niveau);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // takes the error path below.
            if (resultFlux != null && resultFlux.getStatus() == HttpURLConnection.HTTP_OK)
            {
                // Saves the values that were sent, not the user returned by the server, and only
                // after the server has accepted them.
                SFMyUser.saveLastname(lastname, activity);
                SFMyUser.saveFirstname(firstname, activity);
                SFMyUser.saveBirthdate(birthdate, activity);
                SFMyUser.saveSexe(sexe, activity);
                SFMyUser.saveCity(city, activity);
                SFMyUser.saveZipCode(zipcode, activity);
                SFMyUser.savePosteId(posteId, activity);
                SFMyUser.saveNiveau(niveau, activity);
                // Leaves this form for the profile screen, so the method returns without touching
                // the error banner.
                activity.profilAction();
                return;
            }

            // Resource name of the generic error, kept when the answer holds no usable message.
            String error = "Une_erreur_est_survenue_Veuillez_reessayer_ulterieurement";
            try
            {
                // Takes the first entry of the server's "errors" array. A null resultFlux or
                // resultDict throws NullPointerException, and a missing or empty array throws
                // JSONException; both keep the default.
                error = (String) resultFlux.getResultDict().getJSONArray("errors").get(0);
            } catch (JSONException | NullPointerException e)
            {
            }
            // The server message is a string resource name; unknown names fall back to the generic
            // error text.
            errorTextView.setText(SFUtils.getStringResourceByName(error, activity));
            showErrorView();
        }
    }
}

/*
 * Drives the home screen: a list of events around the user's location, within a radius picked on a
 * seek bar, loaded page by page as the list is scrolled to its end. initViews wires the views,
 * then getLocation registers this fragment on the main activity and asks it for a location.
 * locationOk and locationKO clear that registration and each starts a GetEvenements load. That
 * task fetches one page in the background, then on the main thread appends its events to
 * arrayOfEvenements, which the adapter, the header count and item clicks all share. The fields
 * page, isLoadMore and getEvenements carry the paging state between the scroll listener, the seek
 * bar and the task.
 */
package fr.valvitia.fragments.accueil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.adapters.SFEvenementAdapter;
import fr.valvitia.fragments.evenements.SFFicheEvenementFragment;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFEvenement;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFAccueilFragment extends Fragment {

    /**
     * Set in onAttach; every other method relies on it being the main activity.
     */
    private SFMainActivity activity;

    private ListView accueilListView;
    private ArrayList<SFEvenement> arrayOfEvenements;
    private SFEvenementAdapter evenementAdapter;
    /**
     * True while a next-page load started by scrolling is running, so further scroll events don't
     * start another one.
     */
    private boolean isLoadMore;
    private ProgressBar waitProgressBar;
    /**
     * Inflated and added to the list once, on the first successful result; it holds the result
     * count.
     */
    private RelativeLayout header;
    /**
     * Page number sent to the web service. It is 1 for a fresh list, goes up with each scroll
     * load, and goes back down if that page gets no answer.
     */
    private int page;
    private SeekBar distanceSeekBar;
    /**
     * The latest task started, kept so a radius change can cancel it.
     */
    private GetEvenements getEvenements;

    public SFAccueilFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the fragment is attached to any other activity.
        activity = (SFMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_accueil, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because getView() is non-null only after onCreateView has returned the layout.
        initViews();
    }

    public void initViews() {
        final SFAppPreferences preferences = new SFAppPreferences(activity);
        // Rating prompt. The first run with no record stores a count of "1". The next run sees
        // "1", shows the dialog and stores notation_app, so this whole block is skipped from then
        // on.
        if (preferences.getVariable("notation_app") == null) {
            if (preferences.getVariable("notation_count") == null) {
                preferences.saveVariable("notation_count", "1");
            }
            else if (preferences.getVariable("notation_count").equals("1")) {
                AlertDialog helpAlertDialog = new AlertDialog.Builder(activity).setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=fr.valvitia")));
                            }
                        }).
                        setMessage("Vous avez aimé l'application ? Laissez-nous une note pour nous aider à faire connaître l'application.").
                        create();
                helpAlertDialog.show();
                preferences.saveVariable("notation_app","OK");
            }
        }

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        final ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFMurNotifsFragment murNotifsFragment = new SFMurNotifsFragment();
                activity.pushFragment(murNotifsFragment, true);
            }
        });
        // When the activity flags notifications, the button swaps to its active image and gets
        // fixed layout params: 30 dp by 50 dp, aligned right, centred vertically, 20 dp from the
        // right edge. refreshNotif repeats the same steps.
        if (activity.showNotif) {
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
            RelativeLayout.LayoutParams notifParams = new RelativeLayout.LayoutParams(
                    SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
            notifParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            notifParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            notifParams.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
            btnNotifImageView.setLayoutParams(notifParams);
        }

        ImageView loupeImageView = (ImageView) getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.rechercheJoueurAction();
            }
        });

        accueilListView = (ListView) getView().findViewById(R.id.accueilListView);
        waitProgressBar = (ProgressBar) getView().findViewById(R.id.waitProgressBar);

        TextView accueilTextView = (TextView) getView().findViewById(R.id.accueilTextView);
        accueilTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        final TextView distanceTextView = (TextView) getView().findViewById(R.id.distanceTextView);
        distanceTextView.setTypeface(SFFonts.getMYRIADPROBOLD(activity));
        // The radius is kept as text in preferences. The first run stores the default "100", and
        // later runs parse the saved value, which must be a whole number or parseInt throws.
        int distance = 100;
        if (preferences.getVariable("distance") == null) {
            preferences.saveVariable("distance", "100");
        }
        else {
            distance = Integer.parseInt(preferences.getVariable("distance"));
        }
        distanceTextView.setText(getString(R.string.Distance_)+" "+distance+" km");
        distanceSeekBar = (SeekBar) getView().findViewById(R.id.distanceSeekBar);

        // The layout already sets the max to 200, so a saved value above 100 is kept as it is.
        distanceSeekBar.setProgress(distance);
        distanceSeekBar.setMax(200);
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saved on every step of the drag; the label and the list change only when the
                // drag ends.
                preferences.saveVariable("distance", ""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                preferences.saveVariable("distance", ""+seekBar.getProgress());
                distanceTextView.setText(getString(R.string.Distance_)+" "+seekBar.getProgress()+" km");
                // A new radius starts the list over at page 1 with a fresh list, so the page-1
                // branch in onPostExecute builds a new adapter. A load still running for the old
                // radius is cancelled so its events don't end up in the new list.
                arrayOfEvenements = new ArrayList<SFEvenement>();
                page = 1;
                if (getEvenements != null) {
                    getEvenements.cancel();
                }
                getEvenements = new GetEvenements();
                getEvenements.startTask();

            }
        });

        TextView minDistanceTextView = (TextView) getView().findViewById(R.id.minDistanceTextView);
        minDistanceTextView.setTypeface(SFFonts.getMYRIADPROBOLD(activity));
        TextView maxDistanceTextView = (TextView) getView().findViewById(R.id.maxDistanceTextView);
        maxDistanceTextView.setTypeface(SFFonts.getMYRIADPROBOLD(activity));

        accueilListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the header row added once results arrive, so list position maps
                // to event position - 1.
                if (position >= 1) {
                    SFFicheEvenementFragment ficheEvenementFragment = new SFFicheEvenementFragment();
                    // For example, a tap on list position 3 opens the event at index 2.
                    ficheEvenementFragment.evenement = arrayOfEvenements.get(position - 1);
                    activity.pushFragment(ficheEvenementFragment, true);
                }
            }
        });

        accueilListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last adapter row is the last visible one and its bottom edge lies
                // inside the list, that is, the list is scrolled fully to its end, and no scroll
                // load is running.
                if (accueilListView.getAdapter() != null && (accueilListView
                        .getLastVisiblePosition() == accueilListView.getAdapter()
                        .getCount() - 1 && accueilListView.getChildAt(accueilListView.getChildCount() - 1)!= null && accueilListView
                        .getChildAt(
                                accueilListView.getChildCount() - 1)
                        .getBottom() <= accueilListView.getHeight()) && !isLoadMore) {
                    // It has reached the bottom of the list
                    if (arrayOfEvenements.size() > 9) {
                        // Only a list holding at least 10 events asks for more; with 9 events,
                        // page 2 is never requested. isLoadMore blocks repeat triggers until
                        // onPostExecute clears it.
                        isLoadMore = true;
                        page++;
                        getEvenements = new GetEvenements();
                        getEvenements.startTask();
                    }
                }
            }
        });

        // Starting state for the first load: an empty list and page 1, so onPostExecute builds the
        // adapter. The load itself waits for the location step.
        arrayOfEvenements = new ArrayList<SFEvenement>();
        page = 1;
        getLocation();

        // Checks the notification flag once more 2000 ms after setup. The Handler binds to the
        // looper of the thread running initViews, which is the main thread.
        final Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                refreshNotif();
            }
        };
        long delay = 2000; // in ms
        handler.postDelayed(task, delay);
    }

    public void refreshNotif() {
        // The delayed call can run after the view is gone, so it returns early when there is no
        // view.
        if (getView() == null) return;

        if (activity.showNotif) {
            final ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
            RelativeLayout.LayoutParams notifParams = new RelativeLayout.LayoutParams(
                    SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
            notifParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            notifParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            notifParams.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
            btnNotifImageView.setLayoutParams(notifParams);
        }
    }

    public void getLocation() {
        // Registers this fragment on the activity before asking for a location; locationOk and
        // locationKO clear the registration again.
        activity.accueilFragment = this;
        activity.startLocation();
    }

    public void locationOk() {
        activity.accueilFragment = null;
        getEvenements = new GetEvenements();
        getEvenements.startTask();
    }

    public void locationKO() {
        activity.accueilFragment = null;
        // Same load as locationOk. doInBackground falls back to latitude 0, longitude 0 and radius
        // 1 whenever myLocation is null.
        getEvenements = new GetEvenements();
        getEvenements.startTask();
    }

    /**
     * Runs one page request off the main thread through SFAsyncTask and applies the result in
     * onPostExecute; a new instance is made for each load.
     */
    public class GetEvenements extends SFAsyncTask {

        public SFResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Without a location the request uses 0, 0 and radius 0, raised to 1 below; the seek
            // bar is read only when a location exists.
            double latitude = 0;
            double longitude = 0;
            int distance = 0;

            if (activity.myLocation != null) {
                latitude = activity.myLocation.getLatitude();
                longitude = activity.myLocation.getLongitude();
                distance = distanceSeekBar.getProgress();
            }

            // Radius 0 is never sent: a seek bar at 0 gives 1 km.
            if (distance == 0) distance = 1;
            // page is read when the request is made, so it carries the value set by whatever
            // started this task.
            resultFlux = SFWebServices.getEventsAround(activity, page, latitude, longitude, distance);

            return null;
        }

        /**
         * Parse failures are swallowed: a missing "events" array adds nothing, and an element that
         * is not an object is skipped. With no answer at all, a page after the first is asked again
         * at the next scroll to the end.
         */
        @Override
        protected void onPostExecute(Void result) {
            // The success path needs a parsed result dictionary; the data.events array is appended
            // in order to the shared list.
            if (resultFlux != null && resultFlux.getResultDict() != null) {
                JSONArray eventsJSONArray = null;
                try {
                    eventsJSONArray = resultFlux.getResultDict().getJSONObject("data").getJSONArray("events");
                } catch (JSONException e) {
                }
                if (eventsJSONArray != null) {
                    for (int i = 0; i < eventsJSONArray.length(); i++) {
                        JSONObject eventJSONObject = null;
                        try {
                            eventJSONObject = eventsJSONArray.getJSONObject(i);
                        } catch (JSONException e) {
                        }
                        if (eventJSONObject != null) {
                            SFEvenement evenement = new SFEvenement(eventJSONObject);
                            arrayOfEvenements.add(evenement);
                        }
                    }
                }

                try {
                    resultFlux.getResultDict().getJSONObject("data").getJSONObject("pagination").getInt("total");
                } catch (JSONException e) {
                }

                // The first answer replaces the spinner with the list.
                waitProgressBar.setVisibility(View.GONE);
                accueilListView.setVisibility(View.VISIBLE);
                // Page 1 means a fresh list, from the first load or a new radius, so a new adapter
                // is set. Later pages point the existing adapter at arrayOfEvenements and ask it
                // to redraw.
                if (page == 1) {
                    evenementAdapter = new SFEvenementAdapter(activity,
                            R.layout.row_evenement, arrayOfEvenements);
                    accueilListView.setAdapter(evenementAdapter);
                } else {
                    evenementAdapter.items = arrayOfEvenements;
                    evenementAdapter.notifyDataSetChanged();
                }

                // The header is added only once; it shifts list positions by one, which the item
                // click listener accounts for.
                if (header == null) {
                    header = (RelativeLayout) activity.mInflater.inflate(
                            R.layout.header_accueil, accueilListView, false);
                    accueilListView.addHeaderView(header);
                }

                isLoadMore = false;
                TextView resultatsTextView = (TextView) header.findViewById(R.id.resultatsTextView);
                resultatsTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
                // Counts above 1 use the plural string, while 0 and 1 use the singular; for
                // example, "0 " takes the singular and "12 " the plural.
                if (arrayOfEvenements.size() > 1) {
                    resultatsTextView.setText(arrayOfEvenements.size() + " " + activity.getString(R.string.resultats_));
                }
                else {
                    resultatsTextView.setText(arrayOfEvenements.size() + " " + activity.getString(R.string.resultat_));
                }
            }
            else if (page > 1) {
                // isLoadMore is cleared so scrolling can retry. A page-1 load with no answer
                // changes nothing, so the spinner stays shown.
                page--;
                isLoadMore = false;
            }
        }
    }
}

/*
 * Shows a paged list of events under two tabs: tab 1 is filled from SFWebServices.getMyEvents and
 * tab 2 from SFWebServices.geEventsParticipate. initViews wires the header buttons, the two tab
 * layouts, the list's item clicks and a scroll listener. Each load is a GetEvenements task that
 * fetches one page in the background and, on completion, appends it to arrayOfEvenements and
 * rebinds the list. The fields onglet, page, arrayOfEvenements, isLoadMore and getEvenements are
 * shared by the click handlers, the scroll listener and the task. A tab switch resets page and the
 * list before it starts a new task.
 */
package fr.valvitia.fragments.evenements;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.adapters.SFEvenementAdapter;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFEvenement;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFEvenementsFragment extends Fragment {

    private SFMainActivity activity;
    private RelativeLayout footer;
    private ListView evenementsListView;
    private ArrayList<SFEvenement> arrayOfEvenements;
    private int onglet, page;
    private TextView emptyTextView;
    private ProgressBar waitProgressBar;
    private boolean isLoadMore;
    /**
     * The latest load; a new tab load cancels it, so its page never lands in the other tab's list.
     */
    private GetEvenements getEvenements;

    /**
     * The cast throws ClassCastException if the host is not an SFMainActivity, and every later
     * step relies on this reference.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (SFMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evenements, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

    }

    public void initViews() {
        // The fragment starts on tab 1, the tab that the jorganiseLayout click also selects, and
        // this matches the initial load at the end of the method.
        onglet = 1;

        ImageView menuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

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
        // When the activity flags a notification, the icon is swapped and resized to 30 by 50 dp,
        // pinned right and centred vertically with a 20 dp right margin.
        if (activity.showNotif == true) {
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




        TextView jorganiseTextView = (TextView) getView().findViewById(R.id.jorganiseTextView);
        jorganiseTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        TextView jeParticipeTextView = (TextView) getView().findViewById(R.id.jeParticipeTextView);
        jeParticipeTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        ImageView jorganiseImageView = (ImageView) getView().findViewById(R.id.jorganiseImageView);
        ImageView jeParticipeImageView = (ImageView) getView().findViewById(R.id.jeParticipeImageView);

        LinearLayout jeParticipeLayout = (LinearLayout) getView().findViewById(R.id.jeParticipeLayout);
        LinearLayout jorganiseLayout = (LinearLayout) getView().findViewById(R.id.jorganiseLayout);




        // Switches to tab 2 in this order: update the tab markers, hide the list, show the
        // spinner, reset paging to page 1 with a new list, cancel the running load, then start a
        // fresh one.
        jeParticipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                jorganiseImageView.setVisibility(View.INVISIBLE);
                jeParticipeImageView.setVisibility(View.VISIBLE);

                onglet = 2;
                evenementsListView.setVisibility(View.GONE);
                waitProgressBar.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
                page = 1;
                arrayOfEvenements = new ArrayList<>();
                // getEvenements is never null here because initViews starts the first load before
                // any tab can be clicked.
                getEvenements.cancel();
                getEvenements = new GetEvenements();
                getEvenements.startTask();
            }
        });


        // This mirrors the tab 2 handler for tab 1, with the same reset, cancel and restart
        // sequence.
        jorganiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                jorganiseImageView.setVisibility(View.VISIBLE);
                jeParticipeImageView.setVisibility(View.INVISIBLE);

                onglet = 1;
                evenementsListView.setVisibility(View.GONE);
                waitProgressBar.setVisibility(View.VISIBLE);
                emptyTextView.setVisibility(View.GONE);
                page = 1;
                arrayOfEvenements = new ArrayList<>();
                getEvenements.cancel();
                getEvenements = new GetEvenements();
                getEvenements.startTask();
            }
        });



        evenementsListView = (ListView) getView().findViewById(R.id.evenementsListView);

        // Spacer header at the top of the list, so list positions are shifted by one
        View view = new View(activity);
        view.setLayoutParams(new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, SFUtils.getValueInDP(activity, 10)));
        evenementsListView.addHeaderView(view);

        evenementsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Position 0 is the spacer header and has no event behind it.
                if (position < 1) {
                    return;
                }

                SFFicheEvenementFragment fragment = new SFFicheEvenementFragment();
                // position - 1 maps the row back into arrayOfEvenements, the same list the adapter
                // is built over. For example, the first event row is position 1 and reads index 0.
                fragment.evenement = arrayOfEvenements.get(position - 1);
                activity.pushFragment(fragment, true);
            }
        });


        evenementsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Load the next page once the last row is fully visible
                if (evenementsListView.getAdapter() != null && evenementsListView.getLastVisiblePosition() == evenementsListView.getAdapter().getCount() - 1 &&
                        evenementsListView.getChildAt(evenementsListView.getChildCount() - 1) != null && evenementsListView.getChildAt(evenementsListView.getChildCount() - 1).getBottom() <= evenementsListView.getHeight() && !isLoadMore) {

                    // Another page is requested only once more than 9 events are held. With 7
                    // events loaded nothing happens, while with 10 loaded page goes to 2 and a new
                    // task starts.
                    if (arrayOfEvenements.size() > 9) {
                        isLoadMore = true;
                        page++;
                        getEvenements = new GetEvenements();
                        getEvenements.startTask();
                    }

                }

            }
        });

        waitProgressBar = (ProgressBar) getView().findViewById(R.id.waitProgressBar);


        emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
        emptyTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));


        // This is the initial load of page 1 for tab 1. It also sets getEvenements, which the tab
        // handlers cancel.
        page = 1;
        arrayOfEvenements = new ArrayList<>();
        getEvenements = new GetEvenements();
        getEvenements.startTask();


    }

    /**
     * Fetches one page for the current tab into its own list, then on the main thread appends its
     * events to arrayOfEvenements and rebinds the list.
     */
    public class GetEvenements extends SFAsyncTask {

        public SFResultFlux resultFlux;
        /**
         * Parsed events go into this per-task list off the main thread, and arrayOfEvenements is
         * only touched in onPostExecute.
         */
        private ArrayList<SFEvenement> evenements = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {

            // onglet picks the endpoint, and page is read at run time, so the task uses whatever
            // tab and page were set just before startTask.
            if (onglet == 1) {

                resultFlux = SFWebServices.getMyEvents(activity, page);
            } else if (onglet == 2) {

                resultFlux = SFWebServices.geEventsParticipate(activity, page);
            }

            JSONArray jArray = null;
            // If "data" or "events" is missing, the exception is swallowed and jArray stays null.
            // The task then adds nothing, and onPostExecute shows the empty state when the list is
            // still empty.
            try {
                jArray = resultFlux.getResultDict().getJSONObject("data").getJSONArray("events");
            } catch (JSONException e) {
            }

            if (jArray != null) {

                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject jObject = null;
                    try {
                        jObject = (JSONObject) jArray.get(i);
                    } catch (JSONException e) {
                    }

                    // An entry whose read threw JSONException leaves jObject null and is skipped,
                    // so the page keeps its other events.
                    if (jObject != null) {

                        SFEvenement evenement = new SFEvenement(jObject);
                        evenements.add(evenement);
                    }
                }


            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Appending rather than replacing is what makes later pages extend the earlier ones. A
            // tab switch starts from a new list, so only that tab's pages accumulate.
            arrayOfEvenements.addAll(evenements);
            waitProgressBar.setVisibility(View.GONE);
            evenementsListView.setVisibility(View.VISIBLE);
            // Clearing the flag lets the scroll listener request the next page again.
            isLoadMore = false;

            // When no events were found, the empty message is shown and an adapter over a new
            // empty list is bound, so rows from the previous tab disappear.
            if (arrayOfEvenements.size() == 0) {


                emptyTextView.setVisibility(View.VISIBLE);
                evenementsListView.setVisibility(View.VISIBLE);

                SFEvenementAdapter evenementAdapter = new SFEvenementAdapter(activity, R.layout.row_evenement, new ArrayList<SFEvenement>());
                evenementsListView.setAdapter(evenementAdapter);

            } else {

                emptyTextView.setVisibility(View.GONE);
                evenementsListView.setVisibility(View.VISIBLE);

                // A new adapter is bound on every completion and built over the whole accumulated
                // arrayOfEvenements.
                SFEvenementAdapter evenementAdapter = new SFEvenementAdapter(activity, R.layout.row_evenement, arrayOfEvenements);
                evenementsListView.setAdapter(evenementAdapter);
            }

            // The footer is added only on the first completed load and kept across tab switches,
            // because footer is never reset.
            if (footer == null) {

                footer = (RelativeLayout) activity.mInflater.inflate(R.layout.footer_evenement, evenementsListView, false);
                evenementsListView.addFooterView(footer);


                TextView addEventTextView = (TextView) footer.findViewById(R.id.addEventTextView);
                addEventTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));

                footer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SFAddEvenementFragment fragment = new SFAddEvenementFragment();
                        activity.pushFragment(fragment, true);
                    }
                });

            }
        }

    }

}

/*
 * Searches players by text and shows them in a paged list, loading the next page when the user
 * scrolls to the end. Pressing the keyboard's search action resets the page counter and the list
 * and starts a GetJoueursSearch task, and the scroll listener starts further tasks for later
 * pages. Each task fetches its page in doInBackground and, in onPostExecute, appends its players
 * to arrayOfJoueurs, which the adapter shows and the item click reads by position. page,
 * isLoadMore, arrayOfJoueurs and task are shared between the listeners and the tasks, and a tapped
 * row opens that player in a SFUserFragment.
 */
package fr.valvitia.fragments.equipes;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.adapters.SFPlayerAdapter;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.fragments.profil.SFUserFragment;
import fr.valvitia.models.SFPlayer;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFAddPlayerFragment extends Fragment {

    /**
     * Host activity, set in onAttach; used for navigation, fonts, the keyboard service and as the
     * web service context.
     */
    private SFMainActivity activity;

    private EditText searchEditText;
    private ListView joueursListView;
    private ProgressBar waitProgressBar;

    /**
     * The list that is shown; on page 1 the adapter is built over this same list, so row positions
     * match indexes here for the item click.
     */
    private ArrayList<SFPlayer> arrayOfJoueurs;
    private SFPlayerAdapter adapter;
    /**
     * Page number sent to searchUser, starting at 1; the task reads this field when it runs, not a
     * copy made when it was started.
     */
    private int page;
    /**
     * True while a next page is loading, so scroll events during that load start no second
     * request; cleared in onPostExecute and by a new search.
     */
    private boolean isLoadMore;
    /** The search or next page last started, cancelled when a new search starts. */
    private SFAsyncTask task;

	/************************************************************************************/
    /**            					ACTIVITY FRAGMENT FUNCTIONS                      **/
    /************************************************************************************/
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a SFMainActivity.
        this.activity = (SFMainActivity) context;
    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_player, container, false);
    }
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView() is non-null inside initViews.
        initViews();
    }

    /************************************************************************************/
    /**            					METHODES                                	   	   **/
    /************************************************************************************/
    public void initViews() {
        ImageView btn_back = (ImageView) this.getView().findViewById(R.id.backImageView);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) this.getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        ImageView btnNotifImageView = (ImageView) this.getView().findViewById(R.id.btnNotifImageView) ;
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SFMurNotifsFragment murNotifsFragment = new SFMurNotifsFragment();
                activity.pushFragment(murNotifsFragment, true);
            }
        });
        if (this.activity.showNotif) {
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(this.activity, 30), SFUtils.getValueInDP(this.activity, 50));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, SFUtils.getValueInDP(this.activity, 20), 0);
            btnNotifImageView.setLayoutParams(layoutParams);
        }

        ImageView loupeImageView = (ImageView) this.getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.rechercheJoueurAction();
            }
        });

        // Until the first search there is no adapter, so the scroll listener's paging condition
        // stays false.
        this.joueursListView = (ListView) this.getView().findViewById(R.id.joueursListView);

        this.waitProgressBar = (ProgressBar) this.getView().findViewById(R.id.waitProgressBar);
        // Hidden until a search starts; onPostExecute hides it again.
        this.waitProgressBar.setVisibility(View.GONE);

        TextView searchTextView = (TextView) this.getView().findViewById(R.id.searchTextView);
        searchTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
        this.searchEditText = (EditText) this.getView().findViewById(R.id.searchEditText);
        this.searchEditText.setTypeface(SFFonts.getHEEBOREGULAR(activity));
        this.searchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action starts a request. Returning false leaves the event
                // unconsumed, so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    // A new search restarts at page 1 with a fresh list, so onPostExecute builds a
                    // new adapter instead of appending. The search or next page still running is
                    // cancelled, so its players don't reach the new list.
                    page = 1;
                    arrayOfJoueurs = new ArrayList<SFPlayer>();
                    if (task != null) {
                        task.cancel();
                    }
                    // Cleared so paging can start for the new results even if a cancelled
                    // next-page load had set it.
                    isLoadMore = false;
                    GetJoueursSearch getJoueursSearch = new GetJoueursSearch();
                    getJoueursSearch.search = searchEditText.getText().toString();
                    getJoueursSearch.startTask();
                    // Kept after startTask so a later search can cancel it.
                    task = getJoueursSearch;
                    waitProgressBar.setVisibility(View.VISIBLE);
                    // The list stays hidden while page 1 loads; onPostExecute shows it again.
                    joueursListView.setVisibility(View.GONE);
                }
                return false;
            }
        });
        this.joueursListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                SFUserFragment userFragment = new SFUserFragment();
                // position indexes arrayOfJoueurs, the same list the adapter was built over.
                userFragment.player = arrayOfJoueurs.get(position);
                activity.pushFragment(userFragment, true);
           }
        });
        this.joueursListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int scrollState) {
            }
            public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the last row is fully visible
                if((joueursListView.getAdapter()!= null) && (joueursListView.getLastVisiblePosition() == joueursListView.getAdapter().getCount() - 1) && (joueursListView.getChildAt(joueursListView.getChildCount() - 1) != null) && (joueursListView.getChildAt(joueursListView.getChildCount() - 1).getBottom() <= joueursListView.getHeight())) {
                    // Later pages are only requested once at least ten players are loaded: a first
                    // page of 7 players is taken as the whole result, while a first page of 10
                    // lets the bottom scroll ask for page 2.
                    if ((!isLoadMore) && (arrayOfJoueurs.size() > 9)) {
                        isLoadMore = true;
                        // Raised before the task starts, so doInBackground fetches the following
                        // page.
                        page++;
                        GetJoueursSearch getJoueursSearch = new GetJoueursSearch();
                        getJoueursSearch.search = searchEditText.getText().toString();
                        getJoueursSearch.startTask();
                        task = getJoueursSearch;
                    }
                }
            }
        });

        this.page = 1;
        this.arrayOfJoueurs = new ArrayList<SFPlayer>();
    }

	/************************************************************************************/
    /**            					CLASSES		        	   	   						**/
    /************************************************************************************/
    public class GetJoueursSearch extends SFAsyncTask {
        public String search;

        public SFResultFlux resultFlux;
        public ArrayList<SFPlayer> joueurs = new ArrayList<SFPlayer>();

        @Override
        protected Void doInBackground(Void... params) {
            // Uses the fragment's current page and the search text the listener copied in before
            // startTask.
            this.resultFlux = SFWebServices.searchUser(activity, this.search, page);
            if ((this.resultFlux != null) && (this.resultFlux.getResultDict() != null)) {
                JSONArray dataArray = null;
                try {
                    // A body without a "data" array leaves the task's list empty, so onPostExecute
                    // appends nothing.
                    dataArray = this.resultFlux.getResultDict().getJSONArray("data");
                } catch (JSONException exception){
                }
                if (dataArray != null) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject playerObject = null;
                        try {
                            // Entries that are not JSON objects are skipped.
                            playerObject = (JSONObject) dataArray.get(i);
                        } catch (JSONException | ClassCastException exception) {
                        }
                        if (playerObject != null) {
                            SFPlayer joueur = new SFPlayer(playerObject);
                            // Kept in the task's own list; onPostExecute adds it to the list the
                            // adapter shows, on the main thread.
                            joueurs.add(joueur);
                        }
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Every result, even an empty or failed one, shows the list, hides the spinner and
            // lets the next scroll load again.
            joueursListView.setVisibility(View.VISIBLE);
            waitProgressBar.setVisibility(View.GONE);
            isLoadMore = false;
            arrayOfJoueurs.addAll(joueurs);
            // Page 1 gets a new adapter over the fresh list; for later pages the adapter's items
            // are set to arrayOfJoueurs and it is notified, so a page 2 of 10 players grows the
            // shown list from 10 to 20 rows.
            if (page == 1) {
                adapter = new SFPlayerAdapter(activity, R.layout.row_player, arrayOfJoueurs);
                joueursListView.setAdapter(adapter);
            }
            else {
                adapter.items = arrayOfJoueurs;
                adapter.notifyDataSetChanged();
            }
            // A later page that failed is asked again on the next scroll.
            if (page > 1 && (resultFlux == null || !resultFlux.isSuccess())) {
                // For example, if page 3 fails, page goes back to 2 and the next bottom scroll
                // raises it to 3 again; a failed page 1 stays at 1 with an empty list.
                page--;
            }
        }
    }
}

/*
 * Shows a paged player search filtered by distance. initViews wires the header, a distance SeekBar
 * backed by the saved "distance" preference, a search field and the list, then starts a first
 * request. Each request is a GetJoueursSearch task. It sends the search text, the current page and
 * the SeekBar radius to SFWebServices.searchUserDistance and turns the "data" array into SFPlayer
 * objects. onPostExecute appends them to the shared arrayOfJoueurs list and either installs a new
 * adapter on page 1 or refreshes the existing one. A new search resets to page 1, and scrolling to
 * the bottom fetches the next page.
 */
package fr.valvitia.fragments.profil;

import android.content.Context;
import android.location.Location;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.adapters.SFPlayerAdapter;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFPlayer;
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

public class SFRechercheJoueursFragment extends Fragment {

	private SFMainActivity activity;

	private ListView joueursListView;
	private EditText searchEditText;
	private ProgressBar waitProgressBar;
	private SFPlayerAdapter adapter;
	/**
	 * Collects the players from page 1 up to the current page in display order. Item clicks index
	 * into it by list position.
	 */
	private ArrayList<SFPlayer> arrayOfJoueurs;
	/**
	 * 1-based page number sent with each request. A new search resets it to 1 and the scroll
	 * listener increments it.
	 */
	private int page;
	/**
	 * Set while a next-page request is running, so repeated onScroll callbacks at the bottom start
	 * only one request. onPostExecute clears it.
	 */
	private boolean isLoadMore;
	private SeekBar distanceSeekBar;
	/**
	 * Latest task started. A new search or distance change cancels it before replacing it.
	 */
	private GetJoueursSearch getJoueursSearch;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an SFMainActivity, or this cast throws ClassCastException. Later code
		// relies on its drawer, notification flag, location and pushFragment.
		activity = (SFMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_recherche_joueurs, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Called here, after the view exists, because initViews finds every widget through
		// getView().
		initViews();
	}

	// MARK: - Custom Functions

	public void initViews() {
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

		// When notifications are pending, the button shows the "on" image and is resized to 30x50
		// dp with a 20 dp right margin.
		if (activity.showNotif) {
			btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
			params.setMargins(0, 0, SFUtils.getValueInDP(activity, 20), 0);
			btnNotifImageView.setLayoutParams(params);
		}

		TextView accueilTextView = (TextView) getView().findViewById(R.id.accueilTextView);
		accueilTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

		final TextView distanceTextView = (TextView) getView().findViewById(R.id.distanceTextView);
		distanceTextView.setTypeface(SFFonts.getMYRIADPROBOLD(activity));

		final SFAppPreferences preferences = new SFAppPreferences(activity);
		// The radius in km is stored as a string preference. On first use it is seeded with "100",
		// so the label and the SeekBar both start at 100.
		int distance;
		if (preferences.getVariable("distance") == null) {
			preferences.saveVariable("distance", "100");
			distance = 100;
		} else {
			distance = Integer.parseInt(preferences.getVariable("distance"));
		}
		distanceTextView.setText(getString(R.string.Distance_) + " " + distance + " km");

		distanceSeekBar = (SeekBar) getView().findViewById(R.id.distanceSeekBar);
		// The max must be set first, otherwise a saved distance above the default max is clamped
		distanceSeekBar.setMax(200);
		distanceSeekBar.setProgress(distance);
		distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Saves on every move, but the label and the search are refreshed only when the
				// drag ends.
				preferences.saveVariable("distance", progress + "");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				preferences.saveVariable("distance", seekBar.getProgress() + "");
				distanceTextView.setText(getString(R.string.Distance_) + " " + seekBar.getProgress() + " km");
				// A new distance restarts from page 1 with an empty list. Any request still
				// running is cancelled so its players are not appended to the new results.
				page = 1;
				arrayOfJoueurs = new ArrayList<SFPlayer>();
				if (getJoueursSearch != null) {
					getJoueursSearch.cancel();
				}
				getJoueursSearch = new GetJoueursSearch();
				getJoueursSearch.search = searchEditText.getText().toString();
				getJoueursSearch.startTask();
				waitProgressBar.setVisibility(View.VISIBLE);
				joueursListView.setVisibility(View.GONE);
			}
		});

		TextView minDistanceTextView = (TextView) getView().findViewById(R.id.minDistanceTextView);
		minDistanceTextView.setTypeface(SFFonts.getMYRIADPROBOLD(activity));

		TextView maxDistanceTextView = (TextView) getView().findViewById(R.id.maxDistanceTextView);
		maxDistanceTextView.setTypeface(SFFonts.getMYRIADPROBOLD(activity));

		joueursListView = (ListView) getView().findViewById(R.id.joueursListView);

		waitProgressBar = (ProgressBar) getView().findViewById(R.id.waitProgressBar);

		searchEditText = (EditText) getView().findViewById(R.id.searchEditText);
		searchEditText.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Only the keyboard's search action starts a request. Returning false leaves the
				// default IME handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

					page = 1;
					arrayOfJoueurs = new ArrayList<SFPlayer>();
					if (getJoueursSearch != null) {
						getJoueursSearch.cancel();
					}
					getJoueursSearch = new GetJoueursSearch();
					getJoueursSearch.search = searchEditText.getText().toString();
					getJoueursSearch.startTask();
					waitProgressBar.setVisibility(View.VISIBLE);
					joueursListView.setVisibility(View.GONE);
				}

				return false;
			}
		});

		joueursListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SFUserFragment fragment = new SFUserFragment();
				// The position maps straight into arrayOfJoueurs, which holds the players in the
				// order they were appended to the list.
				fragment.player = arrayOfJoueurs.get(position);
				activity.pushFragment(fragment, true);
			}
		});
		joueursListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (joueursListView.getAdapter() != null) {
					// True only when the last adapter row is the last visible position and its
					// bottom edge lies within the list's height, meaning the final row is fully on
					// screen.
					if (joueursListView.getLastVisiblePosition() == joueursListView.getAdapter().getCount() - 1 && joueursListView.getChildAt(joueursListView.getChildCount() - 1) != null
							&& joueursListView.getChildAt(joueursListView.getChildCount() - 1).getBottom() <= joueursListView.getHeight()) {
						// Fewer than 10 loaded players means no further page is requested. For
						// example, 10 players from page 1 lead to a request for page 2.
						if (!isLoadMore && arrayOfJoueurs.size() > 9) {
							isLoadMore = true;
							page += 1;
							getJoueursSearch = new GetJoueursSearch();
							getJoueursSearch.search = searchEditText.getText().toString();
							getJoueursSearch.startTask();
						}
					}
				}
			}
		});

		// Initial load uses page 1 and whatever text the field holds. The spinner stays until
		// onPostExecute swaps it for the list.
		page = 1;
		arrayOfJoueurs = new ArrayList<SFPlayer>();
		getJoueursSearch = new GetJoueursSearch();
		getJoueursSearch.search = searchEditText.getText().toString();
		getJoueursSearch.startTask();
		waitProgressBar.setVisibility(View.VISIBLE);
		joueursListView.setVisibility(View.GONE);
	}

	// MARK: - Async-task

	public class GetJoueursSearch extends SFAsyncTask {

		/**
		 * Query text captured when the task is created, so later edits in the field do not change
		 * this request.
		 */
		public String search;
		public SFResultFlux resultFlux;
		/**
		 * Players parsed from this response only. onPostExecute merges them into arrayOfJoueurs.
		 */
		public ArrayList<SFPlayer> joueurs = new ArrayList<SFPlayer>();

		@Override
		protected Void doInBackground(Void... params) {

			// With a known location, the SeekBar radius is sent, and 0 km is raised to 1, so the
			// smallest radius requested is 1 km. Without a location, the request uses coordinates
			// 0.0, 0.0 and a 1 km radius.
			if (SFRechercheJoueursFragment.this.activity.myLocation != null) {

				double latitude = SFRechercheJoueursFragment.this.activity.myLocation.getLatitude();
				double longitude = SFRechercheJoueursFragment.this.activity.myLocation.getLongitude();
				int distance = distanceSeekBar.getProgress();

				if (distance == 0)
					distance = 1;

				resultFlux = SFWebServices.searchUserDistance(SFRechercheJoueursFragment.this.activity, search, page, latitude, longitude, distance);
			} else {
				resultFlux = SFWebServices.searchUserDistance(SFRechercheJoueursFragment.this.activity, search, page, 0.0, 0.0, 1);
			}

			// A null result, a missing dictionary, a missing "data" array or an entry that is not
			// an object is skipped. joueurs is then left empty or partial instead of the task
			// failing.
			if (resultFlux != null)
				if (resultFlux.getResultDict() != null) {
					JSONArray results = null;

					try {
						results = resultFlux.getResultDict().getJSONArray("data");
					} catch (JSONException e) {

					}

					if (results != null) {
						for (int i = 0; i < results.length(); i++) {
							JSONObject result = null;
							try {
								result = (JSONObject) results.get(i);
							} catch (JSONException e) {

							}

							if (result != null) {
								SFPlayer player = new SFPlayer(result);
								joueurs.add(player);
							}
						}
					}
				}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			joueursListView.setVisibility(View.VISIBLE);
			waitProgressBar.setVisibility(View.GONE);
			isLoadMore = false;
			// Players are appended, so a later page extends the list instead of replacing it.
			arrayOfJoueurs.addAll(joueurs);

			// Page 1 builds a fresh adapter over the list. Later pages point the existing adapter
			// at the grown list and notify it of the change.
			if (page == 1) {

				adapter = new SFPlayerAdapter(activity, R.layout.row_player, arrayOfJoueurs);
				joueursListView.setAdapter(adapter);
			} else {
				adapter.items = arrayOfJoueurs;
				adapter.notifyDataSetChanged();
			}
		}
	}
}

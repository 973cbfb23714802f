/*
 * Lists teams in a ListView one page at a time, from either the full team listing (GetEquipes) or
 * a text search (GetEquipesSearch), chosen by whether the search field holds text. Both tasks
 * share page and arrayOfTeams. Each fetches the current page in doInBackground and parses the
 * response's "data" array into SFTeam objects. In onPostExecute it appends them to arrayOfTeams
 * and then either builds a new SFTeamAdapter for page 1 or refreshes the existing one. Scrolling
 * to the bottom advances page and starts the matching task. The search key resets page and the
 * list and cancels the running task. Tapping a row opens SFEquipeFragment for that team.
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
import fr.valvitia.adapters.SFTeamAdapter;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.models.SFTeam;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFEquipesFragment extends Fragment {

	private SFMainActivity activity;
	private EditText searchEditText;
	/**
	 * Created when page 1 finishes and reused for later pages, so any page-2-or-later update
	 * depends on a page-1 load having completed first.
	 */
	private SFTeamAdapter adapter;
	private ArrayList<SFTeam> arrayOfTeams;
	private ListView equipesListView;
	private ProgressBar waitProgressBar;
	/**
	 * isLoadMore blocks a second scroll-triggered load until the current one ends. verrou blocks
	 * overlapping search tasks and is cleared by GetEquipesSearch, or when a new search cancels it.
	 */
	private boolean isLoadMore,verrou;
	/**
	 * 1-based page number. The running task reads it in doInBackground. The search key and the
	 * scroll listener set it, and onPostExecute steps it back after a failed later page.
	 */
	private int page;
	/** The load or search last started, cancelled when a new search starts. */
	private SFAsyncTask task;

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
		return inflater.inflate(R.layout.fragment_equipes, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	public void initViews() {

		ImageView btnMenuImageView = (ImageView)getView().findViewById(R.id.btnMenuImageView);
		btnMenuImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.drawerLayout.openDrawer(activity.menuLayout);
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
		
		equipesListView = (ListView)getView().findViewById(R.id.equipesListView);
		waitProgressBar = (ProgressBar)getView().findViewById(R.id.waitProgressBar);
		
		TextView searchTextView = (TextView)getView().findViewById(R.id.searchTextView);
		searchTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		
		searchEditText = (EditText)getView().findViewById(R.id.searchEditText);
		searchEditText.setTypeface(SFFonts.getHEEBOREGULAR(activity));
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search key starts a search. Every other editor action falls through to
				// return false, leaving default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					 InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);  
					 imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);  

					 // A new search restarts at page 1 with an empty list. Tasks append into
					 // arrayOfTeams, so reusing the old list would mix results, and the load or
					 // search still running is cancelled.
					 page = 1;
					 arrayOfTeams = new ArrayList<SFTeam>();
					 // task is non-null by now, because initViews ends by starting a GetEquipes
					 // before any key press can arrive.
					 task.cancel();
					 isLoadMore = false;
					 verrou = false;
					 
					 if(!verrou)
					 {
						verrou = true;
			     		GetEquipesSearch getEquipesSearch = new GetEquipesSearch();
			     		getEquipesSearch.search = searchEditText.getText().toString();
			     		getEquipesSearch.startTask();
			     		task = getEquipesSearch;
			     		// The list stays hidden behind the progress bar until the search's
			     		// onPostExecute makes it visible again.
			     		waitProgressBar.setVisibility(View.VISIBLE);
			     		equipesListView.setVisibility(View.GONE);
					 }
		            return false;
		        }
		        return false;
		    }
		});
			
		
		equipesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	 SFEquipeFragment fragment = new SFEquipeFragment();
		    	 fragment.back = true;
		    	 // position indexes straight into arrayOfTeams, the list the adapter is built from
		    	 // and later pointed at.
		    	 fragment.teamId = arrayOfTeams.get(position).getIdTeam();
				 activity.pushFragment(fragment, true);
		     }
		 });

		equipesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
					
			}
			
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	
		    	// Load the next page once the last row is fully visible
		    	if (equipesListView.getAdapter() != null && 
		    			equipesListView.getLastVisiblePosition() == equipesListView.getAdapter().getCount() - 1 &&
		    			equipesListView.getChildAt(equipesListView.getChildCount() - 1) != null &&
		    			equipesListView.getChildAt(equipesListView.getChildCount() - 1).getBottom() <= equipesListView.getHeight() &&
		    			!isLoadMore && arrayOfTeams.size() > 9)
		    	{
		    		// The condition above requires an adapter, the last item as the last visible
		    		// position, that row's bottom within the list height, no load in progress, and
		    		// more than 9 loaded teams. A first page of 9 or fewer teams therefore never
		    		// triggers paging. Example: 20 teams with the last row fully shown moves page
		    		// from 1 to 2.
		    		isLoadMore = true;
		    		page++;
		    		
		    		// The type of task follows the search text at scroll time: any text pages the
		    		// search results, and an empty field pages the full listing.
		    		if(searchEditText.getText().toString().length() > 0)
					 {
		    			if(!verrou)
						 {
							verrou = true;
				     		GetEquipesSearch getEquipesSearch = new GetEquipesSearch();
				     		getEquipesSearch.search = searchEditText.getText().toString();
				     		getEquipesSearch.startTask();
				     		task = getEquipesSearch;
						 }
					 }
		    		else
		    		{
		    			task = new GetEquipes();
		    			task.startTask();
		    		}
		    	}
		    }
		 });

		// The initial load starts at page 1 with a fresh list. It also assigns task, which the
		// search key later cancels.
		page = 1;
		arrayOfTeams = new ArrayList<SFTeam>();
		task = new GetEquipes();
		task.startTask();
	}

	/**
	 * Loads one page of all teams on the background thread and appends it to arrayOfTeams on the
	 * main thread.
	 */
	public class GetEquipes extends SFAsyncTask 
	{
		public SFResultFlux resultFlux;
		/**
		 * Filled during doInBackground and merged into the shared arrayOfTeams only in
		 * onPostExecute.
		 */
		public ArrayList<SFTeam> teams = new ArrayList<SFTeam>();

		@Override
		protected Void doInBackground(Void... params) {
			resultFlux = SFWebServices.getAllTeamsWithPage(activity, page);
			
			// A null result or missing body leaves teams empty. onPostExecute still runs, appends
			// nothing and clears isLoadMore.
			if(resultFlux == null || resultFlux.getResultDict() == null)
				return null;
			
			JSONArray dataArray = null;
			try {
				dataArray = resultFlux.getResultDict().getJSONArray("data");
			} catch (JSONException e) {
					
			}
			
			if(dataArray == null)
				return null;
			
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject dict = null;
				try {
					// An entry that is not a JSONObject fails the cast into the catch, leaving
					// dict null, and is skipped.
					dict = (JSONObject) dataArray.get(i);
				} catch (JSONException | ClassCastException e) {

				}
				if(dict == null)
					continue;
				
				SFTeam team = new SFTeam(dict);
				teams.add(team);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			equipesListView.setVisibility(View.VISIBLE);
			waitProgressBar.setVisibility(View.GONE);
			
			// Clearing isLoadMore lets the next scroll to the bottom request another page.
			isLoadMore = false;
			arrayOfTeams.addAll(teams);
			
			System.out.println("LOGDEV search array"+arrayOfTeams.size());
			
			// Page 1 gets a new adapter bound to arrayOfTeams. Later pages point the existing
			// adapter at the same list and ask it to redraw.
			if(page == 1)
			{
				adapter = new SFTeamAdapter(activity, R.layout.row_team, arrayOfTeams);
				equipesListView.setAdapter(adapter);
			}
			else
			{
				adapter.items = arrayOfTeams;
				adapter.notifyDataSetChanged();
			}
			// A later page that failed is asked again on the next scroll.
			if(page > 1 && (resultFlux == null || !resultFlux.isSuccess()))
				page--;
		}
	}
	
	/**
	 * Searches teams matching search one page at a time, parsing the response the same way as
	 * GetEquipes. Its onPostExecute also clears verrou, so the next search or scroll page can
	 * start.
	 */
	public class GetEquipesSearch extends SFAsyncTask 
	{
		public String search;
		public SFResultFlux resultFlux;
		public ArrayList<SFTeam> teams = new ArrayList<SFTeam>();

		@Override
		protected Void doInBackground(Void... params) {
			// search holds the field text captured when the task was created, so editing the field
			// during the request does not change this query.
			resultFlux = SFWebServices.searchTeam(activity, search, page);
			
			if(resultFlux == null || resultFlux.getResultDict() == null)
				return null;
			
			JSONArray dataArray = null;
			try {
				dataArray = resultFlux.getResultDict().getJSONArray("data");
			} catch (JSONException e) {
					
			}
			
			if(dataArray == null)
				return null;
			
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject dict = null;
				try {
					dict = (JSONObject) dataArray.get(i);
				} catch (JSONException | ClassCastException e) {

				}
				if(dict == null)
					continue;
				
				SFTeam team = new SFTeam(dict);
				teams.add(team);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			equipesListView.setVisibility(View.VISIBLE);
			waitProgressBar.setVisibility(View.GONE);
			
			isLoadMore = false;
			verrou = false;
			// Appends to whatever list arrayOfTeams refers to at this point. The search key
			// replaces it with an empty list first, so page 1 of a new search starts from nothing.
			arrayOfTeams.addAll(teams);
			
			if(page == 1)
			{
				adapter = new SFTeamAdapter(activity, R.layout.row_team, arrayOfTeams);
				equipesListView.setAdapter(adapter);
			}
			else
			{
				adapter.items = arrayOfTeams;
				adapter.notifyDataSetChanged();
			}
			// Example: if page 3 fails, page goes back to 2, so the next scroll to the bottom
			// increments it to 3 and asks for it again.
			if(page > 1 && (resultFlux == null || !resultFlux.isSuccess()))
				page--;
		}
	}

}

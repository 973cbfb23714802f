package fr.valvitia.fragments.notifications;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.adapters.SFNotifsAdapter;
import fr.valvitia.models.SFNotif;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAppPreferences;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.webservices.SFWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notifications wall: loads notifications page by page from the web service and shows them in a
 * ListView, or an empty-state text when the page has none.
 */
public class SFMurNotifsFragment extends Fragment {
	
	private SFMainActivity activity;
	private ListView notificationsListView;
	private ArrayList<SFNotif> arrayOfNotifs;
	private int page;
	private boolean isLoadMore;
	private TextView emptyTextView;
	private ProgressBar waitProgressBar;
	private GetNotifs getNotifs;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host activity to be SFMainActivity.
		this.activity = (SFMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mur_notifs, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity.getUserInfo();
		initViews();
	}

	/**
	 *  Init views
	 */
	public void initViews() {

		ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});

		TextView titreTextView = (TextView)getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));

		ImageView loupeImageView = (ImageView)getView().findViewById(R.id.loupeImageView);
		loupeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.rechercheJoueurAction();
			}
		});

		waitProgressBar = (ProgressBar)getView().findViewById(R.id.waitProgressBar);

		notificationsListView = (ListView)getView().findViewById(R.id.notificationsListView);

		emptyTextView = (TextView)getView().findViewById(R.id.emptyTextView);
		emptyTextView.setTypeface(SFFonts.getHEEBOREGULAR(this.activity));

		notificationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// This fires only when the last adapter row is fully visible, that is, when its
				// bottom edge lies within the list's height.
				if (notificationsListView.getAdapter() != null && notificationsListView.getLastVisiblePosition() == notificationsListView.getAdapter().getCount() - 1 && notificationsListView.getChildAt(notificationsListView.getChildCount() - 1) != null  && notificationsListView.getChildAt(notificationsListView.getChildCount() - 1).getBottom() <= notificationsListView.getHeight()) {

					// A page with 9 or fewer entries is treated as the last page. The next page is
					// appended to a copy of the list, which the new adapter then shows, and
					// isLoadMore is cleared once it has loaded.
					if(!isLoadMore && arrayOfNotifs.size() > 9)
					{
						isLoadMore = true;
						page++;
						arrayOfNotifs = new ArrayList<>(arrayOfNotifs);
						getNotifs = new GetNotifs();
						getNotifs.startTask();
					}

				}
			}
		});

		this.page = 1;
		this.arrayOfNotifs = new ArrayList<>();
		getNotifs = new GetNotifs();
		getNotifs.startTask();
	}

	/**
	 * Starts again from page 1 and shows the spinner in place of the list until onPostExecute
	 * swaps them back. A load still running is cancelled so its page doesn't reach the new list.
	 */
	public void refresh(){
		this.page = 1;
		this.arrayOfNotifs = new ArrayList<>();
		getNotifs.cancel();
		getNotifs = new GetNotifs();
		getNotifs.startTask();

		waitProgressBar.setVisibility(View.VISIBLE);
		notificationsListView.setVisibility(View.GONE);
	}

	/**
	 * Notifications AsyncTask
	 */
	public class GetNotifs extends SFAsyncTask {

		public SFResultFlux resultFlux;
		private ArrayList<SFNotif> notifs = new ArrayList<>();

		@Override
		protected Void doInBackground(Void... arg0) {

			// getNotifs never answers null nor a null getResultDict(); with no "data" array the
			// list simply stays empty.
			this.resultFlux = SFWebServices.getNotifs(activity, page);

			JSONArray jsonArray = null;
			try {
				jsonArray = this.resultFlux.getResultDict().getJSONArray("data");
			}
			catch (JSONException e) {
				jsonArray = null;
			}

			if(jsonArray != null)
			{
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject dict = null;
					try {
						dict = jsonArray.getJSONObject(i);
					}
					catch (JSONException e) {
						dict = null;
					}

					if(dict != null)
					{
						SFNotif notif = new SFNotif(dict);
						// Kept in the task's own list; onPostExecute adds it to arrayOfNotifs on
						// the main thread.
						notifs.add(notif);
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			activity.mainLoadingLayout.setVisibility(View.GONE);
			isLoadMore = false;
			arrayOfNotifs.addAll(notifs);
			if(!this.resultFlux.isSuccess() && page > 1)
			{
				// The page that could not be loaded is asked again at the next scroll to the end.
				page--;
			}

			SFNotifsAdapter notifsAdapter = new SFNotifsAdapter(activity, R.layout.row_notif, arrayOfNotifs);
			notifsAdapter.murNotifsFragment = SFMurNotifsFragment.this;
			notificationsListView.setAdapter(notifsAdapter);

			notificationsListView.setVisibility(View.VISIBLE);
			waitProgressBar.setVisibility(View.GONE);

			if(arrayOfNotifs.size() == 0){
				emptyTextView.setVisibility(View.VISIBLE);
				notificationsListView.setVisibility(View.GONE);
				waitProgressBar.setVisibility(View.GONE);
			}else{
				emptyTextView.setVisibility(View.GONE);
				notificationsListView.setVisibility(View.VISIBLE);
				waitProgressBar.setVisibility(View.GONE);
			}

			SFAppPreferences appPreferences = new SFAppPreferences(activity);
			try {
				// The server's "total" is stored as a string under "nb_notifs". If the key is
				// missing, the stored value is left unchanged.
				appPreferences.saveVariable("nb_notifs", ""+this.resultFlux.getResultDict().getInt("total"));
			}
			catch (JSONException e) {
			}

			activity.showNotif = false;
		}
	}

}

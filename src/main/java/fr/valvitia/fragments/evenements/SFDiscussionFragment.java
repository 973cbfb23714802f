/*
 * Shows the message thread of either an event or a team: when `idEvent` is above 0 the event's
 * messages are fetched, otherwise the team's. `initViews` wires the navigation bar and the post
 * button, then starts `GetMessages` for page 1. The task parses the server's "messages" array in
 * the background, then on the main thread appends it to `arrayOfMessages` and shows either a new
 * adapter or the empty view. `refresh` starts over from page 1 with a new list and cancels the
 * previous task. The post button opens `SFAddMessageFragment` with the same event or team id and a
 * reference to this fragment.
 */
package fr.valvitia.fragments.evenements;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.adapters.SFDiscussionAdapter;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFMessage;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;
import fr.valvitia.webservices.SFWebServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFDiscussionFragment extends Fragment {
	
	private SFMainActivity activity;
	
	/**
	 * Chooses the source: any value above 0 selects the event, and `idTeam` is then ignored. One
	 * of the two must be set before the fragment is shown.
	 */
	public long idEvent;
	public long idTeam;
	
	private ListView discussionListView;
	private ProgressBar waitProgressBar;
	private TextView emptyTextView;
	
	/**
	 * Holds every message shown; each finished load appends its page here.
	 */
	private ArrayList<SFMessage> arrayOfMessages;
	
	/**
	 * Page number sent to the web service; `initViews` and `refresh` both set it to 1.
	 */
	private int page;
	
	// The latest load; refresh cancels it, so an earlier load never adds to the new list.
	private GetMessages getMessages;
	
	public SFDiscussionFragment() {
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
        return inflater.inflate(R.layout.fragment_discussion, container, false);
    }
    
    /**
     * `initViews` needs the view from `onCreateView`, and it also starts the first load.
     */
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        initViews();
    }
    
    public void initViews() {
    	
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
		
		this.discussionListView = (ListView)(getView().findViewById(R.id.discussionListView));
		this.waitProgressBar = (ProgressBar)(getView().findViewById(R.id.waitProgressBar));
		
		LinearLayout posterLayout = (LinearLayout)(getView().findViewById(R.id.posterLayout));
		TextView posterTextView = (TextView)(getView().findViewById(R.id.posterTextView));
		posterTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
		posterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SFAddMessageFragment addMessageFragment = new SFAddMessageFragment();
				// Forwards only the id that selects the source, matching the choice made in
				// `GetMessages`.
				if(idEvent > 0) {
					addMessageFragment.idEvent = idEvent;
				} else {
					addMessageFragment.idTeam = idTeam;
				}
				addMessageFragment.discussionFragment = SFDiscussionFragment.this;
				activity.pushFragment(addMessageFragment, true);
			}
		});
		
		this.emptyTextView = (TextView)(getView().findViewById(R.id.emptyTextView));
		this.emptyTextView.setTypeface(SFFonts.getHEEBOBOLD(activity));
		
		// Charger les messages
		this.page = 1;
		this.arrayOfMessages = new ArrayList<SFMessage>();
		this.getMessages = new GetMessages();
		this.getMessages.startTask();
    }
    
    /**
     * Requires `initViews` to have run, since it cancels the task created there. A new empty list
     * replaces the old one, so messages already shown are not kept.
     */
    public void refresh() {
    	// Charger les messages
		this.page = 1;
		this.arrayOfMessages = new ArrayList<SFMessage>();
		this.getMessages.cancel();
		this.getMessages = new GetMessages();
		this.getMessages.startTask();
    }
    
	/*
	 * Une tâche asynchrone est définie pour interroger le web service
	 */
	public class GetMessages extends SFAsyncTask {
		
		public SFResultFlux resultFlux;
		private ArrayList<SFMessage> messages = new ArrayList<SFMessage>();
		
		protected Void doInBackground(Void... args) {
			// Reads `page`, `idEvent` and `idTeam` from the fragment when the task runs, on the
			// background thread.
			if(idEvent > 0) {
				this.resultFlux = SFWebServices.getMessagesForEvent(activity, page, idEvent);
			} else {
				this.resultFlux = SFWebServices.getMessagesForTeam(activity, page, idTeam);
			}
			if(this.resultFlux != null) {
				if(this.resultFlux.getResultDict() != null) {
					JSONArray fluxMessages = null;
					try {
						fluxMessages = this.resultFlux.getResultDict().getJSONArray("messages");
					} catch (JSONException e) {
					}
					if(fluxMessages != null) {
						// Entries whose read throws `JSONException` are skipped, so the rest of
						// the array is still used.
						for(int i=0 ; i<fluxMessages.length() ; i++) {
							JSONObject fluxMessage = null;
							try {
								fluxMessage = (JSONObject)fluxMessages.get(i);
							} catch (JSONException e) {
							}
							if(fluxMessage != null) {
								SFMessage message = new SFMessage(fluxMessage);
								// The task's own list is filled from the background thread.
								// onPostExecute adds it to arrayOfMessages on the main thread.
								messages.add(message);
							}
						}
					}
				}
			}	
			return null;
		}		
					
		protected void onPostExecute(Void result) {
			
			// Runs on the main thread and appends to whichever list is current. If nothing came
			// back and the list is still empty, the size test below shows the empty view.
			arrayOfMessages.addAll(messages);
			waitProgressBar.setVisibility(View.GONE);
			
			// Si aucun message : afficher une vue vide
			if(arrayOfMessages.size() == 0) {
				// Cacher la table
				discussionListView.setVisibility(View.GONE);
				// Afficher la vue vide
				emptyTextView.setVisibility(View.VISIBLE);
			} else {
				// Afficher la table
				discussionListView.setVisibility(View.VISIBLE);
				// Cacher la vue vide
				emptyTextView.setVisibility(View.GONE);
			
				// Initialiser l'adapter
				SFDiscussionAdapter adapter = new SFDiscussionAdapter(activity, R.layout.row_discussion, arrayOfMessages);
				// A new adapter is set after each load, over the whole list built so far.
				discussionListView.setAdapter(adapter);
			}
		}
	}
}

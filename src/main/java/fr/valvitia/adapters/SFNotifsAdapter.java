/*
 * Renders rows of a notification list and turns taps on their buttons into web-service calls.
 * getView reuses row views through a holder kept in each view's tag, shows the notification's UTC
 * timestamp in local time, and picks which texts, button row and event link to show from the
 * notification's type and state. Each click listener shows the activity's loading overlay and
 * starts one of the inner tasks, whose onPostExecute hides the overlay and then refreshes
 * murNotifsFragment, possibly after saving a new team id or state. GetEvenement instead parses the
 * fetched event into the shared evenement field and pushes an event detail fragment.
 */
package fr.valvitia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.equipes.SFEquipeFragment;
import fr.valvitia.fragments.evenements.SFFicheEvenementFragment;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.models.SFEvenement;
import fr.valvitia.models.SFMyUser;
import fr.valvitia.models.SFNotif;
import fr.valvitia.models.SFResultFlux;
import fr.valvitia.utils.SFAsyncTask;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.webservices.SFWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;

public class SFNotifsAdapter extends ArrayAdapter<SFNotif>
{
	/**
	 * Caches a row's child views so a recycled row needs no findViewById. It is stored as the
	 * row's tag and read back in getView.
	 */
	static class ViewHolder 
	{
		TextView messageTextView;
		TextView message2TextView;
		TextView button1TextView;
		TextView button2TextView;
		TextView button3TextView;
		LinearLayout buttonsLayout;
		
		RelativeLayout evenementLayout;
		TextView evenementTextView;
		
		TextView dateTextView;
	}

	/**
	 * Cast to SFMainActivity in every listener and task callback, so the adapter must be built
	 * with that activity or those casts throw ClassCastException.
	 */
	private Activity context;
	/**
	 * The same list handed to the superclass, so getView reads the entries that ArrayAdapter
	 * counts.
	 */
	public List<SFNotif> items;
	private LayoutInflater mInflater;
	/**
	 * Written only by GetEvenement.onPostExecute: cleared to null, then set to the parsed event,
	 * so it holds the last fetched event or null.
	 */
	public SFEvenement evenement;
	/**
	 * Set by the caller; every task except GetEvenement calls refresh() on it when done, so it
	 * must be non-null before any button here is tapped.
	 */
	public SFMurNotifsFragment murNotifsFragment;

	public SFNotifsAdapter(Activity context, int resource, List<SFNotif> objects) 
	{
		super(context, resource, objects);
		this.context = context;
		this.items = objects;
		// Built once from the activity and reused for every row inflated in getView.
		mInflater = LayoutInflater.from(this.context);
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;

		// A null convertView means no row is available for reuse, so a new one is inflated and its
		// holder filled once.
		if (convertView == null) 
		{
			// Passing parent with attachToRoot false applies the parent's layout params while
			// leaving attachment to the list.
			convertView = mInflater.inflate(R.layout.row_notif, parent, false);


			holder = new ViewHolder();
			holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
			holder.messageTextView.setTypeface(SFFonts.getHEEBOBOLD(this.context));
			
			holder.message2TextView = (TextView) convertView.findViewById(R.id.message2TextView);
			holder.message2TextView.setTypeface(SFFonts.getHEEBOBOLD(this.context));
			
			holder.button1TextView = (TextView) convertView.findViewById(R.id.button1TextView);
			holder.button1TextView.setTypeface(SFFonts.getHEEBOBOLD(this.context));
			
			holder.button2TextView = (TextView) convertView.findViewById(R.id.button2TextView);
			holder.button2TextView.setTypeface(SFFonts.getHEEBOBOLD(this.context));
			
			holder.button3TextView = (TextView) convertView.findViewById(R.id.button3TextView);
			holder.button3TextView.setTypeface(SFFonts.getHEEBOBOLD(this.context));
			
			holder.buttonsLayout = (LinearLayout) convertView.findViewById(R.id.buttonsLayout);
			
			holder.evenementLayout = (RelativeLayout) convertView.findViewById(R.id.evenementLayout);
			
			holder.evenementTextView = (TextView) convertView.findViewById(R.id.evenementTextView);
			holder.evenementTextView.setTypeface(SFFonts.getHEEBOBOLD(this.context));
			
			holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			// The date uses the semibold face; every other text in the row uses the bold one.
			holder.dateTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(this.context));

			// Later calls read the holder back from this tag instead of looking the views up
			// again.
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Final so the click listeners below can capture this row's notification.
		final SFNotif notif = this.items.get(position);
		
		// The source timestamp is read as UTC; a new formatter is built for each row.
		SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		sdfSource.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date date = null;
		try
		{
			// Keeps the first 19 characters, exactly the length of the pattern, so any fraction or
			// zone suffix is dropped; a trailing ".123Z" is cut off. A null date throws
			// NullPointerException and a string under 19 characters throws
			// StringIndexOutOfBoundsException; both are caught, as is ParseException, and date
			// stays null.
			date = sdfSource.parse(notif.getDate().substring(0, 19));
		}
		catch(ParseException | NullPointerException | StringIndexOutOfBoundsException e)
		{
			
		}
		// On failure the text is set to empty rather than skipped, so a recycled row never shows
		// the previous notification's time.
		if(date != null)
		{
			// Renders hour, literal h, minutes, a dash, then day and full month name, e.g. 14h05 -
			// 03 followed by the month, in the device's default time zone.
			SimpleDateFormat sdfDestination = new SimpleDateFormat("HH'h'mm '-' dd MMMM");
			sdfDestination.setTimeZone(TimeZone.getDefault());
			holder.dateTextView.setText(sdfDestination.format(date));
		}
		else
		{
			holder.dateTextView.setText("");
		}
		
		// Each matched branch sets the visibility of every optional region, because the row may be
		// recycled from another type. A type and state pair with no branch here, such as type 1
		// with state 1, sets nothing, and the row keeps whatever the recycled view last showed.
		if(notif.getType() == 1)
		{
			if(notif.getState() == 0)
			{
				holder.message2TextView.setVisibility(View.GONE);
				holder.messageTextView.setVisibility(View.VISIBLE);
				
				holder.buttonsLayout.setVisibility(View.GONE);
				holder.evenementLayout.setVisibility(View.GONE);
				holder.button3TextView.setVisibility(View.GONE);
				holder.messageTextView.setText(notif.getTitle());
			}
		}
		else if(notif.getType() == 2)
		{
			if(notif.getState() == 0)
			{
				holder.message2TextView.setVisibility(View.GONE);
				holder.messageTextView.setVisibility(View.VISIBLE);
				
				// State 0 of type 2 shows the button row: button1 accepts, button2 refuses.
				holder.buttonsLayout.setVisibility(View.VISIBLE);
				holder.evenementLayout.setVisibility(View.GONE);
				holder.button3TextView.setVisibility(View.GONE);
				holder.messageTextView.setText(notif.getTitle());
				
				// Listeners are replaced on every bind, so a recycled button always acts on the
				// notification currently shown.
				holder.button1TextView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
			        	// The team accept call needs both the notification id and the recipient
			        	// id.
			        	AccepterTeam accepteTeam = new AccepterTeam();
			        	accepteTeam.idNotif = notif.getIdNotification();
			        	accepteTeam.recipientId = notif.getRecipientId();
			        	accepteTeam.startTask();
					}
				});
				
				holder.button2TextView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
			        	RefuserTeam refuseTeam = new RefuserTeam();
			        	refuseTeam.idNotif = notif.getIdNotification();
			        	refuseTeam.recipientId = notif.getRecipientId();
			        	refuseTeam.startTask();
					}
				});
			}
			else if(notif.getState() == 1)
			{
				holder.message2TextView.setVisibility(View.GONE);
				holder.messageTextView.setVisibility(View.VISIBLE);
				
				holder.buttonsLayout.setVisibility(View.GONE);
				holder.evenementLayout.setVisibility(View.GONE);
				holder.button3TextView.setVisibility(View.GONE);
				holder.messageTextView.setText(notif.getTitle());
			}
		}
		else if(notif.getType() == 3)
		{
			if(notif.getState() == 0)
			{
				holder.message2TextView.setVisibility(View.GONE);
				holder.messageTextView.setVisibility(View.VISIBLE);
				
				holder.buttonsLayout.setVisibility(View.GONE);
				holder.evenementLayout.setVisibility(View.GONE);
				holder.button3TextView.setVisibility(View.GONE);
				holder.messageTextView.setText(notif.getTitle());
			}
		}
		else if(notif.getType() == 4)
		{
			if(notif.getState() == 0)
			{
				holder.message2TextView.setVisibility(View.GONE);
				holder.messageTextView.setVisibility(View.VISIBLE);
				
				// Type 4 uses the same two buttons, but they answer an invitation through
				// teamAnswer and send only the notification id.
				holder.buttonsLayout.setVisibility(View.VISIBLE);
				holder.evenementLayout.setVisibility(View.GONE);
				holder.button3TextView.setVisibility(View.GONE);
				holder.messageTextView.setText(notif.getTitle());
				
				holder.button1TextView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
			        	// Only the notification id is sent; unlike the type 2 tasks, no recipient
			        	// id is set.
			        	AccepterInvitation accepterInvitation = new AccepterInvitation();
			        	accepterInvitation.idNotif = notif.getIdNotification();
			        	accepterInvitation.startTask();
					}
				});
				
				holder.button2TextView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
			        	RefuserInvitation refuserInvitation = new RefuserInvitation();
			        	refuserInvitation.idNotif = notif.getIdNotification();
			        	refuserInvitation.startTask();
					}
				});
			}
			else if(notif.getState() == 1)
			{
				holder.message2TextView.setVisibility(View.GONE);
				holder.messageTextView.setVisibility(View.VISIBLE);
				
				holder.buttonsLayout.setVisibility(View.GONE);
				holder.evenementLayout.setVisibility(View.GONE);
				holder.button3TextView.setVisibility(View.GONE);
				holder.messageTextView.setText(notif.getTitle());
			}
		}
		else if(notif.getType() == 5)
		{
			holder.message2TextView.setVisibility(View.GONE);
			holder.messageTextView.setVisibility(View.VISIBLE);
			
			holder.buttonsLayout.setVisibility(View.GONE);
			holder.evenementLayout.setVisibility(View.VISIBLE);
			holder.button3TextView.setVisibility(View.GONE);
			holder.messageTextView.setText(notif.getTitle());
			
			// The event link is relabelled per type: type 5 opens a message, while types 6, 7, 10
			// and 11 open an event.
			holder.evenementTextView.setText(this.context.getString(R.string.VOIR_LE_MESSAGE));
			
			holder.evenementLayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					long idEvent = notif.getIdEvenement();
					// A positive event id opens that event's discussion after fetching it. Zero or
					// less opens the user's own team with its discussion instead, using the stored
					// team id, with no fetch and no loading overlay.
					if(idEvent > 0)
					{
						((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
						GetEvenement getEvent = new GetEvenement();
						getEvent.forDiscussion = true;
						getEvent.idEvenement = notif.getIdEvenement();
						getEvent.startTask();
					}
					else
					{
						SFEquipeFragment equipeFragment = new SFEquipeFragment();
						// back and discussion are set before the push so the team screen opens on
						// its discussion with a back action.
						equipeFragment.back = true;
						equipeFragment.teamId = SFMyUser.getUser(context).getTeamId();
						equipeFragment.discussion = true;
						((SFMainActivity) context).pushFragment(equipeFragment, true);
					}
				}
			});
		}
		else if(notif.getType() == 6)
		{
			holder.message2TextView.setVisibility(View.GONE);
			holder.messageTextView.setVisibility(View.VISIBLE);
			
			holder.buttonsLayout.setVisibility(View.GONE);
			holder.evenementLayout.setVisibility(View.VISIBLE);
			holder.button3TextView.setVisibility(View.GONE);
			holder.messageTextView.setText(notif.getTitle());
			
			holder.evenementTextView.setText(this.context.getString(R.string.VOIR_L_EVENEMENT));
			
			holder.evenementLayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
					GetEvenement getEvent = new GetEvenement();
					getEvent.idEvenement = notif.getIdEvenement();
					// forNote makes GetEvenement open the event sheet with its note section shown.
					getEvent.forNote = true;
					getEvent.startTask();
				}
			});
		}
		else if(notif.getType() == 7)
		{
			if(notif.getState() == 0)
			{
				// Type 7 with state 0 is the only case showing both texts, the button row and the
				// event link together; message2 carries the notification's message.
				holder.message2TextView.setVisibility(View.VISIBLE);
				holder.messageTextView.setVisibility(View.VISIBLE);
				
				holder.buttonsLayout.setVisibility(View.VISIBLE);
				holder.evenementLayout.setVisibility(View.VISIBLE);
				holder.button3TextView.setVisibility(View.GONE);
				holder.messageTextView.setText(notif.getTitle());
				holder.message2TextView.setText(notif.getMessage());
				
				holder.button1TextView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
			        	AcceptDefi acceptDefi = new AcceptDefi();
			        	// Both the event id and the notification id go with the answer; the accept
			        	// and refuse tasks differ only in the flag they pass.
			        	acceptDefi.idEvent = notif.getIdEvenement();
			        	acceptDefi.idNotif = notif.getIdNotification();
			        	acceptDefi.startTask();
					}
				});
				
				holder.button2TextView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
			        	RefuserDefi refuserDefi = new RefuserDefi();
			        	refuserDefi.idEvent = notif.getIdEvenement();
			        	refuserDefi.idNotif = notif.getIdNotification();
			        	refuserDefi.startTask();
					}
				});
				
				holder.evenementTextView.setText(this.context.getString(R.string.VOIR_L_EVENEMENT));
				
				holder.evenementLayout.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
						// No flag is set, so GetEvenement opens the plain event sheet.
						GetEvenement getEvent = new GetEvenement();
						getEvent.idEvenement = notif.getIdEvenement();
						getEvent.startTask();
					}
				});
			}
			else if(notif.getState() == 1)
			{
				// After the answer (state 1) the buttons go but the second message and the event
				// link stay.
				holder.message2TextView.setVisibility(View.VISIBLE);
				holder.messageTextView.setVisibility(View.VISIBLE);
				
				holder.buttonsLayout.setVisibility(View.GONE);
				holder.evenementLayout.setVisibility(View.VISIBLE);
				holder.button3TextView.setVisibility(View.GONE);
				holder.messageTextView.setText(notif.getTitle());
				holder.message2TextView.setText(notif.getMessage());
				
				holder.evenementTextView.setText(this.context.getString(R.string.VOIR_L_EVENEMENT));
				
				holder.evenementLayout.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
						GetEvenement getEvent = new GetEvenement();
						getEvent.idEvenement = notif.getIdEvenement();
						getEvent.startTask();
					}
				});
			}
		}
		else if(notif.getType() == 8)
		{
			// Type 8 is title only, with every optional region hidden.
			holder.message2TextView.setVisibility(View.GONE);
			holder.messageTextView.setVisibility(View.VISIBLE);
			
			holder.buttonsLayout.setVisibility(View.GONE);
			holder.evenementLayout.setVisibility(View.GONE);
			holder.button3TextView.setVisibility(View.GONE);
			holder.messageTextView.setText(notif.getTitle());
		}
		else if(notif.getType() == 9)
		{
			// Type 9 shows both texts but no actions, so no listener is attached.
			holder.message2TextView.setVisibility(View.VISIBLE);
			holder.messageTextView.setVisibility(View.VISIBLE);
			
			holder.buttonsLayout.setVisibility(View.GONE);
			holder.evenementLayout.setVisibility(View.GONE);
			holder.button3TextView.setVisibility(View.GONE);
			holder.messageTextView.setText(notif.getTitle());
			holder.message2TextView.setText(notif.getMessage());
		}
		else if(notif.getType() == 10)
		{
			holder.message2TextView.setVisibility(View.GONE);
			holder.messageTextView.setVisibility(View.VISIBLE);
			
			holder.buttonsLayout.setVisibility(View.GONE);
			holder.evenementLayout.setVisibility(View.VISIBLE);
			holder.button3TextView.setVisibility(View.GONE);
			holder.messageTextView.setText(notif.getTitle());
			
			holder.evenementTextView.setText(this.context.getString(R.string.VOIR_L_EVENEMENT));
			
			holder.evenementLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
					GetEvenement getEvent = new GetEvenement();
					getEvent.idEvenement = notif.getIdEvenement();
					getEvent.startTask();
				}
			});
		}
		else if(notif.getType() == 11)
		{
			holder.message2TextView.setVisibility(View.GONE);
			holder.messageTextView.setVisibility(View.VISIBLE);
			
			holder.buttonsLayout.setVisibility(View.GONE);
			holder.evenementLayout.setVisibility(View.VISIBLE);
			holder.button3TextView.setVisibility(View.GONE);
			holder.messageTextView.setText(notif.getTitle());
			
			holder.evenementTextView.setText(this.context.getString(R.string.VOIR_L_EVENEMENT));
			
			holder.evenementLayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
					GetEvenement getEvent = new GetEvenement();
					getEvent.idEvenement = notif.getIdEvenement();
					// forScore makes GetEvenement open the event sheet with its score section
					// shown.
					getEvent.forScore = true;
					getEvent.startTask();
				}
			});
		}
		else if(notif.getType() == 12)
		{
			holder.message2TextView.setVisibility(View.GONE);
			holder.messageTextView.setVisibility(View.VISIBLE);
			
			holder.buttonsLayout.setVisibility(View.GONE);
			holder.evenementLayout.setVisibility(View.GONE);
			// Type 12 is the only branch that shows button3; every other branch hides it.
			holder.button3TextView.setVisibility(View.VISIBLE);
			holder.messageTextView.setText(notif.getTitle());
			
			holder.button3TextView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					((SFMainActivity) context).mainLoadingLayout.setVisibility(View.VISIBLE);
		        	// Only the notification id is sent to cancel the team candidacy.
		        	CancelTeam cancelTeam = new CancelTeam();
		        	cancelTeam.idNotif = notif.getIdNotification();
		        	cancelTeam.startTask();
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * Cancels the team candidacy tied to a notification, then clears the stored team on success.
	 */
	public class CancelTeam extends SFAsyncTask
	{
		public long idNotif;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) 
		{
			// The outcome is kept in a field so onPostExecute can read it.
			this.resultFlux = SFWebServices.cancelCandidateTeam(context, this.idNotif);
			return(null);
		}

		protected void onPostExecute(Void result) 
		{
			((SFMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
			
			// Only a non-null, successful result clears the stored team, with id 0 and state -1;
			// on failure both stay as they were.
			if(this.resultFlux != null && this.resultFlux.isSuccess())
			{
				SFMyUser.saveTeamId(0, context);
				SFMyUser.saveTeamState(-1, context);
			}
        	
        	// Refresh runs whether the call succeeded or not, so the list always reloads after the
        	// tap.
        	murNotifsFragment.refresh();
		}
	};
	
	/**
	 * Accepts a user into a team for a type 2 notification, then refreshes the list.
	 */
	public class AccepterTeam extends SFAsyncTask
	{
		public long idNotif;
		public long recipientId;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) 
		{
			// recipientId and idNotif are both set by the type 2 accept listener before startTask.
			this.resultFlux = SFWebServices.acceptUserTeam(context, this.recipientId, this.idNotif);
			return(null);
		}

		protected void onPostExecute(Void result) 
		{	
			((SFMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
			
        	murNotifsFragment.refresh();
		}
	};
	
	/**
	 * Refuses a user's team request for a type 2 notification, then refreshes the list.
	 */
	public class RefuserTeam extends SFAsyncTask
	{
		public long idNotif;
		public long recipientId;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) 
		{
			// Takes the same two ids as the accept task but calls the delete endpoint.
			this.resultFlux = SFWebServices.deleteUserTeam(context, this.recipientId, this.idNotif);
			return(null);
		}

		protected void onPostExecute(Void result) 
		{	
			((SFMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
			
			murNotifsFragment.refresh();
		}
	};
	
	/**
	 * Accepts a team invitation (type 4), then records it locally on success.
	 */
	public class AccepterInvitation extends SFAsyncTask
	{
		public long idNotif;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) 
		{
			// The second argument is the answer: 1 here, 0 in RefuserInvitation.
			this.resultFlux = SFWebServices.teamAnswer(context, 1, this.idNotif);
			return(null);
		}

		protected void onPostExecute(Void result) 
		{	
			((SFMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
			
			if(this.resultFlux != null && this.resultFlux.isSuccess())
			{
				// Success stores team state 1; the stored team id is left as is.
				SFMyUser.saveTeamState(1, context);
			}
			murNotifsFragment.refresh();
		}
	};
	
	/**
	 * Refuses a team invitation (type 4) and clears the stored team on success.
	 */
	public class RefuserInvitation extends SFAsyncTask
	{
		public long idNotif;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) 
		{
			this.resultFlux = SFWebServices.teamAnswer(context, 0, this.idNotif);
			return(null);
		}

		protected void onPostExecute(Void result) 
		{
			((SFMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
			
			if(this.resultFlux != null && this.resultFlux.isSuccess())
			{
				// Refusing resets both values, state 0 and team id 0, unlike CancelTeam, which
				// uses state -1.
				SFMyUser.saveTeamState(0, context);
				SFMyUser.saveTeamId(0, context);
			}
			murNotifsFragment.refresh();
		}
	};
	
	/**
	 * Refuses a challenge for a type 7 notification, then refreshes the list.
	 */
	public class RefuserDefi extends SFAsyncTask
	{
		public long idNotif;
		public long idEvent;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) 
		{
			// The 0 answer flag marks a refusal; AcceptDefi sends 1 with the same ids.
			this.resultFlux = SFWebServices.defiReponse(context, 0, this.idNotif, this.idEvent);
			return(null);
		}

		protected void onPostExecute(Void result) 
		{
			((SFMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
			// The result is not read here; the list reloads in every case.
			murNotifsFragment.refresh();
		}
	};
	
	/**
	 * Accepts a challenge for a type 7 notification, then refreshes the list.
	 */
	public class AcceptDefi extends SFAsyncTask
	{
		public long idNotif;
		public long idEvent;
		public SFResultFlux resultFlux;

		@Override
		protected Void doInBackground(Void... params) 
		{
			this.resultFlux = SFWebServices.defiReponse(context, 1, this.idNotif, this.idEvent);
			return(null);
		}

		protected void onPostExecute(Void result) 
		{
			((SFMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
			murNotifsFragment.refresh();
		}
	};
	
	/**
	 * Fetches one event by id and opens its detail sheet. The flags are set by the caller and
	 * checked in a fixed order, discussion, then note, then score, so if several are set the first
	 * wins.
	 */
	public class GetEvenement extends SFAsyncTask
	{
		public long idEvenement;
		public SFResultFlux resultFlux;
		public boolean forDiscussion;
		public boolean forNote;
		public boolean forScore;

		@Override
		protected Void doInBackground(Void... params) 
		{
			// Only the id is sent; the flags matter only after the result comes back.
			this.resultFlux = SFWebServices.getEvent(context, this.idEvenement);
			
			return(null);
		}

		protected void onPostExecute(Void result) 
		{
			((SFMainActivity) context).mainLoadingLayout.setVisibility(View.GONE);
			
			// Cleared first so a failed fetch cannot reopen an earlier event; with no event
			// parsed, only the overlay is hidden and nothing is pushed.
			evenement = null;
			if(this.resultFlux != null)
			{
				if(this.resultFlux.getResultDict() != null)
				{
					try
					{
						// The event is read from the "event" key of the result dictionary; a
						// missing key or a malformed object throws JSONException, which is caught
						// and leaves evenement null.
						evenement = new SFEvenement(this.resultFlux.getResultDict().getJSONObject("event"));
					}
					catch(JSONException e)
					{
						
					}
				}
			}
			
			if(evenement != null)
			{
				// Each branch builds a fresh sheet, sets one section flag, and pushes it with
				// true, the same value every push here uses.
				if(this.forDiscussion == true)
				{
					SFFicheEvenementFragment ficheFragment = new SFFicheEvenementFragment();
					ficheFragment.evenement = evenement;
					ficheFragment.showDiscussion = true;
					((SFMainActivity) context).pushFragment(ficheFragment, true);
				}
				else if(this.forNote == true)
				{
					SFFicheEvenementFragment ficheFragment = new SFFicheEvenementFragment();
					ficheFragment.evenement = evenement;
					ficheFragment.showNote = true;
					((SFMainActivity) context).pushFragment(ficheFragment, true);
				}
				else if(this.forScore == true)
		    	{
		    		SFFicheEvenementFragment ficheFragment = new SFFicheEvenementFragment();
					ficheFragment.evenement = evenement;
					ficheFragment.showScore = true;
					((SFMainActivity) context).pushFragment(ficheFragment, true);
		    	}
				else
				{
					// No flag set, as from types 7 and 10: the sheet opens with no section
					// preselected.
					SFFicheEvenementFragment ficheFragment = new SFFicheEvenementFragment();
					ficheFragment.evenement = evenement;
					((SFMainActivity) context).pushFragment(ficheFragment, true);
				}
			}
		}
	};
}

/*
 * Binds each SFEvenement to an event row showing a type badge, the day and hour, the city, a
 * participant count or team cap with an icon, and a status label. getView reuses views through a
 * ViewHolder kept in the view's tag, inflating row_evenement only when no recycled view is given.
 * Every branch sets its widgets' text and visibility, so a recycled row shows nothing from the
 * event it showed before. Labels come from string resources through the activity, and dates use
 * the device's default locale.
 */
package fr.valvitia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.models.SFEvenement;
import fr.valvitia.utils.SFFonts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SFEvenementAdapter extends ArrayAdapter<SFEvenement> {

	private Activity context;
	private LayoutInflater mInflater;
	public List<SFEvenement> items;
	private DisplayImageOptions options;

	static class ViewHolder {
		TextView typeTextView;
		TextView dateTextView;
		TextView heureTextView;
		TextView participantsTextView;
		TextView lieuTextView;
		TextView etatTextView;
		ImageView cupImageView;

	}
	/**
	 * The resource id goes only to ArrayAdapter; getView always inflates row_evenement.
	 */
	public SFEvenementAdapter(Activity context, int resource,List<SFEvenement> items) {
		super(context, resource,items);
		this.context = context;
		this.items = items;
		mInflater = LayoutInflater.from(context);

		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.showImageOnFail(R.drawable.avatar_equipe).build();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.row_evenement, parent, false);
			holder = new ViewHolder();
			holder.typeTextView =(TextView)view.findViewById(R.id.typeTextView);
			holder.typeTextView.setTypeface(SFFonts.getHEEBOREGULAR(context));
			// Clips the type badge to its background's outline so the drawable's shape bounds the
			// label.
			holder.typeTextView.setClipToOutline(true);

			holder.dateTextView =(TextView)view.findViewById(R.id.dateTextView);
			holder.dateTextView.setTypeface(SFFonts.getHEEBOBOLD(context));

			holder.heureTextView =(TextView)view.findViewById(R.id.heureTextView);
			holder.heureTextView.setTypeface(SFFonts.getHEEBOREGULAR(context));

			holder.participantsTextView =(TextView)view.findViewById(R.id.participantsTextView);
			holder.participantsTextView.setTypeface(SFFonts.getHEEBOREGULAR(context));

			holder.lieuTextView =(TextView)view.findViewById(R.id.lieuTextView);
			holder.lieuTextView.setTypeface(SFFonts.getHEEBOREGULAR(context));

			holder.etatTextView =(TextView)view.findViewById(R.id.etatTextView);
			holder.etatTextView.setTypeface(SFFonts.getHEEBOREGULAR(context));

			holder.cupImageView =(ImageView)view.findViewById(R.id.cupImageView);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final SFEvenement evenement =  items.get(position);
		// Only an exact match with kTypePlaisir gets the plaisir badge; every other type value
		// falls through to the competition badge and label.
		if (evenement.getType()==SFMainActivity.kTypePlaisir) {
			holder.typeTextView.setBackgroundResource(R.drawable.backgroud_type_plaisir);
			holder.typeTextView.setText(context.getString(R.string.Plaisir));
		}else{
			holder.typeTextView.setBackgroundResource(R.drawable.background_type_competition);
			holder.typeTextView.setText(context.getString(R.string.Competition));
		}

		// The event date must match "yyyy-MM-dd HH:mm:ss" in full. On a ParseException the stack
		// trace is printed and date stays null, which blanks both the day and the hour below.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(evenement.getDateEvenement());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// "EEEE d MMMM" gives the full weekday, an unpadded day and the full month name; 09:30 is
		// shown by sdf_heure as "09h30".
		SimpleDateFormat sdf_day = new SimpleDateFormat("EEEE d MMMM");
		SimpleDateFormat sdf_heure = new SimpleDateFormat("HH'h'mm");
		if (date != null) {
			holder.dateTextView.setText(sdf_day.format(date));
			holder.heureTextView.setText(sdf_heure.format(date));
		} else {
			holder.dateTextView.setText("");
			holder.heureTextView.setText("");
		}

		holder.lieuTextView.setText(evenement.getVille());
		// The tournament check comes first, so a tournament with typeEvent 3 still shows the cup
		// and its team cap, for example 8 followed by the equipes_max string. A type 3 event shows
		// the defi icon with an empty participant line, and any other event hides the icon and
		// shows its participant count.
		if(evenement.isTournoi()) {
			holder.cupImageView.setVisibility(View.VISIBLE);
			holder.cupImageView.setImageResource(R.drawable.cup);
			holder.participantsTextView.setText(evenement.getNbEquipesMax()+" "+context.getString(R.string.equipes_max));
		}else if (evenement.getTypeEvent() == 3) {
			// challenge event
			holder.cupImageView.setVisibility(View.VISIBLE);
			holder.cupImageView.setImageResource(R.drawable.defi);
			holder.participantsTextView.setText("");
		}else {
			holder.participantsTextView.setText(evenement.getNbParticipants()+" "+context.getString(R.string.participants));
			holder.cupImageView.setVisibility(View.GONE);
		}

		// Ended takes precedence over started: an ended event reads TERMINE, a started one
		// EN_COURS, and any other A_VENIR. All three branches set the label visible.
		if(evenement.isEnd()){
			holder.etatTextView.setVisibility(View.VISIBLE);
			holder.etatTextView.setText(context.getString(R.string.TERMINE));
		} else if (!evenement.isEnd() && evenement.isStart()) {
			holder.etatTextView.setVisibility(View.VISIBLE);
			holder.etatTextView.setText(context.getString(R.string.EN_COURS));
		}else{
			holder.etatTextView.setVisibility(View.VISIBLE);
			holder.etatTextView.setText(context.getString(R.string.A_VENIR));
		}
		return view;
	}
}

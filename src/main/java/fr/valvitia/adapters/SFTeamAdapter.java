/*
 * Fills one list row per team with its logo, name and city, recycling rows through a ViewHolder
 * kept in the row tag so view lookups and fonts are set only on first inflate.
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
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.valvitia.R;
import fr.valvitia.models.SFTeam;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.webservices.SFWebServices;

import java.util.List;

/**
 * The Class SFTeamAdapter.
 */
public class SFTeamAdapter extends ArrayAdapter<SFTeam> {

	/** The m inflater. */
	private LayoutInflater mInflater;

	/** The items. */
	public List<SFTeam> items;
    private DisplayImageOptions options;

	private Activity context;

	/**
	 * The Class ViewHolder.
	 */
	static class ViewHolder {

		ImageView teamImageView;
		TextView messageTextView;
		TextView lieuTextView;
	}

	/**
	 * Instantiates a new list adapter.
	 * 
	 * @param context
	 *            the context
	 * @param resourceId
	 *            the resource id
	 * @param items
	 *            the items
	 */
	public SFTeamAdapter(Activity context, int resourceId,List<SFTeam> items) {
		super(context, resourceId, items);
		this.context = context;
		this.items = items;
		mInflater = LayoutInflater.from(context);

        // Shared by every row: the team placeholder shows while a logo loads and again if the load
        // fails, and loaded logos are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.avatar_equipe)
                .showImageOnFail(R.drawable.avatar_equipe)
                .build();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_team, parent, false);

			holder = new ViewHolder();
			holder.teamImageView = (ImageView) convertView.findViewById(R.id.teamImageView);
            // Clips the logo to the view's outline; this call exists only from API level 21.
            holder.teamImageView.setClipToOutline(true);
            holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
			holder.messageTextView.setTypeface(SFFonts.getHEEBOBOLD(context));

            holder.lieuTextView = (TextView) convertView.findViewById(R.id.lieuTextView);
            holder.lieuTextView.setTypeface(SFFonts.getHEEBOREGULAR(context));

			// Stored so a recycled row finds its views without searching the layout again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SFTeam team = items.get(position);

        // Every row requests its logo, with no test for an empty or "null" name, so the URL is
        // always the image base, then "/", then getLogo(); a failed load shows the placeholder.
        ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage+"/"+team.getLogo(),
                holder.teamImageView, options);

		holder.messageTextView.setText(team.getName());
        // The city is set as given, with no visibility change, so a null or empty city leaves the
        // text blank.
        holder.lieuTextView.setText(team.getCity());

		return convertView;
	}
}

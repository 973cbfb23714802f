/*
 * Fills one list row per player: a round-clipped avatar loaded from the image server, or a default
 * picked by the player's sex, then the full name, the city with its pin icon, and a short position
 * label with a captain mark. Rows are recycled through a ViewHolder kept in the row's tag, so
 * fonts and outline clipping are set only when a row is first inflated. Every later step in
 * getView sets each view's image, text or visibility again, so no value carries over from the
 * player the row showed before.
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
import fr.valvitia.models.SFPlayer;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.webservices.SFWebServices;

import java.util.List;

/**
 * The Class SFPlayerAdapter.
 */
public class SFPlayerAdapter extends ArrayAdapter<SFPlayer> {

	/** The m inflater. */
	private LayoutInflater mInflater;

	/** The items. */
	public List<SFPlayer> items;
    /**
     * Built once in the constructor and shared by every row. It keeps loaded images in memory and
     * on disk, and shows the male default avatar when a load fails, whatever the player's sex.
     */
    private DisplayImageOptions options;

	private Activity context;

	/**
	 * The Class ViewHolder.
	 */
	static class ViewHolder {

		ImageView playerImageView;
		ImageView lieuImageView;
		TextView messageTextView;
		TextView lieuTextView;
		TextView posteTextView;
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
	public SFPlayerAdapter(Activity context, int resourceId,List<SFPlayer> items) {
		// The same list goes to the superclass, which counts rows from it, while getView reads
		// rows from items; the two agree only while items still refers to that list.
		super(context, resourceId, items);
		this.context = context;
		this.items = items;
		mInflater = LayoutInflater.from(context);

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.avatar_homme)
                .build();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_player, parent, false);

			holder = new ViewHolder();
			holder.playerImageView = (ImageView) convertView.findViewById(R.id.playerImageView);
            // Clips the drawn picture to the view's outline; setClipToOutline exists only from API
            // level 21.
            holder.playerImageView.setClipToOutline(true);
            holder.lieuImageView = (ImageView) convertView.findViewById(R.id.lieuImageView);
			holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
			holder.messageTextView.setTypeface(SFFonts.getHEEBOBOLD(context));

            holder.lieuTextView = (TextView) convertView.findViewById(R.id.lieuTextView);
            holder.lieuTextView.setTypeface(SFFonts.getHEEBOREGULAR(context));

            holder.posteTextView = (TextView) convertView.findViewById(R.id.posteTextView);
            holder.posteTextView.setTypeface(SFFonts.getHEEBOBOLD(context));
            // The holder is stored in the tag so a recycled row skips the findViewById lookups and
            // typeface setup above.
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rows are read from items by position, so position must be below items.size().
		SFPlayer player = items.get(position);

        // Sex 1 falls back to the female default avatar; any other value, 0 included, falls back
        // to the male one.
        if (player.getSexe() == 1) {
            // An image counts as present only if it is non-null, non-empty and not the literal
            // text "null". The URL is the image base, then "/", then the file name; for example,
            // a.jpg gives kUrlImage + "/a.jpg".
            if (player.getProfileImg() != null && player.getProfileImg().length() > 0 && !player.getProfileImg().equals("null")) {
                ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage+"/"+player.getProfileImg(),
                        holder.playerImageView, options);
            } else {
                holder.playerImageView.setImageResource(R.drawable.avatar_fille);
            }
        }
        else {
            if (player.getProfileImg() != null && player.getProfileImg().length() > 0 && !player.getProfileImg().equals("null")) {
                ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage+"/"+player.getProfileImg(),
                        holder.playerImageView, options);
            } else {
                holder.playerImageView.setImageResource(R.drawable.avatar_homme);
            }
        }

		holder.messageTextView.setText(player.getFirstname()+" "+player.getLastname());

		// The city uses the same presence test as the image. When it is absent, the text and the
		// pin go INVISIBLE rather than GONE, so they still take up their space in the row.
		if (player.getCity() != null && player.getCity().length() > 0 && !(player.getCity().equals("null"))) {
            holder.lieuTextView.setText(player.getCity());
            holder.lieuTextView.setVisibility(View.VISIBLE);
            holder.lieuImageView.setVisibility(View.VISIBLE);
        }
        else {
            holder.lieuTextView.setVisibility(View.INVISIBLE);
            holder.lieuImageView.setVisibility(View.INVISIBLE);
        }

        // The label shows for posts 1 to 10 and for any captain. For example, post 6 with captain
        // set gives "MDC (C)", and post 0 with captain set reaches the last branch and shows the
        // Capitaine string.
        if (player.getPosteId() > 0 || player.isCaptain()) {
            // a recycled row may have hidden this view
            holder.posteTextView.setVisibility(View.VISIBLE);
            int posteId = player.getPosteId();

            if (posteId == 1) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("G (C)");
                } else {
                    holder.posteTextView.setText("G");
                }
            }
            else if (posteId == 2) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("DC (C)");
                } else {
                    holder.posteTextView.setText("DC");
                }
            }
            else if (posteId == 3) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("DD (C)");
                } else {
                    holder.posteTextView.setText("DD");
                }
            }
            else if (posteId == 4) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("DG (C)");
                } else {
                    holder.posteTextView.setText("DG");
                }
            }
            else if (posteId == 5) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("MC (C)");
                } else {
                    holder.posteTextView.setText("MC");
                }
            }
            else if (posteId == 6) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("MDC (C)");
                } else {
                    holder.posteTextView.setText("MDC");
                }
            }
            else if (posteId == 7) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("MOC (C)");
                } else {
                    holder.posteTextView.setText("MOC");
                }
            }
            else if (posteId == 8) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("MD (C)");
                } else {
                    holder.posteTextView.setText("MD");
                }
            }
            else if (posteId == 9) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("MG (C)");
                } else {
                    holder.posteTextView.setText("MG");
                }
            }
            else if (posteId == 10) {
                if (player.isCaptain()) {
                    holder.posteTextView.setText("BU (C)");
                } else {
                    holder.posteTextView.setText("BU");
                }
            }
            else {
                // A post above 10 held by a non-captain has no label, so it is hidden as for a
                // player with no post.
                if (player.isCaptain()) {
                    // Reached by a captain whose post is 0, negative or above 10, so the label is
                    // the captain word alone.
                    holder.posteTextView.setText(context.getString(R.string.Capitaine));
                } else {
                    holder.posteTextView.setVisibility(View.GONE);
                }
            }
        } else {
            // Non-captains without a positive post hide the label with GONE, which also frees its
            // space in the row.
            holder.posteTextView.setVisibility(View.GONE);
        }

		return convertView;
	}
}

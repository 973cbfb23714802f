/*
 * Binds each SFMessage in the list to a discussion row showing the sender's avatar, full name,
 * formatted send time and message text. getView inflates row_discussion only when no recycled view
 * is passed in, keeps the child views in a ViewHolder stored as the view's tag, and then sets
 * every field so a reused row keeps nothing from its previous message. Avatars load asynchronously
 * through the ImageLoader singleton, using the caching options built once in the constructor.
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
import fr.valvitia.models.SFMessage;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.webservices.SFWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SFDiscussionAdapter extends ArrayAdapter<SFMessage> {

	private Activity context;
	private LayoutInflater mInflater;
	private DisplayImageOptions options;
	public List<SFMessage> items;


	static class ViewHolder {
		ImageView profilImageView;
		TextView dateTextView;
		TextView nameTextView;
		TextView messageTextView;
	}
	/**
	 * The resource id is only passed to ArrayAdapter; getView always inflates row_discussion.
	 */
	public SFDiscussionAdapter(Activity context, int resource,List<SFMessage> items) {
		super(context, resource,items);
		this.context = context;
		this.items = items;
		mInflater = LayoutInflater.from(context);
		
		// A failed download falls back to avatar_homme whatever the sender's sexe value, while a
		// missing image name gets a sex-specific drawable in getView.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.showImageOnFail(R.drawable.avatar_homme).build();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.row_discussion, parent, false);
			holder = new ViewHolder();
			holder.profilImageView =(ImageView)view.findViewById(R.id.profilImageView);
			// Clips the avatar to the view's outline so the picture takes the shape of its
			// background.
			holder.profilImageView.setClipToOutline(true);
			holder.nameTextView =(TextView)view.findViewById(R.id.nameTextView);
			holder.nameTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(context));
			
			
			holder.dateTextView =(TextView)view.findViewById(R.id.dateTextView);
			holder.dateTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(context));
			
			holder.messageTextView =(TextView)view.findViewById(R.id.messageTextView);
			holder.messageTextView.setTypeface(SFFonts.getHEEBOSEMIBOLD(context));
			
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		SFMessage message =  items.get(position);

		// A sexe of 1 gets avatar_fille as the placeholder and any other value gets avatar_homme.
		// The image URL is kUrlImage, then "/", then the stored file name.
		if (message.getSexe()==1) {
			// A profile image name that is null, empty or the literal text "null" counts as no
			// image.
			if (message.getProfilImg() !=null && message.getProfilImg().length()>0 && !message.getProfilImg().equals("null")) {
				ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage+"/"+message.getProfilImg(), holder.profilImageView,options);

			}else{
				holder.profilImageView.setImageResource(R.drawable.avatar_fille);
			}
		}else{
			if (message.getProfilImg() !=null && message.getProfilImg().length()>0 && !message.getProfilImg().equals("null")) {
				ImageLoader.getInstance().displayImage(SFWebServices.kUrlImage+"/"+message.getProfilImg(),holder.profilImageView, options);

			}else{
				holder.profilImageView.setImageResource(R.drawable.avatar_homme);
			}
		}
		
		holder.nameTextView.setText(message.getFirstname()+" "+message.getLastname());

		// Both formatters use the device's default locale and time zone, so month names and hours
		// follow the device settings.
		SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// parse the string into Date object
		Date date = null;
		try {
			// Only the first 19 characters (yyyy-MM-ddTHH:mm:ss) are parsed, so fractions or a
			// zone suffix are dropped; a missing date or one shorter than 19 is left null too.
			date = sdfSource.parse(message.getDate().substring(0, 19));
		} catch (ParseException | NullPointerException | StringIndexOutOfBoundsException e) {
			// unparseable, missing or short date: left null
		}

		// create SimpleDateFormat object with desired date format
		SimpleDateFormat sdfDestination = new SimpleDateFormat("HH'h'mm '-' dd MMMM");
		// format the date for display
		if (date != null) {
			// A parsed time of 14:05 shows as "14h05 - " followed by the day number and the full
			// month name.
			holder.dateTextView.setText(sdfDestination.format(date));
		} else {
			// Clearing the text keeps a recycled row from showing the previous message's date.
			holder.dateTextView.setText("");
		}
		
		holder.messageTextView.setText(message.getMessage());
		return view;
	}

}

/*
 * Backs a drag-and-drop list of news feeds. The constructor reads the saved comma-separated feed
 * keys into FeedOrder and looks up a description for each key in FeedSettings.feedData. The list
 * view calls drop to reorder the keys in memory, and each drop is reported to an optional
 * listener; saveFeedsOrder writes the current order back to shared preferences under feedKey. Each
 * row shows the key, its description, a drag handle and, when enabled, a remove button that asks
 * for confirmation, saves the order, removes the key and reloads the list.
 */
package it.lannorio.feedsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortListView;

import it.lannorio.globals.Globals;
import it.lannorio.newsengine.R;
import it.lannorio.utils.LocaleDetect;
import it.lannorio.utils.MyLog;
import it.lannorio.utils.Utils;

import java.util.HashMap;

/**
 * Gets drop and remove callbacks from DragSortListView, and its own onClick handles taps on each
 * row's drag handle.
 */
public class FeedSettingsAdapter extends BaseAdapter implements DragSortListView.DropListener,
		DragSortListView.RemoveListener, View.OnClickListener {

	private LayoutInflater mInflater;
	/**
	 * Maps a feed key to the description shown under its name; keys with no data have no entry, so
	 * getView sets null text for them.
	 */
	HashMap<String, String> feedDescs;
	private SharedPreferences prefs;
	private Context context;
	private String[] feedsInfo;
	private boolean oldcode = false;
	/**
	 * Current row order, one feed key per row; it stays null when no feeds are saved, and getCount
	 * then reports zero rows.
	 */
	String FeedOrder[];
	/**
	 * Preference key under which the order is read and written by saveFeedsOrder.
	 */
	private String feedKey;
	/**
	 * Controls whether each row shows its remove button.
	 */
	private boolean removeButton=false;
	/**
	 * Notified after every drop; only one listener is held at a time.
	 */
	private FeedSettingsOrderChangeListener orderChangeListener;
 
	public FeedSettingsAdapter(Context context) {

		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		prefs = Globals.getInstance().getSharedPrefs(context);

		MyLog.d("preferences", "FeedSettingsAdapter constructor");
		feedDescs = new HashMap<String, String>();
		
		if (oldcode){
			getFeedsInfo();
			FeedOrder = new String[feedsInfo.length / 3];
	
			for (int i = 0; i < feedsInfo.length; i += 3) {
				feedDescs.put(feedsInfo[i], feedsInfo[i + 1]);
	
			}
	
			String feedsKeysString = prefs.getString(feedKey, null);
	
			if (feedsKeysString == null
					|| feedsKeysString.split(",").length > feedsInfo.length / 3) {
	
				feedsKeysString = feedsInfo[0];
	
				for (int i = 3; i < feedsInfo.length; i += 3) {
					feedsKeysString = feedsKeysString + "," + feedsInfo[i];
	
				}
	
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString(feedKey, feedsKeysString);
				ed.commit();
	
			}
	
			String[] feedsKeys = feedsKeysString.split(",");
	
			int c = 0;
			for (String fk : feedsKeys) {
	
				FeedOrder[c] = fk;
				c++;
			}
		}
		else {
			FeedSettings feedSettings = new FeedSettings(context); 
			// Set before the early return below, so feedKey is known even when no feeds are saved.
			feedKey = "EnabledFEEDS";
			removeButton = feedSettings.removeButton;
			
			// A missing or empty value returns early and leaves FeedOrder null; a value of "a,b,c"
			// gives three rows.
			String feedsKeysString = prefs.getString("EnabledFEEDS", "");
			if (feedsKeysString==null || "".equals(feedsKeysString))
				return;
			
			FeedOrder = feedsKeysString.split(",");
			
			// The description is the first element of a key's feedData entry; keys with no entry
			// or an empty array get no description.
			if (null !=feedSettings.feedData)
				for (String f : FeedOrder){
					if (f != null) {
						String v[] = feedSettings.feedData.get(f);
						MyLog.d("Settings","f: "+f);
						if (v!=null && v.length>0) {
							MyLog.d("Settings","f: "+feedSettings.feedData.get(f)[0]);
							feedDescs.put(f,feedSettings.feedData.get(f)[0]);
						}
					}
				}
		}

	}
	
	/**
	 * Method that checks if the preferences saved are valid
	 * @return true if valid
	 */
	public boolean checkValidPreferences() {
		SharedPreferences prefs = Globals.getInstance().getSharedPrefs(context);
		
		if (oldcode){
			for (int i = 0; i < feedsInfo.length; i += 3) {
				if (prefs.getBoolean(feedsInfo[i], false))
					return true;
			}
	
			return false;
		}
		else {
			// FeedOrder holds one key per slot, so every key is checked. With no saved feeds it
			// is null and nothing is enabled.
			for (int i = 0; FeedOrder != null && i < FeedOrder.length; i++) {
				if (prefs.getBoolean(FeedOrder[i], false))
					return true;
			}
	
			return false;
		}
		
		
	}

	/**
	 * Moves the key at from to to and shifts the keys in between by one. With [a,b,c,d], drop(1,3)
	 * gives [a,c,d,b] and drop(3,1) gives [a,d,b,c]. When from equals to, nothing moves.
	 */
	@Override
	public void drop(int from, int to) {
		if(from < to) {
			String temp = FeedOrder[from];
			for(int i=from; i<to; i++) {
				FeedOrder[i] = FeedOrder[i+1];
			}
			FeedOrder[to] = temp;
			notifyDataSetChanged();
		} else if(to < from) {
			String temp = FeedOrder[from];
			for(int i=from-1; i>=to; i--) {
				FeedOrder[i+1] = FeedOrder[i];
			}
			FeedOrder[to] = temp;
			notifyDataSetChanged();
		}
		
		
		// The listener is called even when from equals to. The new order lives only in FeedOrder
		// until saveFeedsOrder writes it.
		if (orderChangeListener!=null) orderChangeListener.onOrderChanged();
	}

	@Override
	public int getCount() {
		if (oldcode){
			return feedsInfo==null ? 0 : feedsInfo.length / 3;
		}
		else {
			return FeedOrder==null ? 0 : FeedOrder.length ;
		}
	}

	/**
	 * Loads feed definitions from string-array resources, where entries come in groups of three
	 * and the first entry of each group is the feed key; it also stores an enabled list that
	 * includes every key.
	 */
	public void getFeedsInfo() {
		// look up the supported languages array
		int wantedFeedsID = context.getResources().getIdentifier(
				"supportedLanguagesValues", "array",
				context.getPackageName());
		SharedPreferences prefs = Globals.getInstance()
				.getSharedPrefs(context);
		MyLog.d("preferences", "getFeedsInfo");
		//if its not zero, something searched
		if (wantedFeedsID != 0) {
			
			// extracting the one searched
			String[] wantedFeedsList = context.getResources()
					.getStringArray(wantedFeedsID);

			MyLog.d("preferences", "getFeedsInfo " + wantedFeedsList.length);

			if (wantedFeedsList.length > 0) {
				if (wantedFeedsList.length > 1) removeButton=true;
				
		        String feedResName = "feedsInfo_no_loc";

				
				String pk = prefs.getString("Language", "");
				MyLog.d("Pref Settings language",pk);
				// A Language value with no ';' is treated as one locale; otherwise each
				// ';'-separated part is loaded and their arrays are concatenated into feedsInfo.
				String langs [] = pk.split(";");
				if (langs.length < 2) { 
					String ll = langs[0];
					LocaleDetect.DetectedLocale loc = LocaleDetect.autoDetectLocale(context, ll);
					String prefsName = "RSSFEEDS";
					if (loc!=null){
						prefsName = loc.rssFeedsPrefName;
						feedResName = loc.feedResName;
					}
					
					context.getResources().getStringArray(R.array.supportedLocalizationsFeeds);
	 
					feedKey = prefsName;
	
					feedsInfo = context.getResources().getStringArray(
							context.getResources().getIdentifier(
									feedResName,
									"array", context.getPackageName())); 
	
					SharedPreferences.Editor ed = prefs.edit();
					String k = prefs.getString(prefsName, null); 
					// When a list is already stored, only keys that have no preference yet are
					// appended and switched on, so earlier choices are kept.
					if (k != null) { // exists
	
						for (int i = 0; i < feedsInfo.length; i += 3) {
	
							if (!prefs.contains(feedsInfo[i])) { 
								k = k + "," + feedsInfo[i];
								ed.putBoolean(feedsInfo[i], true);
								ed.putString(prefsName, k);
								ed.commit(); 
							}
						}
					} else {

						// With no stored list, every key is switched on and all keys are joined
						// with commas, for example "k1,k2,k3".
						k = feedsInfo[0];
						ed.putBoolean(feedsInfo[0], true);
		
						for (int i = 3; i < feedsInfo.length; i += 3) {
							k = k + "," + feedsInfo[i];
							ed.putBoolean(feedsInfo[i], true);
						} 
						ed.putString(prefsName, k);
						ed.commit();
		
					}
				}
				else {
					feedKey = pk;
					//multilanguages
					String k = prefs.getString(pk, null); 
					
					SharedPreferences.Editor ed = prefs.edit();
					

					
					// First run for this language set: the key lists of all languages are joined
					// in language order and stored under the Language value itself.
					if (k==null){
						k="";
						for (String ll : langs) {
							MyLog.d("PrefsMulti", "lang: " + ll);
							
							LocaleDetect.DetectedLocale loc = LocaleDetect.autoDetectLocale(context, ll);
							if(loc != null) {
								feedResName = loc.feedResName;
							}
							
							String[] fi= context.getResources().getStringArray(
									context.getResources().getIdentifier(
											feedResName,
											"array", context.getPackageName()));

							if ("".equals(k))
								k = fi[0];
							else k = k +"," + fi[0];
							ed.putBoolean(fi[0], true);
							
							for (int i = 3; i < fi.length; i += 3) {
								k = k + "," + fi[i];
								ed.putBoolean(fi[i], true);
							} 
							if (feedsInfo==null)
								feedsInfo=fi;
							else
								feedsInfo = Utils.concat(feedsInfo, fi);
						}
						ed.putString(feedKey, k);
						MyLog.d("FASTNEWS", "feedKeys not null "+k);
						ed.commit();
					} else {
						for (String ll : langs) {
							LocaleDetect.DetectedLocale loc = LocaleDetect.autoDetectLocale(context, ll);
							if(loc != null) {
								feedResName = loc.feedResName;
							}
							String[] fi= context.getResources().getStringArray(
									context.getResources().getIdentifier(
											feedResName,
											"array", context.getPackageName()));
							// Keys a language adds after the first run are appended to the stored
							// list and enabled; keys already present are left as they are.
							for (int i = 0; i < fi.length; i += 3) {
								if (!prefs.contains(fi[i])) { 
									k = k + "," + fi[i];
									ed.putBoolean(fi[i], true);
									ed.putString(feedKey, k);
									ed.commit(); 
								}
							}
							if (feedsInfo==null)
								feedsInfo=fi;
							else
								feedsInfo = Utils.concat(feedsInfo, fi);
	
						}						
		
					}
				}
				
			}
		}
		
	}

	@Override
	public Object getItem(int pos) {
		// Returns the feed key shown in that row.
		if (oldcode)
			return feedsInfo==null ? null : feedsInfo[pos * 3];
		else
			return FeedOrder==null ? null :  FeedOrder[pos];
	}

	@Override
	public long getItemId(int pos) {
		// Ids are plain positions, so they do not follow a feed when it is dragged.
		return pos;
	}

	@Override
	public void onClick(View v) {
		// Tapping the drag handle does not move it; it only shows a hint that the icon must be
		// dragged.
		if (v.getId() == R.id.drag)
			Toast.makeText(context, R.string.toast_drag_icon_to_change_order,
					Toast.LENGTH_SHORT).show();
	}

	// resource view holder
	public static class viewHolder {
		View drag;
		TextView tvName, tvDesc;
		String fName;
	}

	@Override
	public void remove(int which) {
		if (which >= 0) {
			int length = this.FeedOrder.length;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null) 
			convertView = mInflater.inflate(R.layout.feedsettings_list_item,null);
		
		viewHolder holder = (viewHolder) convertView.getTag();
		
		// A recycled view whose holder belongs to a different key gets a new holder, so fName
		// always matches the key shown.
		if (holder==null || holder.fName==null || !holder.fName.equals(FeedOrder[position])) {
			holder = new viewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.feedName);
			holder.tvDesc = (TextView) convertView
					.findViewById(R.id.feedDescription);
			holder.drag = convertView.findViewById(R.id.drag);
			holder.fName = FeedOrder[position];
			convertView.setTag(holder);
		}
		
		holder.tvName.setText(FeedOrder[position]);

		holder.tvDesc.setText(feedDescs.get(FeedOrder[position]));
		// Drag handle taps go to this adapter's onClick.
		holder.drag.setOnClickListener(this);
		
		// Captured so the dialog callbacks below refer to the key this row showed when it was
		// bound.
		final String myFeed = FeedOrder[position];
		
		ImageButton remove = (ImageButton) convertView.findViewById(R.id.removeFeedItem);
		
		// With remove disabled, the button is hidden and takes no space.
		if (!removeButton)
			remove.setVisibility(View.GONE);
		else {
			remove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ask for confirmation before removing the feed
					new AlertDialog.Builder(context)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(R.string.SettingsRemoveFeed)
							.setMessage(
									String.format( 
											context.getResources()
											.getString(
													R.string.SettingsRemoveFeedMessage),
											myFeed))
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Persists any order changed by dragging before the
											// key is removed.
											saveFeedsOrder();
											String fkeys = FeedSettings.removeFromFeedKey(context, myFeed);
											//if something gone wrong will return null
											if (fkeys!=null){
												// The rows are rebuilt from the returned
												// comma-separated list; when it is null, the old
												// order stays on screen.
												FeedOrder = fkeys.split(",");
												notifyDataSetChanged();
											}
										}

									}).setNegativeButton(android.R.string.no,null).show();
				}
						});
		}
		
		return convertView;
	}
	
	

	/**
	 * Joins the keys with commas, so [a,d,b,c] is stored as "a,d,b,c". It reads FeedOrder[0], so
	 * FeedOrder must be non-null and non-empty. commit writes synchronously.
	 */
	public void saveFeedsOrder() {
		SharedPreferences.Editor ed = prefs.edit();
		String k = FeedOrder[0];

		for (int i = 1; i < FeedOrder.length; i++) {
			k = k + "," + FeedOrder[i];
		}

		ed.putString(feedKey, k);
		ed.commit();
		
		MyLog.d("Feed Settings","saveFeedsOrder " + feedKey + ": "+k);
	}
	
	public FeedSettingsOrderChangeListener getOrderChangeListener() {
		return orderChangeListener;
	}

	public void setOrderChangeListener(
			FeedSettingsOrderChangeListener orderChangeListener) {
		this.orderChangeListener = orderChangeListener;
	}

}

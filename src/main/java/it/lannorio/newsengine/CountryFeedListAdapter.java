/*
 * Backs an expandable list whose groups are supported languages and whose children are each
 * language's feeds, each with a checkbox bound to a boolean preference. The constructor reads the
 * languages and, for each one, a string array named in supportedLocalizationsFeeds, keeping two of
 * every three entries as key and title pairs in one flat list. filterText swaps mCountries and
 * mFeeds for filtered copies or back to the originals. Every getter reads through those two
 * fields, so they must stay equal in length and matched by index. Checking a box writes its
 * preference and calls FeedSettings.ensureFeedIsInEnabledSet.
 */
package it.lannorio.newsengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.lannorio.feedsettings.FeedSettings;
import it.lannorio.utils.MyLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CountryFeedListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * The lists currently shown. While unfiltered they are the same objects as the originals,
     * which filterText compares by identity.
     */
    private ArrayList<String> mCountries;
    private ArrayList<List<String>> mFeeds;
    private ArrayList<String> originalCountries;
    private ArrayList<List<String>> originalFeeds;
    /**
     * -1 marks the size as unresolved until the constructor picks a preference value or the
     * default.
     */
    private float fontsize = -1.0f;
    SharedPreferences prefs;

    public CountryFeedListAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources res = mContext.getResources();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        originalCountries = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.supportedLanguages)));
        // After this removal, language i pairs with resIds[i+1], so the feed array names below are
        // read one index further on.
        originalCountries.remove(0); //remove sistema
        mCountries = originalCountries;
        originalFeeds = new ArrayList<>();
        String[] resIds = res.getStringArray(R.array.supportedLocalizationsFeeds);
        for (int i=0; i < originalCountries.size(); ++i) {
            // Looks up each feed array by name; resIds needs at least one more entry than the
            // languages that remain.
            String[] strList = res.getStringArray(res.getIdentifier(resIds[i+1], "array", mContext.getPackageName()));
            ArrayList<String> cList = new ArrayList<String>(strList.length / 3);
            // Only whole triples count. An array of 7 entries gives 2 triples and keeps entries 0,
            // 1, 3 and 4; entries 2, 5 and 6 are dropped.
            for(int j = 0; j < strList.length / 3; ++j) {
                cList.add(strList[j*3]);
                cList.add(strList[j*3+1]);
            }
            originalFeeds.add(cList);
        }
        mFeeds = originalFeeds;
        // The size is stored as a string. "-1", an absent key or an unparsable value all leave
        // fontsize at -1.
        String pfs = prefs.getString("fontSize", "-1");
        if (!"-1".equals(pfs)) {
            int fs;
            try {
                fs = Integer.parseInt(pfs);
                fontsize = fs;
            } catch (Exception e){}
        }
        if (fontsize != -1) {
            // Children are drawn 2 sp above the chosen size, and headers add another 2.
            fontsize += 2;
        } else {
            final float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
            TextView tv = new TextView(mContext);
            // Converts a plain TextView's default size from pixels to sp: 42 px at scaledDensity 3
            // gives 14, plus 2, which is 16 sp.
            fontsize = tv.getTextSize() / scaledDensity + 2;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Child c's title sits at index 2c+1 in the flat list; child 2, for example, reads index
        // 5.
        return (mFeeds.get(groupPosition)).get(childPosition*2+1);
    }

    public String getChildPrefKey(int groupPosition, int childPosition) {
        // The preference key sits just before its title, at index 2c.
        return (mFeeds.get(groupPosition)).get(childPosition*2);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids stay distinct only while a group has fewer than 1000 children; group 3, child 7
        // gives 3007.
        return groupPosition*1000+childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            // Views are inflated only when no recycled view is offered; reused views get all their
            // fields reset below.
            convertView = mLayoutInflater.inflate(R.layout.activity_country_feed_list_item, null);
        }
        TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
        txtListChild.setText(childText);
        txtListChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);

        CheckBox cc = (CheckBox) convertView.findViewById(R.id.feedCheckBox);
        // Clears the listener before setChecked, so that a recycled row's old listener does not
        // write this row's state into another feed's preference.
        cc.setOnCheckedChangeListener(null);
        // Let's make sure that this is using the preference.
        cc.setChecked(prefs.getBoolean(getChildPrefKey(groupPosition, childPosition), false));
        // Captured as final so the listener writes to the key of the row it was bound to.
        final String myFeed = getChildPrefKey(groupPosition, childPosition);
        cc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(myFeed, isChecked);
                // The change is written synchronously before FeedSettings is called with the same
                // preferences.
                edit.commit();
                FeedSettings.ensureFeedIsInEnabledSet(mContext, prefs, myFeed);
                MyLog.d("FASTNEWS", "OnChecked : " + myFeed + " val: " + Boolean.toString(isChecked));
            }
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each child takes two entries in the flat list, so the count is half its size.
        return ((mFeeds.get(groupPosition)).size() / 2);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCountries.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mCountries.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // a language keeps its place in the unfiltered list as id while a filter hides others
        return originalCountries.indexOf(mCountries.get(groupPosition));
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.activity_country_feed_list_group, null);
        }
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
        // Headers are 2 sp larger than child rows and bold.
        lblListHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize + 2);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Group ids stay with their language across filtering; child ids are positions within
        // the group.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void filterText(String filter) {
        if (filter != null && !"".equals(filter)) {
            // Lowercasing both sides makes the match case-insensitive.
            String s = filter.toLowerCase();

            mCountries = new ArrayList<String>();
            mFeeds = new ArrayList<List<String>>();

            for (int i = 0; i < originalCountries.size(); i++) {
                ArrayList<String> tFeeds = new ArrayList<String>();
                List<String> feeds = originalFeeds.get(i);
                // Feeds are stored as (preference key, title) pairs; keep pairs together.
                for (int j = 0; j + 1 < feeds.size(); j += 2) {
                    // Only titles are matched, never the preference keys.
                    if (feeds.get(j + 1).toLowerCase().contains(s)) {
                        tFeeds.add(feeds.get(j));
                        tFeeds.add(feeds.get(j + 1));
                    }
                }
                // Languages with no matching feed drop out of the list.
                if (tFeeds.size() > 0) {
                    mCountries.add(originalCountries.get(i));
                    mFeeds.add(tFeeds);
                }
            }
            notifyDataSetChanged();
        } else {
            // Compares by identity, so clearing a filter that is already clear does not notify the
            // list again.
            if (mCountries != originalCountries || mFeeds != originalFeeds) {
                mCountries = originalCountries;
                mFeeds = originalFeeds;
                notifyDataSetChanged();
            }
        }
    }
}

/*
 * Binds the items of one feed to recycled list rows. The feed is picked by index idx from the
 * hosting activity's state. onCreateViewHolder inflates the theme's row layout. onBindViewHolder
 * fills in the title, date and category, and decides whether to fetch the thumbnail from the
 * activity's imagesLoad setting and the current Wi-Fi state. getItemCount reports the feed's size.
 * Binding and counting both read the activity's live state on every call, so the adapter keeps no
 * copy of the items.
 */
package it.lannorio.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import it.lannorio.globals.ListViewHolder;
import it.lannorio.globals.ThemeVariables;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.models.FeedItem;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

public class SingleFeedAdapter extends FeedBaseAdapter {

    /**
     * Position of the feed within act.state.feeds; every lookup reads that slot again, so it must
     * be a valid index of feeds.
     */
    private int idx;
    private LannorioRssReaderActivity act;
    public final ThemeVariables themeVariables;

    public SingleFeedAdapter(Activity activity, int idx) {
        this.idx = idx;
        // The cast requires the host to be a LannorioRssReaderActivity; any other Activity throws
        // ClassCastException here.
        this.act = (LannorioRssReaderActivity) activity;
        // Row layout, thumbnail look and font size follow the theme settings.
        themeVariables = new ThemeVariables(activity);
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row;

        row = themeVariables.inflater.inflate(
                themeVariables.rowLayout, parent, false);
        return new ListViewHolder(this, row);
    }

    @Override
    public void onBindViewHolder(final FeedBaseViewHolder holderBase, int position) {

        // Same null chain as getItemCount; when any link is null the method returns without
        // touching the row.
        if(act.state!=null && act.state.feeds.get(idx)!=null && act.state.feeds.get(idx).feedData!=null && act.state.feeds.get(idx).feedData.feed!=null){
            FeedItem feedItem = act.state.feeds.get(idx).feedData.feed.get(position);
            holderBase.tv1.setText(feedItem.Title);
            holderBase.tv1.setTextColor(Color.BLACK);
            holderBase.tvCat.setTextColor(Color.BLACK);
            holderBase.tvDate.setTextColor(Color.BLACK);
            // Rows are recycled, so a missing date or category clears the one shown before.
            if (feedItem.PubDate != null) {
                holderBase.tvDate.setText(feedItem.PrettyPubDate);
            } else {
                holderBase.tvDate.setText("");
            }
            if (feedItem.Category != null) {
                holderBase.tvCat.setText(feedItem.Category);
            } else {
                holderBase.tvCat.setText("");
            }

            // A fontsize of -1 keeps the sizes from the layout. Otherwise category and date are
            // set 4 sp smaller than the title: fontsize 18 gives an 18 sp title and a 14 sp date
            // and category.
            if(themeVariables.fontsize!=-1){
                holderBase.tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, themeVariables.fontsize);
                holderBase.tvCat.setTextSize(TypedValue.COMPLEX_UNIT_SP, themeVariables.fontsize-4);
                holderBase.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, themeVariables.fontsize-4);
            }

            if (feedItem.Img != null) {

                // imagesLoad "Y" always downloads and "N" never does. "W" downloads only while a
                // Wi-Fi network is connected. Any other value keeps this initial true.
                boolean downloadImage = true;
                if (act.imagesLoad.equals("Y")) {
                    downloadImage = true;
                } else if (act.imagesLoad.equals("N")) {
                    downloadImage = false;
                } else if (act.imagesLoad.equals("W")) {
                    // No Wi-Fi hardware, no connectivity service or no Wi-Fi network info each
                    // lead to no download.
                    PackageManager pm = act.getPackageManager();
                    if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo;
                        if (cm == null) {
                            networkInfo = null;
                        } else {
                            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        }
                        if (networkInfo == null) {
                            downloadImage = false;
                        } else {
                            downloadImage = networkInfo.isConnected();
                        }
                    } else {
                        downloadImage = false;
                    }
                }

                if (downloadImage) {
                    themeVariables.loadImage(act, holderBase.iv, feedItem.Img);
                } else {
                    // Images are not downloaded now: the row must not keep a previous row's image.
                    Picasso.get().cancelRequest(holderBase.iv);
                    holderBase.iv.setVisibility(View.GONE);
                    holderBase.iv.setImageBitmap(null);
                }
            } else {
                // With no image URL the view is cleared as in the no-download case, and its
                // padding is also reset to zero.
                Picasso.get().cancelRequest(holderBase.iv);
                holderBase.iv.setVisibility(View.GONE);
                holderBase.iv.setImageBitmap(null);
                holderBase.iv.setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so ids move whenever items shift.
        return position;
    }

    @Override
    public int getItemCount() {
        // Every link from state down to the item list is checked; if any is null the list reports
        // zero rows.
        if(act.state!=null && act.state.feeds.get(idx)!=null && act.state.feeds.get(idx).feedData!=null && act.state.feeds.get(idx).feedData.feed!=null){
            return act.state.feeds.get(idx).feedData.feed.size();
        }
        else {
            return 0;
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}

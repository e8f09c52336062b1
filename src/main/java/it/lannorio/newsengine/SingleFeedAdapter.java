package it.lannorio.newsengine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.Adapters.FeedBaseViewHolder;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.utils.Utils;

import unnamed.ImageLoadCallback;
import unnamed.ImageLoader;
import unnamed.ImageTransformation;
import unnamed.RoundedCornersTransformation;

public class SingleFeedAdapter extends FeedBaseAdapter {

    private OnItemClickListener onItemClickListener;
    private float fontsize=-1;
    private int idx;
    private LannorioRssReaderActivity act;
    private final LayoutInflater inflater;
    private final int rowLayout;
    private final int nativeAdLayout;
    private ImageTransformation roundCorners;
    private final int imageWidth;

    private String imgPosition;
    private String appTheme;

    public SingleFeedAdapter(Activity activity, int idx) {
        this.idx = idx;
        this.act = (LannorioRssReaderActivity) activity;

        SharedPreferences wearprefs = PreferenceManager.getDefaultSharedPreferences(activity);

        String defaultImgPos = activity.getString(R.string.defaultImagePosition);
        // An empty string resource means the build sets no default, so the fallbacks "R" for image
        // position and "M" for theme are used.
        if("".equals(defaultImgPos)){
            defaultImgPos = "R";
        }
        imgPosition = wearprefs.getString("imgPosition", defaultImgPos);

        String defaultAppTheme = activity.getString(R.string.defaultAppTheme);
        if("".equals(defaultAppTheme)){
            defaultAppTheme = "M";
        }
        appTheme = wearprefs.getString("appTheme", defaultAppTheme);

        String wvfs = wearprefs.getString("fontSize", "-1");
        try {
            // "-1" marks "use layout default". A non-numeric value is ignored and also keeps -1,
            // so text sizes from the layout stay.
            if (!"-1".equals(wvfs)) {
                int fs = Integer.parseInt(wvfs);
                fontsize = fs;
            }
        } catch (Exception e) {
            // invalid value: keep the default font size
        }

        // Theme "R" uses a larger corner radius for thumbnails; every other theme uses the
        // standard radius.
        if("R".equals(appTheme)) {
            roundCorners = new RoundedCornersTransformation(activity.getResources()
                    .getDimensionPixelSize(R.dimen.list_item_round_corner_radius_rounded_theme), 0);
        }
        else{
            roundCorners = new RoundedCornersTransformation(activity.getResources()
                    .getDimensionPixelSize(R.dimen.list_item_round_corner_radius), 0);
        }
        imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);
        inflater = act.getLayoutInflater();

        // The row layout is picked from the theme ("R", "MC", "C", or anything else) combined with
        // the image position ("L" for left, "T" for top, anything else for the default). All
        // combinations share the same native ad layout.
        if("R".equals(appTheme)) {
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left_rounded;
                nativeAdLayout = R.layout.list_card_frame_item;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top_rounded;
                nativeAdLayout = R.layout.list_card_frame_item;
            } else {
                rowLayout = R.layout.list_item_rounded;
                nativeAdLayout = R.layout.list_card_frame_item;
            }
        }
        else if("MC".equals(appTheme)){
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left_three_dot;
                nativeAdLayout = R.layout.list_card_frame_item;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top_three_dot;
                nativeAdLayout = R.layout.list_card_frame_item;
            } else {
                rowLayout = R.layout.list_item_three_dot;
                nativeAdLayout = R.layout.list_card_frame_item;
            }
        }
        else if("C".equals(appTheme)){
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left_condensed;
                nativeAdLayout = R.layout.list_card_frame_item;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top_condensed;
                nativeAdLayout = R.layout.list_card_frame_item;
            } else {
                rowLayout = R.layout.list_item_condensed;
                nativeAdLayout = R.layout.list_card_frame_item;
            }
        }
        else{
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left;
                nativeAdLayout = R.layout.list_card_frame_item;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top;
                nativeAdLayout = R.layout.list_card_frame_item;
            } else {
                rowLayout = R.layout.list_item;
                nativeAdLayout = R.layout.list_card_frame_item;
            }
        }
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View row;

        row = inflater.inflate(
                rowLayout, parent, false);
        return new ListViewHolder(row);
    }

    @Override
    public void onBindViewHolder(final FeedBaseViewHolder holderBase, int position) {

        // Every link from the state down to the feed list is checked because the feed data may not
        // be loaded yet. In that case the row is left as inflated, and getItemCount reports 0 so
        // that no rows are requested.
        if(act.state!=null && act.state.feeds.get(idx)!=null && act.state.feeds.get(idx).feedData!=null && act.state.feeds.get(idx).feedData.feed!=null){
            FeedItem feedItem = act.state.feeds.get(idx).feedData.feed.get(position);
            holderBase.tv1.setText(feedItem.Title);
            holderBase.tv1.setTextColor(Color.BLACK);
            holderBase.tvCat.setTextColor(Color.BLACK);
            holderBase.tvDate.setTextColor(Color.BLACK);
            if (feedItem.PubDate != null) {
                holderBase.tvDate.setText(feedItem.PrettyPubDate);
            }
            if (feedItem.Category != null) {
                holderBase.tvCat.setText(feedItem.Category);
            }

            if(fontsize!=-1){
                holderBase.tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
                // Category and date are drawn 4 sp smaller than the title, so a font size of 18
                // gives 14 sp for both.
                holderBase.tvCat.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize-4);
                holderBase.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize-4);
            }

            if (feedItem.Img != null) {

                boolean flag = true;
                // imagesLoad controls downloads: "Y" means always, "N" means never, and "W" means
                // only on a connected Wi-Fi network. Any other value keeps the default of true.
                if (act.imagesLoad.equals("Y")) {
                    flag = true;
                } else if (act.imagesLoad.equals("N")) {
                    flag = false;
                } else if (act.imagesLoad.equals("W")) {
                    PackageManager pm = act.getPackageManager();
                    // Devices without Wi-Fi hardware, or where no Wi-Fi network info is available,
                    // never download images in "W" mode.
                    if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) {
                        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo;
                        if (cm == null) {
                            networkInfo = null;
                        } else {
                            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        }
                        if (networkInfo == null) {
                            flag = false;
                        } else {
                            flag = networkInfo.isConnected();
                        }
                    } else {
                        flag = false;
                    }
                }

                if (flag) {
                    ImageView iv = holderBase.iv;
                    holderBase.iv.setVisibility(View.VISIBLE);
                    // RGB_565 halves the bitmap memory. Resizing with a height of 0 keeps the
                    // aspect ratio at the configured width before the center crop.
                    ImageLoader.with(act)
                            .load(Utils.getImageUrl(feedItem.Img, act.state.maxImageSize))
                            .format(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.ic_launcher)
                            .resize(imageWidth, 0)
                            .centerCrop()
                            .transform(roundCorners)
                            .into(holderBase.iv, new ImageLoadCallback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    // A failed load hides the image view so the row does not keep
                                    // showing the launcher placeholder.
                                    iv.setVisibility(View.GONE);
                                }
                            });
                }
            } else {
                // Recycled holders may still show a previous row's image, so the view is hidden,
                // cleared and its padding reset.
                holderBase.iv.setVisibility(View.GONE);
                holderBase.iv.setImageBitmap(null);
                holderBase.iv.setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so ids are not stable when the list contents change.
        return position;
    }

    @Override
    public int getItemCount() {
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

    @SuppressWarnings("unused")
    public class ListViewHolder extends FeedBaseViewHolder implements PopupMenu.OnMenuItemClickListener,
            View.OnClickListener {

        public TextView shareButton;
        public ImageView dotsButton;
        int position;
        int feedIdx;

        public ListViewHolder(View itemView) {
            super(itemView);
            shareButton = (TextView) itemView.findViewById(R.id.shareView);
            dotsButton = (ImageView) itemView.findViewById(R.id.dotsButton);
            itemView.setOnClickListener(this);
            if(shareButton!=null)
                shareButton.setOnClickListener(this);
            if(dotsButton!=null)
                dotsButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.dotsButton){
                PopupMenu popup=new PopupMenu(SingleFeedAdapter.this.act,v);
                popup.setOnMenuItemClickListener(this);
                popup.inflate(R.menu.itemactions);
                popup.show();
            }
            else if(v.getId()==R.id.shareView) {
                if (onItemClickListener != null) {
                    // getAdapterPosition gives the current position at click time; it can be
                    // NO_POSITION (-1) while a layout update is pending.
                    onItemClickListener.onItemShare(v, getAdapterPosition());
                }
            }
            else if (onItemClickListener != null) {
                onItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int id = item.getItemId();
            if(id==R.id.item_news_action_read){
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(getAdapterPosition());
                }
                return true;
            }
            if(id==R.id.item_news_action_share){
                if (onItemClickListener != null) {
                    onItemClickListener.onItemShare(getAdapterPosition());
                }
                return true;
            }
            return false;
        }
    }
}

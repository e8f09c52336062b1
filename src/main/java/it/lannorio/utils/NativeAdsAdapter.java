/*
 * Wraps a feed adapter so the list shows an AdMob native express ad at every row position that is
 * a nonzero multiple of five, with feed rows in between. Each row's fate is decided once, the
 * first time that row is seen, and stored in adsDelivered. getItemViewType normally decides first
 * and creates the ad views. onBindViewHolder decides the same way if a row is still undecided.
 * Binding and the click callbacks read the stored value, so the wrapped adapter always receives
 * feed indices, never row positions.
 */
package it.lannorio.utils;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.Adapters.FeedBaseViewHolder;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.newsengine.R;

import java.util.ArrayList;
import java.util.Arrays;

public class NativeAdsAdapter extends FeedBaseAdapter implements OnItemClickListener {

    // A menu item view type.
    private static final int MENU_ITEM_VIEW_TYPE = 0;

    // An Ad view type.
    private static final int AD_VIEW_TYPE = 1;

    private final Context context;
    private String adUnitId;
    private final LayoutInflater inflater;

    /**
     * Per-row decision: -1 is undecided, zero or more is a feed index, and -k-2 is ad k in myAds.
     * For example, ad 0 is stored as -2 and ad 3 as -5, decoded with -(v+2).
     */
    int[] adsDelivered;
    /**
     * Count of ads placed so far; it picks the next ad view. A feed row's index is its position
     * minus the ad rows before it (one every fifth row).
     */
    int adToUse;
    private OnItemClickListener mOnItemClickListener;

    public class AdViewHolder extends FeedBaseViewHolder {
        public CardView nadView;

        public AdViewHolder(View itemView)
        {
            super(itemView);
            nadView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }

    private FeedBaseAdapter mAdapter;
    /**
     * Ad views in creation order; the list only grows, and adToUse indexes into it.
     */
    private ArrayList<NativeExpressAdView> myAds;

    public NativeAdsAdapter(Context context,String adUnitId,FeedBaseAdapter fb) {
        mAdapter = fb;
        myAds = new ArrayList<NativeExpressAdView>();
        adToUse = 0;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.adUnitId = adUnitId;
    }

    @Override
    public FeedBaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        FeedBaseViewHolder viewHolder;

        switch (viewType) {
            case MENU_ITEM_VIEW_TYPE:
                viewHolder = mAdapter.onCreateViewHolder(viewGroup,viewType);
                break;

            case AD_VIEW_TYPE:
            default:
                View adLayout = inflater.inflate(R.layout.list_card_frame_item, viewGroup, false);
                viewHolder = new AdViewHolder(adLayout);
                break;
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        ensureAdsDelivered();
        if(adsDelivered[position]==-1){
            // Row 0 never holds an ad; rows 5, 10, 15 and so on do.
            if(position>0 && position%5==0){
                // Creates ad views until one exists at index adToUse, so each new ad row gets its
                // own fresh view.
                while(myAds.size()<adToUse+1){

                    final NativeExpressAdView nadv =  new NativeExpressAdView(context);
                    nadv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    final AdRequest request = new AdRequest.Builder().build();
                    nadv.setAdUnitId(adUnitId);
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    // Width in dp is pixels divided by density; for example, 1080 px at density 3
                    // gives 360 dp and a 320x135 ad.
                    int dpWidth  = (int) (displayMetrics.widthPixels / displayMetrics.density);
                    nadv.setAdSize(new AdSize(dpWidth-40,135));

                    // The load is posted to the main looper rather than run inline, so it runs on
                    // the main thread after the current call returns.
                    new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nadv.loadAd(request);
                        }
                    },0);
                    myAds.add(nadv);
                }
                if(myAds.size()>adToUse){
                    adsDelivered[position] = -adToUse-2;
                    adToUse++;
                } else {
                    adsDelivered[position] = position-adToUse;
                }

            } else {
                // Feed rows lose one index per five rows before them; for example, row 7 maps to
                // feed index 6.
                adsDelivered[position] = position-position/5;
            }
        }

        return adsDelivered[position] >= 0 ? MENU_ITEM_VIEW_TYPE : AD_VIEW_TYPE;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // Ensure that there is an Ad after every five menu items.
        int dview = mAdapter.getItemCount();
        // One ad row is added per five feed items; for example, 12 feed items give 14 rows.
        return dview+(int)Math.floor(dview/5);
    }

    /**
     * Sized from the feed count, with one spare slot; if the feed grows later, the array grows
     * and the new rows start undecided.
     */
    private void ensureAdsDelivered(){
        int dview = mAdapter.getItemCount();
        // Adds one spare slot beyond the row count; for example, 12 feed items make 15 slots.
        int rows = dview+(int)Math.floor(dview/5)+1;
        if(adsDelivered==null || adsDelivered.length<rows){
            int from = adsDelivered==null ? 0 : adsDelivered.length;
            // copyOf keeps earlier decisions; only the added slots are set to -1.
            adsDelivered = adsDelivered==null ? new int[rows] : Arrays.copyOf(adsDelivered, rows);
            for(int i = from;i<adsDelivered.length;i++) {
                adsDelivered[i]=-1;
            }
        }
    }

    @Override
    public void onBindViewHolder(FeedBaseViewHolder viewHolder, int position) {
        ensureAdsDelivered();
        // Feed rows are bound by the wrapped adapter using the stored feed index, not the row
        // position.
        if(adsDelivered[position]>=0){
            mAdapter.onBindViewHolder(viewHolder,adsDelivered[position]);
        } else if(adsDelivered[position]<-1){
            // bind the ad already assigned to this position.
            NativeExpressAdView adView = myAds.get(-(adsDelivered[position]+2));
            bindViewHolderToNativeAd(viewHolder,adView);
        } else {
            // Makes the same decision as getItemViewType, but no ad view is created here; without
            // an available ad, the row becomes a feed row.
            if(position>0 && position%5==0){
                if(myAds.size()>adToUse){
                    adsDelivered[position] = -adToUse-2;
                    NativeExpressAdView adView = myAds.get(adToUse);
                    bindViewHolderToNativeAd(viewHolder,adView);
                    adToUse++;
                } else {
                    adsDelivered[position]=position-adToUse;
                    mAdapter.onBindViewHolder(viewHolder,adsDelivered[position]);
                }
            } else {
                adsDelivered[position]=position-position/5;
                mAdapter.onBindViewHolder(viewHolder,adsDelivered[position]);
            }
        }

    }

    /**
     * Binds a the content of a NativeAd to an ViewHolder.
     */
    private void bindViewHolderToNativeAd(FeedBaseViewHolder viewHolder,
                                          NativeExpressAdView nativeAd) {
        // Holders of any other type are left unbound.
        if (viewHolder instanceof AdViewHolder) {
            AdViewHolder adHolder = (AdViewHolder) viewHolder;
            CardView cardItem = adHolder.nadView;
            // An ad view can be in only one parent, so the card is cleared and the ad view is
            // taken out of the card that held it before it is added.
            cardItem.removeAllViews();
            if (nativeAd.getParent() != null) {
                ((ViewGroup) nativeAd.getParent()).removeView(nativeAd);
            }
            cardItem.addView(nativeAd);
        }
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener){
        mOnItemClickListener = onItemClickListener;
        // Registers this adapter on the wrapped adapter, so clicks pass through onItemClick and
        // are translated through adsDelivered.
        mAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(View view, int i) {
        // Ad rows and undecided rows hold negative entries, so their clicks are dropped;
        // setOnItemClickListener must have been called first.
        if(adsDelivered[i]>=0)mOnItemClickListener.onItemClick(view,adsDelivered[i]);
    }

    @Override
    public void onItemShare(View view, int i) {}

    @Override
    public void onItemClick(int i) {
        if(adsDelivered[i]>=0)mOnItemClickListener.onItemClick(adsDelivered[i]);
    }

    @Override
    public void onItemShare(int i) {

    }
}

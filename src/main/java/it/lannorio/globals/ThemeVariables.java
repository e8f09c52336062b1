package it.lannorio.globals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import it.lannorio.Adapters.FeedBaseViewHolder;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.models.FeedItem;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * The look of the article rows, read from the appTheme, imgPosition and fontSize preferences:
 * row layout, thumbnail corners and width, text size, and the media shape asked of native ads.
 */
public class ThemeVariables {

    public final LayoutInflater inflater;
    public final int rowLayout;
    public final String defaultImgPos;
    public final int nativeAdImageAspectRatio;
    public final Transformation roundCorners;
    public final int imageWidth;
    /**
     * -1 keeps the text sizes of the row layout; bindViewHolderThemed applies a size only when
     * this has another value.
     */
    public float fontsize=-1;

    public ThemeVariables(Activity activity) {
        SharedPreferences wearprefs = Globals.getInstance().getSharedPrefs(activity);

        // The image position default comes from Remote Config when it has one, else from the build.
        String defImgPos = Globals.getInstance().defaultImagePosition;
        if (defImgPos == null) {
            // Only a null value falls through to the stored Remote Config value or the resource;
            // an empty string from Globals goes straight to the "R" fallback below.
            defImgPos = wearprefs.getString("ImagePosDefaultFromRemoteConfig", activity.getString(R.string.defaultImagePosition));
        }
        // An empty string means the build sets no default, so the fallbacks "R" for image
        // position and "M" for theme are used.
        if("".equals(defImgPos)){
            defImgPos = "R";
        }
        defaultImgPos = defImgPos;
        // A stored imgPosition always wins; the default applies only when the user never set one.
        String imgPosition = wearprefs.getString("imgPosition", defaultImgPos);

        String defaultAppTheme = activity.getString(R.string.defaultAppTheme);
        if("".equals(defaultAppTheme)){
            defaultAppTheme = "M";
        }
        String appTheme = wearprefs.getString("appTheme", defaultAppTheme);

        // fontSize is stored as a string, so it is parsed here.
        String wvfs = wearprefs.getString("fontSize", "-1");
        try {
            // "-1" marks "use layout default". A non-numeric value is ignored and also keeps -1,
            // so text sizes from the layout stay.
            if (!"-1".equals(wvfs)) {
                // Only whole numbers parse; a value such as "14.5" throws and fontsize stays -1.
                fontsize = Integer.parseInt(wvfs);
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
        // loadImage resizes every thumbnail to this width in pixels.
        imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);
        inflater = activity.getLayoutInflater();

        // Native ads take the shape of the row picture: wide over the text, square beside it.
        if ("T".equals(imgPosition)) {
            nativeAdImageAspectRatio = NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE;
        } else {
            nativeAdImageAspectRatio = NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_SQUARE;
        }

        // The row layout is picked from the theme ("R", "MC", "C", or anything else) combined with
        // the image position ("L" for left, "T" for top, anything else for the default).
        if("R".equals(appTheme)) {
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left_rounded;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top_rounded;
            } else {
                rowLayout = R.layout.list_item_rounded;
            }
        }
        else if("MC".equals(appTheme)){
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left_three_dot;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top_three_dot;
            } else {
                rowLayout = R.layout.list_item_three_dot;
            }
        }
        else if("C".equals(appTheme)){
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left_condensed;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top_condensed;
            } else {
                rowLayout = R.layout.list_item_condensed;
            }
        }
        else{
            if ("L".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_left;
            } else if ("T".equals(imgPosition)) {
                rowLayout = R.layout.list_item_img_top;
            } else {
                rowLayout = R.layout.list_item;
            }
        }
    }

    /**
     * Shows the row's thumbnail, downloaded at the row look's width; a failed download hides it.
     */
    public void loadImage(LannorioRssReaderActivity act, final ImageView iv, String img) {
        // The view is made visible first because a recycled row may have hidden it after a failed
        // load or an article without an image.
        iv.setVisibility(View.VISIBLE);
        // RGB_565 halves the bitmap memory. Resizing with a height of 0 keeps the
        // aspect ratio at the configured width before the center crop.
        Picasso.get()
                .load(Utils.getImageUrl(img, act.state.maxImageSize))
                .config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.ic_launcher)
                .resize(imageWidth, 0)
                .centerCrop()
                .transform(roundCorners)
                .into(iv, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed load hides the image view so the row does not keep
                        // showing the launcher placeholder.
                        iv.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Binds a stored article to a row with the row look of themeVariables. The thumbnail follows
     * the "ImagesDownload" setting unless alwaysLoadImages is set.
     */
    public void bindViewHolderThemed(LannorioRssReaderActivity act, ThemeVariables themeVariables,
                                     final FeedBaseViewHolder holder, ReadItemModel item, boolean alwaysLoadImages) {
        // Every look setting is read from the themeVariables argument, not from this instance.
        FeedItem feedItem = FeedItem.fromReadItem(item, Globals.getInstance().getPrettyTime());
        holder.tv1.setText(feedItem.Title);
        holder.tvDate.setText(feedItem.PrettyPubDate);
        holder.tvCat.setText(feedItem.Category);

        if(themeVariables.fontsize!=-1){
            holder.tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, themeVariables.fontsize);
            // Category and date are 4 sp smaller than the title; a fontSize of 18 gives 14 sp.
            holder.tvCat.setTextSize(TypedValue.COMPLEX_UNIT_SP, themeVariables.fontsize-4);
            holder.tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, themeVariables.fontsize-4);
        }

        // A null Img never loads; otherwise the image loads when alwaysLoadImages is set or
        // automatic loading allows it.
        if (feedItem.Img != null && (alwaysLoadImages || LannorioRssReaderActivity.automaticImageLoading(act.imagesLoad, act))) {
            themeVariables.loadImage(act, holder.iv, feedItem.Img);
        } else {
            // A recycled row must not keep the picture of the article it showed before.
            Picasso.get().cancelRequest(holder.iv);
            holder.iv.setVisibility(View.GONE);
            // Clearing the drawable drops the old bitmap, so the hidden view holds no image if it
            // is shown again.
            holder.iv.setImageDrawable(null);
        }
    }
}

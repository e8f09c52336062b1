/*
 * A RecyclerView adapter over read-article records in the Realm ReadItemModel store, newest first
 * by "ts", optionally narrowed to records whose given Boolean field is true. loadItems clears the
 * current results and starts an asynchronous query; its change listener takes the results over
 * when they first arrive or their size changes, then calls notifyDataSetChanged. Rows are bound
 * through ThemeVariables, and the adapter serves as its own OnItemClickListener, turning open,
 * share, read-later and star actions into activity calls, ReadItemManager updates and analytics
 * events. It joins ReadItemManager's read-item listeners when built.
 */
package it.lannorio.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;
import io.realm.Realm;
import io.realm.Sort;

import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.MobileServices;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.globals.ListViewHolder;
import it.lannorio.globals.ThemeVariables;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.models.NewsItem;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class HistoryAdapter extends FeedBaseAdapter implements ReadItemManager.ReadItemListener, OnItemClickListener {

    /**
     * Stays null until the first query delivery, so getItemCount reports 0 until then.
     */
    private RealmResults items;
    private final int imageWidth;

    private final ThemeVariables themeVariables;
    // the Boolean field ("isStarred", "isReadLater") set in every listed item, or null for all
    private final String flag;

    public HistoryAdapter(Activity activity) {
        // A null flag lists every record without filtering.
        this(activity, null);
    }

    public HistoryAdapter(Activity activity, String flag) {
        this.flag = flag;
        this.activity = (LannorioRssReaderActivity) activity;
        themeVariables = new ThemeVariables(activity);

        // A screen-view analytics event is logged each time an adapter is built.
        MobileServices.getInstance(activity).AnalyticsLogEvent(activity, "history_screen", null);

        loadItems();

        this.imageWidth = activity.getResources().getDimensionPixelSize(R.dimen.list_item_image_width);

        // HistoryPagerAdapter.removingFromView undoes this registration.
        ReadItemManager.getInstance().addReadItemListeners(this);

        // The adapter handles its own row actions until setOnItemClickListener installs another
        // handler.
        onItemClickListener = this;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void loadItems(){
        // Results are dropped first so the list empties while the new query runs.
        if(items != null){
            items = null;
            notifyDataSetChanged();
        }

        // When no Realm is returned, no query is started and items stay null, leaving the list
        // empty.
        Realm realm = ReadItemModel.getReadItemRealm();
        if(realm != null) {
            // items are only taken over once the query delivers its results
            (flag == null ? realm.where(ReadItemModel.class) : realm.where(ReadItemModel.class).equalTo(flag, Boolean.TRUE))
                    .sort("ts", Sort.DESCENDING)
                    .findAllAsync()
                    .addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<ReadItemModel>>() {
                @Override
                public void onChange(RealmResults<ReadItemModel> readItemModelRealmResults, OrderedCollectionChangeSet changeSet) {
                    // Results are taken over only on first delivery or when the count changes; an
                    // edit that keeps the count, such as one record's title changing among ten,
                    // does not trigger notifyDataSetChanged here.
                    if(items == null || items.size() != readItemModelRealmResults.size()) {
                        items = readItemModelRealmResults;
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void newItemRead(String url) {
        if(items == null){
            notifyDataSetChanged();
        }else {
            for (int i = 0; i < items.size(); i++) {
                ReadItemModel news = (ReadItemModel)items.get(i);
                if(news != null && news.url != null && news.url.equals(url)){

                }
            }
        }
    }

    private int idx;
    private String appTheme, imgPosition;
    private float fontsize = -1f;
    private RoundedCornersTransformation roundCorners;

    public long getItemId(int position) {
        // The id is the row position, so it follows the row rather than the record when the list
        // shifts.
        return position;
    }

    @Override
    public void onBindViewHolder(final FeedBaseViewHolder holder, final int position) {
        if(items == null || items.size() <= position){
            // row totally ignored...
            return;
        }

        // The cast is needed because the results field is declared without a type argument.
        final ReadItemModel item = (ReadItemModel) items.get(position);
        if(item == null){
            // row totally ignored...
            return;
        }

        themeVariables.bindViewHolderThemed(activity, themeVariables, holder, item, false);

        // Rows without a URL get no click handler, since nothing could be opened; a recycled row
        // loses the one of the article it showed before.
        if(item.url != null) {
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The NewsItem is filled field by field from the record, and the activity also
                    // gets the "history" source and the row position.
                    NewsItem news = new NewsItem();
                    news.title = item.Title;
                    news.link = item.url;
                    news.newsfeed = item.Feed;
                    news.date = item.PubDate;
                    news.mlink = item.murl;

                    activity.showNewsItem(news, "history", position);
                }
            });
        } else {
            holder.row.setOnClickListener(null);
        }
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        View convertView = themeVariables.inflater.inflate(themeVariables.rowLayout, parent, false);

        return new ListViewHolder(this, convertView);
    }

    @Override
    public void onItemClick(int position) {
        // The size guard skips taps that arrive for rows beyond the current results.
        if(items != null && items.size() > position) {
            ReadItemModel readItem = (ReadItemModel) items.get(position);
            activity.showNewsItem(Utils.newsItemFromReadItemModel(readItem));
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // these low level listeners are obviated...
        onItemClick(position);
    }

    @Override
    public void onItemShare(int position) {
        if(items != null && items.size() > position) {
            ReadItemModel readItem = (ReadItemModel) items.get(position);
            if(readItem != null)
                activity.share(readItem.Title, readItem.url, "history", position, false);
        }
    }

    @Override
    public void onItemShare(View view, int position) {
        // these low level listeners are obviated...
        onItemShare(position);
    }

    @Override
    public void onItemReadLater(int position, boolean on) {
        if(items != null && items.size() > position) {
            ReadItemManager db = ReadItemManager.getInstance();

            NewsItem newsItem = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(position));
            boolean failed;

            // Both branches pass on to readLater, whose result is reported to the activity as the
            // failure flag.
            if (on) {
                failed = db.readLater(newsItem, true);
            } else {
                failed = db.readLater(newsItem, false);
            }

            activity.notifyItemReadLater(on, failed);

            // The analytics payload marks "unmark" true when the item is being taken off the list.
            JSONObject object = new JSONObject();

            try {
                object.put("article_title", newsItem.title)
                        .put("sponsored", false)
                        .put("browsed_from", "history")
                        .put("source", newsItem.newsfeed)
                        .put("unmark", !on);

                if (position > -1) {
                    object.put("browse_depth", position);
                }

                MobileServices.logEvent(activity, "article:saved_to_read_later", object);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemStarred(int position, boolean on) {
        if(items != null && items.size() > position) {
            ReadItemManager db = ReadItemManager.getInstance();

            NewsItem newsItem = Utils.newsItemFromReadItemModel((ReadItemModel) items.get(position));
            // When no NewsItem can be built, the star action is reported to the activity as
            // failed.
            if (newsItem != null) {
                boolean failed;

                if (on) {
                    failed = db.star(newsItem, true);
                } else {
                    failed = db.star(newsItem, false);
                }

                activity.notifyItemStarred(on, failed);

                JSONObject object = new JSONObject();

                try {
                    object.put("article_title", newsItem.title)
                            .put("sponsored", false)
                            .put("browsed_from", "history")
                            .put("source", newsItem.newsfeed)
                            .put("from_menu", false)
                            .put("unmark", !on);

                    if (position > -1) {
                        object.put("browse_depth", position);
                    }

                    MobileServices.logEvent(activity, "article:saved_to_favorites", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else
                activity.notifyItemStarred(on, true);
        }
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        // Replaces the adapter's own handling of row actions with the given listener.
        this.onItemClickListener = onItemClickListener;
    }
}

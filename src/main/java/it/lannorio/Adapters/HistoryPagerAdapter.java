/*
 * A pager adapter with one page, the reading history, reusing the single_feed layout with
 * pull-to-refresh off and hosting a HistoryAdapter over all read items. A data observer on that
 * adapter switches between the list and an empty-state icon and text, and hides the progress bar,
 * on each full data change. The list keeps its deepest fully visible row in activity.maxDepths
 * under "history_screen". The options menu offers clearing the history after a confirmation
 * dialog, which deletes in one Realm transaction every record neither saved for later nor starred,
 * then reloads the adapter.
 */
package it.lannorio.Adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;

import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

public class HistoryPagerAdapter extends PagerAdapter implements InterfaceElement {
	private final LannorioRssReaderActivity mActivity;
	/**
	 * These fields hold the views of the most recently built page; each instantiateItem call
	 * overwrites them.
	 */
	private HistoryAdapter adapter;
	private ProgressBar pb;
	private RecyclerView list;
	
	public HistoryPagerAdapter(LannorioRssReaderActivity activity) {
		mActivity = activity;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	return mActivity.getString(R.string.navigation_history);
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position) {
        // Inflated with the container as parent but not attached, so the layout params from the
        // XML are kept; it is added at the end.
        ViewGroup view = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.single_feed, container, false);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_up_refresh_layout);
        // Pull-to-refresh is switched off, and no refresh listener is ever set for this page.
        refreshLayout.setEnabled(false);
        pb = (ProgressBar)view.findViewById(R.id.progressBar);
        final TextView tv = (TextView)view.findViewById(R.id.textLabel);
        final ImageView iv = (ImageView)view.findViewById(R.id.iconLabel);

        list = (RecyclerView)view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(mActivity));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Same rule as the feed pages: at rest, the stored depth rises to the last fully
                // visible row if that is higher.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(list != null && list.getLayoutManager() != null) {
                        Integer currentMax = mActivity.maxDepths.get("history_screen");

                        if (currentMax == null || currentMax < ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
                            mActivity.maxDepths.put("history_screen",
                                    ((LinearLayoutManager) list.getLayoutManager()).findLastCompletelyVisibleItemPosition());
                        }
                    }
                }
			}
		});
        // A new HistoryAdapter is built on every instantiation, each registering itself with
        // ReadItemManager; removingFromView unregisters only the one held in this field.
        adapter = new HistoryAdapter(mActivity);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Example: loadItems first nulls the results, so the count is 0 and the empty
                // state shows; when the query returns 15 records the list is shown again.
                if (adapter.getItemCount() == 0) {
                    tv.setText(R.string.No_Articles_ReadYet);
                    tv.setVisibility(View.VISIBLE);

                    iv.setImageResource(R.drawable.ic_baseline_history_24);
                    iv.setVisibility(View.VISIBLE);
                    list.setVisibility(View.GONE);
                } else {
                    list.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.GONE);
                    iv.setVisibility(View.GONE);
                }

                // The progress bar is hidden on the first change notification and stays hidden.
                pb.setVisibility(View.GONE);
            }
        });
        list.setAdapter(adapter);

        container.addView(view);

        return view;
    }

	@Override
	public void removingFromView() {
		// Stops the adapter from receiving further read-item notifications once the page is
		// removed.
		if(adapter != null)
			ReadItemManager.getInstance().delReadItemListeners(adapter);
	}

	@Override
	public String getScreenName() {
		return "history";
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(LannorioRssReaderActivity activity, int current, Menu menu){
		switch(current){
	    	case LannorioRssReaderActivity.STATE_LIST_VISIBLE:
	    		// Item id MENU_CLEAR_HISTORY ties this entry to the case in onOptionsItemSelected.
	    		MenuItem item = menu.add(0, LannorioRssReaderActivity.MENU_CLEAR_HISTORY, 0, R.string.MenuClearHistory);
	    		item.setIcon(Utils.getResIdFromAttribute(activity, R.attr.mytheme_drawable_icon_delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    		return false;
    	}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(final LannorioRssReaderActivity activity, MenuItem item) {
		switch(item.getItemId()){
			case LannorioRssReaderActivity.MENU_CLEAR_HISTORY:{
				new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.MenuClearHistoryDialogTitle)
				.setMessage(activity.getString(R.string.MenuClearHistoryMessage))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    // Without a Realm the confirmation does nothing further.
					    io.realm.Realm db = ReadItemModel.getReadItemRealm();
				        if(db != null){
							// All records are queried asynchronously; the deleting happens in the
							// change listener once results are delivered.
							io.realm.RealmResults<ReadItemModel> results = db.where(ReadItemModel.class).findAllAsync();

                            final ReadItemManager save = ReadItemManager.getInstance();
                            results.addChangeListener(new OrderedRealmCollectionChangeListener<RealmResults<ReadItemModel>>() {
                                @Override
                                public void onChange(RealmResults<ReadItemModel> readItemModels, OrderedCollectionChangeSet changeSet) {
                                    // One transaction covers every deletion, so the clearing is
                                    // committed or cancelled as a whole.
                                    db.beginTransaction();
                                    boolean delete = false;
                                    // items kept for later reading or starred survive the clearing
                                    for (ReadItemModel readItem : readItemModels) {
                                        // A null flag counts as false. Example: isReadLater null
                                        // and isStarred true keeps the record; both null deletes
                                        // it.
                                        boolean _isSaved = readItem.isReadLater != null ? readItem.isReadLater : false;
                                        boolean _isStarred = readItem.isStarred != null ? readItem.isStarred : false;
                                        if (!_isSaved && !_isStarred) {
                                            save.deleteReadItem(readItem);
                                            delete = true;
                                        }
                                    }

                                    // The transaction is committed only when at least one record
                                    // was deleted and cancelled otherwise.
                                    if(delete)
                                        db.commitTransaction();
                                    else
                                        db.cancelTransaction();

                                    // The confirmation toast appears whether or not anything was
                                    // deleted.
                                    Toast.makeText(activity, R.string.MenuClearHistoryToastDone, Toast.LENGTH_LONG).show();

                                    // Reloading restarts the adapter's query so deleted rows leave
                                    // the list.
                                    adapter.loadItems();

                                    // Removing the listener after its first run stops later
                                    // changes to these results, including the deletion just made,
                                    // from running the clearing again.
                                    readItemModels.removeChangeListener(this);
                                }
                            });
                        }
					}
				})
				.setNegativeButton(android.R.string.no, null).show();
				// The item is consumed as soon as the dialog is shown; the deleting happens only
				// after confirmation.
				return true;
			}
		}
		// Any other item id is left unhandled here.
		return false;
	}
}

/*
 * Supplies one ViewPager page per feed in the activity's state, each page a RecyclerView list of
 * that feed's news items. When a page is built it reuses the feed's already loaded item adapter
 * and routes its item actions to the activity with the page position; otherwise it submits a
 * FeedRunnable to the shared thread executor and shows the progress bar. With no network the page
 * shows a message and a retry button instead. Scroll-idle and layout-completed callbacks keep, in
 * activity.maxDepths keyed by feed title, the deepest fully visible row reached so far.
 */
package it.lannorio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;

import it.lannorio.globals.Globals;
import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.interfaces.LayoutCompletedListener;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.models.FeedInfo;
import it.lannorio.newsengine.FeedRunnable;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.PreCachingLayoutManager;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

public class FeedsPagerAdapter extends PagerAdapter implements InterfaceElement {
	private LannorioRssReaderActivity activity;
	private LayoutInflater mInflater;
	
	public FeedsPagerAdapter(LannorioRssReaderActivity activity) {
		this.activity = activity;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object handed back by instantiateItem is the page view itself, so removing it from
		// the container is the whole teardown; isViewFromObject relies on the same identity.
		container.removeView((View) object);
	}

    @Override
    public int getCount() {
        // The page count follows the feed list size, and a PagerAdapter must be told through
        // notifyDataSetChanged whenever that size changes.
        if(activity.state.feeds != null)
            return activity.state.feeds.size();
        else
            return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Each check guards one way the lookup could fail: no activity, no state, no list, a
        // position past the end or an empty slot.
        if(activity != null && activity.state != null && activity.state.feeds != null
        && position < activity.state.feeds.size() && activity.state.feeds.get(position) != null)
            return activity.state.feeds.get(position).FeedTitle;
        else
            return "ERROR";
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position) {
        View view;
        // Inflated without a parent; the finished view is attached to the container only at the
        // end, after all listeners are set.
        view = mInflater.inflate(R.layout.single_feed, null);
        final RecyclerView feedList = (RecyclerView)view.findViewById(R.id.list);
        // The pre-caching layout manager is the one that exposes the layout-completed hook used
        // below.
        final PreCachingLayoutManager layoutManager = new PreCachingLayoutManager(activity);
        feedList.setLayoutManager(layoutManager);
        feedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Depth is read only when scrolling comes to rest. Example: with 7 stored for this
                // feed's title and row 12 the last fully visible, the entry becomes 12; with row 5
                // it stays 7.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(feedList != null && feedList.getLayoutManager() != null) {
                        Integer currentMax = activity.maxDepths.get(activity.state.feeds.get(position).FeedTitle);

                        if (currentMax == null || currentMax < ((LinearLayoutManager) feedList.getLayoutManager()).findLastCompletelyVisibleItemPosition()) {
                            activity.maxDepths.put(activity.state.feeds.get(position).FeedTitle,
                                    ((LinearLayoutManager) feedList.getLayoutManager()).findLastCompletelyVisibleItemPosition());
                        }
                    }
                }
			}
        	
        });
        layoutManager.setOnLayoutCompletedListener(new LayoutCompletedListener() {
			@Override
			public void onLayoutCompleted(RecyclerView.State state) {
                // The same highest-value rule runs after every layout pass, so rows fully visible
                // on first display count even before any scroll.
                Integer currentMax = activity.maxDepths.get(activity.state.feeds.get(position).FeedTitle);

                if (currentMax == null || currentMax < layoutManager.findLastCompletelyVisibleItemPosition()) {
                    activity.maxDepths.put(activity.state.feeds.get(position).FeedTitle,
                            layoutManager.findLastCompletelyVisibleItemPosition());
                }
			}
        });
        final ProgressBar pb = (ProgressBar)view.findViewById(R.id.progressBar);
        final TextView label = (TextView) view.findViewById(R.id.textLabel);
        final SwipeRefreshLayout refreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.swipe_up_refresh_layout);
        final Button refreshButton = view.findViewById(R.id.refreshButton);

        // The network check decides between the list and the offline message with a retry button.
        if(!Utils.isNetworkUnavailable(activity)){
            label.setVisibility(View.GONE);
            feedList.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);

            FeedInfo feedInfo = activity.state.feeds.get(position);

            // A feed counts as not loaded when its adapter, its data, the item list or any item is
            // missing; a fetch is then submitted with a null refresh layout, where the swipe and
            // retry paths pass the real one.
            if(feedInfo.singleFeedAdapter == null || feedInfo.feedData == null || feedInfo.feedData.feed == null || feedInfo.feedData.feed.size() <= 0) {
                //always submit if feed is not loaded
                Globals.getInstance().getThreadExecutor().submit(new FeedRunnable(activity.state.feeds.get(position).FeedURL,
                        activity, position, activity.getString(R.string.FeedError), null, activity.threadHandler));

                // The list stays without an adapter and the progress bar stays visible while the
                // fetch runs.
                feedList.setAdapter(null);

                pb.setVisibility(View.VISIBLE);
            }else{
                // Reusing the feed's stored adapter keeps its items across page re-creation; its
                // click listener is replaced each time so the captured page position matches this
                // page.
                feedList.setAdapter(feedInfo.singleFeedAdapter);

                ((FeedBaseAdapter)feedList.getAdapter()).setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int itemPosition) {
                        // Every item action reaches the activity as a pair of page position and
                        // item position.
                        activity.showNewsItem(position, itemPosition);
                    }

                    @Override
                    public void onItemClick(int itemPosition) {
                        activity.showNewsItem(position, itemPosition);
                    }

                    @Override
                    public void onItemReadLater(int itemPosition, boolean on) {
                        activity.readLaterNewsItem(position, itemPosition, on);
                    }

                    @Override
                    public void onItemShare(View view, int itemPosition) {
                        activity.shareNewsItem(position, itemPosition);
                    }

                    @Override
                    public void onItemShare(int itemPosition) {
                        activity.shareNewsItem(position, itemPosition);
                    }

                    @Override
                    public void onItemStarred(int itemPosition, boolean on) {
                        activity.starNewsItem(position, itemPosition, on);
                    }
                });

                pb.setVisibility(View.GONE);
            }
        }else{
            // Offline branch: only the label and the retry button stay visible.
            label.setText(R.string.network_error);
            label.setVisibility(View.VISIBLE);
            pb.setVisibility(View.GONE);
            feedList.setVisibility(View.GONE);

            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry submits a fresh fetch, shows the progress bar and clears the adapter
                    // so no stale rows remain while loading.
                    Globals.getInstance().getThreadExecutor().submit(new FeedRunnable(activity.state.feeds.get(position).FeedURL,
                            activity, position, activity.getString(R.string.FeedError), refreshLayout, activity.threadHandler));

                    pb.setVisibility(View.VISIBLE);

                    feedList.setAdapter(null);
                }
            });
        }

        // Swipe refresh is wired on both branches; it only submits a fetch and leaves the current
        // adapter in place.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Globals.getInstance().getThreadExecutor().submit(new FeedRunnable(activity.state.feeds.get(position).FeedURL,
                        activity, position, activity.getString(R.string.FeedError), refreshLayout, activity.threadHandler));
            }
        });

        view.setTag(position);
        container.addView(view);
        return view;
    }
	
	@Override
	public void removingFromView() {
		// Walks every feed in the state, not only the pages built so far; a null adapter or one
		// that is not an InterfaceElement fails the instanceof check and is skipped.
		for(FeedInfo f : activity.state.feeds){
			if(f.singleFeedAdapter instanceof InterfaceElement)
				((InterfaceElement)f.singleFeedAdapter).removingFromView();
		}
	}

	@Override
	public String getScreenName() {
		return "main_screen";
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public boolean onPrepareOptionsMenu(LannorioRssReaderActivity activity, int current, Menu menu){
		switch(current){
	    	// Only the list state adds the jump-to and refresh items; every branch returns false.
	    	case LannorioRssReaderActivity.STATE_LIST_VISIBLE:
	    		MenuItem item = menu.add(0, LannorioRssReaderActivity.MENU_JUMPTO, 0, R.string.MenuJumpTo);
				item.setIcon(Utils.getResIdFromAttribute(activity, R.attr.mytheme_drawable_icon_jump_to)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menu.add(0, LannorioRssReaderActivity.MENU_REFRESH, 0, R.string.refreshButton).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    		return false;
    	}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(LannorioRssReaderActivity activity, MenuItem item) {
		// Every item is reported as not handled here.
		return false;
	}
}

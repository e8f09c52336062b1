/*
 * Supplies one ViewPager page per entry in the activity's feed list, each page being an inflated
 * list with a progress bar and a message label. instantiateItem shows an offline message, reuses
 * the feed's cached adapter when it already holds items, or starts a FeedTask and shows the
 * progress bar. The page view itself is the key object, so isViewFromObject and destroyItem work
 * on that view.
 */
package it.lannorio.newsengine;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.utils.Utils;

public class FeedsAdapter extends PagerAdapter {
	
	private LayoutInflater mInflater;
    private LannorioRssReaderActivity activity;
    

    public FeedsAdapter(LannorioRssReaderActivity activity) {
        this.activity = activity;
        mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
  
      @Override  
      public void destroyItem(ViewGroup container, int position, Object object) {  
          // object is the view returned by instantiateItem.
          container.removeView((View)object);  
      }  
 
      @Override  
      public int getCount() {  
          // Read live from the activity, so changes to the feed list must be followed by
          // notifyDataSetChanged.
          return activity.state.feeds.size();  
      }  
  
      @Override  
      public Object instantiateItem(ViewGroup container, int position) {  
          // Inflated with no parent; the container supplies layout params when the view is added
          // below.
          View v = mInflater.inflate(R.layout.single_feed, null); 
        
          RecyclerView lv = (RecyclerView) v.findViewById(R.id.list);
          lv.setLayoutManager(new PreCachingLayoutManager(activity)); 
          
          ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBar);
          TextView tv = (TextView) v.findViewById(R.id.textLabel);

          // When offline, no task starts and the cached adapter is not attached.
          if(!Utils.isNetworkAvailable(activity))
          {
              tv.setText("no Internet connection available");
              tv.setVisibility(View.VISIBLE);
              pb.setVisibility(View.GONE);
              lv.setVisibility(View.GONE);
          }
          else
          {
              tv.setVisibility(View.GONE);
              lv.setVisibility(View.VISIBLE);

              FeedInfo f = activity.state.feeds.get(position);

              // Reuse needs both an adapter and at least one parsed item; otherwise the feed is
              // fetched again.
              if(f.singleFeedAdapter != null && f.feedData != null && f.feedData.feed!=null && f.feedData.feed.size() > 0){
                  lv.setAdapter(f.singleFeedAdapter);

                  // The page position is captured so each callback can pair it with the item
                  // position inside that feed.
                  final int idx = position;

                  ((FeedBaseAdapter)lv.getAdapter()).setOnItemClickListener(new OnItemClickListener() {
                      @Override
                      public void onItemShare(View v, int position) {
                          activity.shareNewsItem(idx, position);
                      }
                      @Override
                      public void onItemClick(View v, int tPos) {
                          activity.showNewsItem(idx, tPos);
                      }

                      @Override
                      public void onItemClick(int position) {
                          activity.showNewsItem(idx, position);
                      }

                      @Override
                      public void onItemShare(int position) {
                          activity.shareNewsItem(idx, position);
                      }
                  });

                  pb.setVisibility(ProgressBar.GONE);
              }
              else
              {
                  // A new FeedTask for this position runs with the feed URL whenever the page is
                  // built without usable data, so a page rebuilt before loading ends starts
                  // another task.
                  activity.state.feeds.get(position).feedTask = new FeedTask(activity, position, activity.state.feeds.get(position).getExtraParams());
                  f.feedTask.execute(new String[] {activity.state.feeds.get(position).FeedURL});
                  lv.setAdapter(null);
                  pb.setVisibility(ProgressBar.VISIBLE);
              }
          }
          
          v.setTag(position);
          container.addView(v);
          return v;  
      }  
      
      @Override  
      public CharSequence getPageTitle(int position) {  
          // Tab text is the feed title at that position.
          return activity.state.feeds.get(position).FeedTitle;
      }  
      
      @Override  
      public boolean isViewFromObject(View v, Object o) {  
          return v == o;
      }

}

/*
 * Pager adapter with one page per feed in the StateFragment's state, each titled by the feed's
 * FeedTitle. instantiateItem builds a page from feed_layout: with no connectivity it shows a
 * message; with loaded items it lists them through the feed's SingleFeedAdapter and opens a tapped
 * item in an external browser or through the activity; otherwise it starts a FeedTask and shows a
 * spinner. Pages are the inflated Views themselves, which destroyItem removes and isViewFromObject
 * matches by identity.
 */
package it.lannorio.rassegnastampa;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.ConnectivityUtils;
import unnamed.PagerAdapter;

	public class FeedsAdapter extends PagerAdapter {
		Context context;
		StateFragment mStateFragment; 
		
		LannorioRssReaderActivity activity;
		
		private LayoutInflater mInflater;
		
		public FeedsAdapter(LannorioRssReaderActivity act, Context context, StateFragment stateFragment) {
			this.context = context;
			mStateFragment = stateFragment; 
			activity = act;
			
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public int getCount() {
			return mStateFragment.getState().feeds.size() ;
			
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
	
			// Inflated with no parent; the view is added to the container further down.
			View v = mInflater.inflate(R.layout.feed_layout, null);

			String logString = "instantiate Item " + Integer.toString(position) ;
			
			ListView listView = (ListView) v.findViewById(R.id.feedListsp);
			ProgressBar pd = (ProgressBar) v.findViewById(R.id.news_pd);
			TextView tv = (TextView) v.findViewById(R.id.no_connection_tv);
			
			
			if (!ConnectivityUtils.isConnected(context)) {
			   tv.setText("no Internet connection available");
			   tv.setVisibility(View.VISIBLE);
			   pd.setVisibility(View.GONE);
			   listView.setVisibility(View.GONE);
			} else {
			   tv.setVisibility(View.GONE);
			   listView.setVisibility(View.VISIBLE);
		
				FeedInfo fd = mStateFragment.getState().feeds.get(position);
				// A missing adapter, missing data, missing list or empty list triggers a download;
				// each such call creates a new FeedTask and replaces fd.feedTask.
				if (	fd.singleFeedAdapter == null || 
						fd.feedData == null || 
						fd.feedData.feed == null  || 
						fd.feedData.feed.size() <= 0 ) { 
					
					fd.feedTask = new FeedTask( activity , position, mStateFragment.getState().feeds.get(position).getExtraParams() ) ;
					fd.feedTask.execute( mStateFragment.getState().feeds.get(position).FeedURL );
				
					
					listView.setAdapter(null);
					pd.setVisibility(View.VISIBLE);
				} else {
					listView.setAdapter(fd.singleFeedAdapter);

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
							boolean profExt = false;
							
							// Preference ExternalBrowser, false by default, chooses between an
							// ACTION_VIEW intent on the item link and the in-app reader; the item
							// is looked up in the state at click time.
							profExt = mStateFragment.getPrefs().getBoolean("ExternalBrowser",false);
							
							if (profExt) {
								Intent webI = new Intent(Intent.ACTION_VIEW);
								    webI.setData(Uri.parse(mStateFragment.getState().feeds.get(position).feedData.feed.get(index).Link ));
								    
								    try {
								       context.startActivity(webI);
								    } catch (ActivityNotFoundException anf) {
										Toast.makeText(context.getApplicationContext(),  
												context.getString(R.string.unsupported_operation,      
												webI.getData()),
												Toast.LENGTH_SHORT).show();
								    }								
							
						    }   else {
						    	activity.showNewsItem(position, index);
						    }
						}
					});
					pd.setVisibility(View.GONE);
				}
			}
			
			// The page is tagged with its feed index.
			v.setTag(position);
			container.addView(v);		
			
			return v;
		}
		

	    @Override
	    public CharSequence getPageTitle(int position) {
	        return mStateFragment.getState().feeds.get(position).FeedTitle;
	    }
	    
	    
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison holds because instantiateItem returns the page View itself.
			return view == object;
		}
	}

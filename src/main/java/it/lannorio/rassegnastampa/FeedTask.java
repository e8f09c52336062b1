/*
 * Downloads one feed's JSON in the background and turns it into FeedData, which is then stored in
 * the StateFragment's feed slot at the task's index. doInBackground fetches through getURL, falls
 * back to getURLFromMirrors when that throws, and turns a failed download or parse into a one-item
 * feed titled with the connection-error text. onPostExecute, on the UI thread, writes the result,
 * update time and a new SingleFeedAdapter into the FeedInfo, drops its task reference and asks the
 * activity to show the feed. The activity reference is set by attach and cleared by detach.
 */
package it.lannorio.rassegnastampa;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ocpsoft.prettytime.PrettyTime;

import unnamed.FragmentHost;

class FeedTask extends AsyncTask<String, Void, FeedData> {
	private int idx;
	private Exception e = null;
	private LannorioRssReaderActivity activity = null;
	private String extraParms = null;
	private String errorMessage;
	
	private StateFragment mStateFragment;
	
	/**
	 * Mirror hosts, tried in list order by getURLFromMirrors; each is scheme plus host with no
	 * trailing slash, so the request path is appended directly.
	 */
	private static final ArrayList<String> SERVERS_ARRAY = new ArrayList<String>() {{
	    add("http://static.cdn-alpha.example");
	    add("http://mirror.cdn-beta.example");
	    add("http://backup.app-gamma.example");
	    add("https://secure.cdn-delta.example");
	}};
	

    /**
     * Casts to LannorioRssReaderActivity, so any other Activity throws ClassCastException here;
     * onPostExecute and the parse-failure path use this reference.
     */
    void attach(Activity activity) {
        this.activity = (LannorioRssReaderActivity) activity;
    }

    void detach() {
        this.activity = null;
    }

	/**
	 * Carries extra query parameters; the StateFragment is looked up through the activity, which
	 * must also be a FragmentHost.
	 */
	FeedTask (Activity act, int feedIdx , String extraParms){
		attach(act);
		idx = feedIdx;
		this.extraParms = extraParms; 
		errorMessage = act.getString(R.string.connectionError) ;
		mStateFragment = StateFragment.getStateFragment( (FragmentHost) act )    ;
	}
	
	/**
	 * Takes the StateFragment directly and sends no extra parameters.
	 */
	FeedTask (Activity act, int feedIdx , StateFragment sf){
		attach(act);
		idx = feedIdx;
		this.extraParms = null;
		errorMessage = act.getString(R.string.connectionError) ;
		mStateFragment = sf;
	}

	/**
	 * Performs a blocking GET through the StateFragment's shared HTTP client and returns the whole
	 * body decoded as UTF-8, gunzipping it when the response declares gzip Content-Encoding.
	 */
	public String getURL(String URL) {
	    HttpGet httpget = new HttpGet(URL);
	    
	    httpget.addHeader("Accept-Encoding", "gzip");
	    
        Header oldUA = httpget.getFirstHeader("User-Agent");
	    
        if (oldUA != null) {
        httpget.setHeader("User-Agent",
                (oldUA.getValue()) + "," +
                "gzip");
        } else {
        	httpget.setHeader("User-Agent", "Apache-HttpClient/UNAVAILABLE (java 1.4),gzip(gfe),gzip");
        }

	    
	    InputStream in = null;
	    int cnt=0;
	    try {
	    	

	        // Resolves the StateFragment lazily when the constructor got none; without it there is
	        // no client, so the call fails as an IOException.
	        if(mStateFragment == null) {
	        	mStateFragment  = StateFragment.getStateFragment(activity);
	        }
	        if( mStateFragment == null )
	        	throw(new IOException());
	        
	        HttpResponse response = mStateFragment.getHttpclient().execute(httpget);
	        // An error status carries no feed data: it fails here, so the mirrors are tried.
	        if (response.getStatusLine().getStatusCode() >= 400) {
	        	httpget.abort();
	        	throw new IOException();
	        }

	        Header contentEncoding = response.getFirstHeader("Content-Encoding");
	        in = response.getEntity().getContent();

	        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	          in = new GZIPInputStream(in);
	        }
	        
	        final StringBuilder x = new StringBuilder(16384);
		    final char[] buffer = new char[1024];

		    Reader r = null;
		    r = new InputStreamReader(in, "UTF-8");

		    try {
		    // read returns -1 at end of stream and may return 0; only positive counts are
		    // appended, and only -1 ends the loop.
		    do {
			cnt = r.read(buffer, 0, buffer.length);
			if (cnt > 0) {
			    x.append(buffer, 0, cnt);
			}
		    } while (cnt >= 0);
		    } finally {
			 r.close();
		    }

	        return x.toString();

	    } catch (IOException ioe) {
	        // rethrown unchecked, the method declares no checked exceptions
	        throw FeedTask.<RuntimeException>sneakyThrow(ioe);
	    }
	}

	/**
	 * The cast to T is erased at runtime, so the checked exception leaves unchanged while the
	 * compiler, taking T as RuntimeException at the call site, requires no throws clause; the
	 * method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	public String getURLFromMirrors(String URL) throws IOException , URISyntaxException {
		URI uri = new URI( URL );
		String URLHeader = uri.getScheme() + "://" + uri.getHost() ;
		
		for (String trialServer : SERVERS_ARRAY){
			if (!trialServer.equals(URLHeader)) {
				try {
					String trialURL = trialServer+uri.getPath()+
							((uri.getQuery()!=null)? "?"+uri.getQuery() : "");
					String log = "trying : "+trialURL;
					String returnData = getURL( trialURL );
					if (returnData != null)
						return returnData;
				} catch (Exception innerE) {
					continue;
				}
			}
		}	
		
		throw (new IOException());
	}
	
	@Override
	public FeedData doInBackground(String... FeedURL ) {
		
		// One PrettyTime from the state fragment is shared by all items; a fresh one is built only
		// when no fragment is available.
		PrettyTime pt;
		if( mStateFragment != null)
			pt = mStateFragment.getPt();
		else
			pt = new PrettyTime();
		
		FeedData fd;
		try {
			
			String URL = FeedURL[0] ;
			// extraParms is joined with &, so FeedURL is expected to contain a query string
			// already.
			if( extraParms != null )
				URL = URL + "&"+extraParms;
			
			String feedData = null ;
			
			
			// First try, then try to get URL from mirrors
			try{
				feedData = getURL( URL );	
			} catch (OutOfMemoryError e) {
				// An out-of-memory read skips the mirrors and substitutes a one-item JSON feed
				// carrying errorMessage, which the parsing below turns into a single error item.
				System.gc();
				feedData = "{ \"feed\": [" +
						"{\"link\": \"\", \"title\": \""+ errorMessage +"\"}" +
						"], " +
						"\"returnMessage\": \"\", \"returnCode\": 0}" ;
			} catch (Exception e) {
				// Mirrors are tried only after the primary request throws; if they fail too, the
				// same error JSON is used.
				try {
					feedData = getURLFromMirrors( URL );
				}catch ( Exception e2) {
					e.printStackTrace();
					feedData = "{ \"feed\": [" +
							"{\"link\": \"\", \"title\": \""+ errorMessage +"\"}" +
							"], " +
							"\"returnMessage\": \"\", \"returnCode\": 0}" ;
				}
			} 

			// Expected shape: an object with returnCode, returnMessage and a feed array whose
			// items have title and link; a missing key or a non-object value throws and lands in
			// the catch below.
			JSONObject jsonObject = (JSONObject) new JSONTokener(feedData).nextValue();
		
			int returnCode = jsonObject.getInt("returnCode");
			String returnMessage = jsonObject.getString("returnMessage");
			
			JSONArray feedObject = jsonObject.getJSONArray("feed");
			
			fd = new FeedData(returnCode, returnMessage) ;
			
			fd.feed = new ArrayList<FeedItem>();
			
			for( int i = 0 ; i < feedObject.length() ; i++ ){
				JSONObject feedItemObj = feedObject.getJSONObject(i);

				Date pubDate = null;
				
				// pubdate is a Unix time in seconds given as a string; "0" or no key leaves the
				// date null. E.g. "1500" becomes a Date of 1500000 ms.
				if( feedItemObj.has("pubdate") && !(feedItemObj.getString("pubdate").equals("0")) )
					pubDate = new Date( Long.valueOf( feedItemObj.getString("pubdate") ) * 1000L ) ;
				
				FeedItem feedItem = new FeedItem(feedItemObj.getString("title"), feedItemObj.getString("link"), pubDate, pt);
				
				// Optional item fields; tag is stored as the item category.
				if( feedItemObj.has("img") )
					feedItem.setImg(feedItemObj.getString("img"));
				
				if( feedItemObj.has("content") )
					feedItem.setContent(feedItemObj.getString("content"));
				
				if( feedItemObj.has("summary") )
					feedItem.setSummary(feedItemObj.getString("summary"));
				
				if( feedItemObj.has("tag") )
					feedItem.setCategory(feedItemObj.getString("tag"));
				
				fd.feed.add(feedItem);
				
			}	
		} catch (Exception e) {
			// Any failure here yields returnCode 0, an empty message and one linkless item titled
			// with the connection-error text.
			fd = new FeedData( 0 , "") ;
			fd.feed = new ArrayList<FeedItem>();
			FeedItem feedItem = new FeedItem( activity.getString(R.string.connectionError) , "", null, pt);
			fd.feed.add(feedItem);
		}
		
		return fd;
	}
	
	@Override
	public void onPostExecute(FeedData result) {
	      /* Download complete. Let us update UI */
		
		if(mStateFragment == null) {
        	mStateFragment  = StateFragment.getStateFragment(activity);
        }

		
    	// Writes only when idx is still inside the current feed list, looking the state fragment
    	// up again if it is missing; otherwise goBlooey receives e.
    	if (this.e == null && mStateFragment!=null &&  idx < mStateFragment.getState().feeds.size()) {
			mStateFragment.getState().feeds.get(idx).feedData = result;
			mStateFragment.getState().feeds.get(idx).setLastUpdated(new Date());
			mStateFragment.getState().feeds.get(idx).singleFeedAdapter = new SingleFeedAdapter(activity, idx, mStateFragment);
			// Drops the task reference held by the FeedInfo now that the result is stored.
			mStateFragment.getState().feeds.get(idx).feedTask = null;
			activity.setFeed(idx);
    	} else {
    		activity.goBlooey(this.e);
    	}
	}
}

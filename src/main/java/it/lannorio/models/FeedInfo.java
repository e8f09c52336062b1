/*
 * Holds one feed's settings and loading state: title, URL, description, extra parameters, bit
 * flags, last update, the background task future, the parsed data and the list adapter built from
 * it. startTask submits a FeedRunnable to the shared executor at most once per object, keyed on
 * whether feedTask is still null.
 */
package it.lannorio.models;

import android.app.Activity;
import android.view.View;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.globals.Globals;
import it.lannorio.newsengine.FeedRunnable;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

import java.util.Date;
import java.util.concurrent.Future;

public class FeedInfo
{
	public String FeedTitle;
	public String getFeedTitle() {
		return FeedTitle;
	}

	public void setFeedTitle(String feedTitle) {
		FeedTitle = feedTitle;
	}

	public String FeedURL;
	public String getFeedURL() {
		return FeedURL;
	}

	public void setFeedURL(String feedURL) {
		FeedURL = feedURL;
	}

	public Date LastUpdated;
	public Date getLastUpdated() {
		return LastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		LastUpdated = lastUpdated;
	}

	/**
	 * Null until startTask runs; once set, later startTask calls do nothing.
	 */
	public Future<?> feedTask;
	public String FeedDesc;

	public String ExtraParams;
	
	public FeedData feedData;
	
	public String getFeedDesc() {
		return FeedDesc;
	}

	public void setFeedDesc(String fd){
		FeedDesc = fd;
	}

	public int flags;
	
	/**
	 * Each flag is one bit, so several can be combined in flags with bitwise or.
	 */
	public static final int FLAG_FAKE_AGENT = 1;
	public static final int FLAG_IGNORE_CONTENT = 2;
	public static final int FLAG_HW_ACCEL = 4;
	public static final int FLAG_OVERVIEW_MODE = 8;
	public static final int FLAG_ADS_NOT_ALLOWED = 16;

	public boolean isFakeAgent() {
		// The > 0 test works because every flag bit sits below the sign bit.
		return (this.flags & FLAG_FAKE_AGENT) > 0;
	}

	public void setFakeAgent(boolean fakeAgent) {
		if(fakeAgent)
			this.flags |= FLAG_FAKE_AGENT;
		else
			this.flags &= ~FLAG_FAKE_AGENT;
	}
	
	public boolean isIgnoreContent() {
		return (this.flags & FLAG_IGNORE_CONTENT) > 0;
	}

	public void setIgnoreContent(boolean ignoreContent) {
		if(ignoreContent)
			this.flags |= FLAG_IGNORE_CONTENT;
		else
			this.flags &= ~FLAG_IGNORE_CONTENT;
	}
	
	public String getExtraParams() {
		return ExtraParams;
	}

	public void setExtraParams(String extraParams) {
		ExtraParams = extraParams;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	public void addFlag(int f)
	{
		// Only sets bits; clearing goes through the boolean setters or setFlags.
		this.flags |= f;
	}
	
	public boolean hasFlag(int f)
	{
		// True only if every bit of f is set: with flags 5, hasFlag(1 | 4) is true and hasFlag(2 |
		// 4) false; hasFlag(0) is always true.
		return (this.flags & f) == f;
	}
	
	public Activity activity;
	
	public FeedBaseAdapter singleFeedAdapter;
	public int ProgressBarVisibility = View.VISIBLE;
	
    /**
     * These package-private constructors leave FeedDesc null and flags 0.
     */
    FeedInfo(Activity _activity, String _FeedTitle, String _FeedURL){
        activity = _activity;
        FeedTitle = _FeedTitle;
        FeedURL = _FeedURL;
        feedTask = null;
        LastUpdated = null;
        ExtraParams = null;
        feedData = null;
    }
    FeedInfo(Activity _activity, String _FeedTitle, String _FeedURL, String _ExtraParams){
        activity = _activity;
        FeedTitle = _FeedTitle;
        FeedURL = _FeedURL;
        feedTask = null;
        LastUpdated = null;
        ExtraParams = _ExtraParams;
        feedData = null;
    }

    /**
     * The only public constructor, and the only one that takes a description and the fake-agent
     * flag.
     */
    public FeedInfo(LannorioRssReaderActivity _activity, String _FeedTitle, String _FeedDesc, String _FeedURL, boolean _FakeAgent){
        activity = _activity;
        FeedTitle = _FeedTitle;
        FeedURL = _FeedURL;
        feedTask = null;
        FeedDesc = _FeedDesc;
        LastUpdated = null;
        ExtraParams = null;
        feedData = null;
        setFakeAgent(_FakeAgent);
    }
    
    /**
     * The activity is cast to LannorioRssReaderActivity for its thread handler, so a feed built
     * with another Activity type throws here; idx is passed to the runnable along with the
     * localized error text.
     */
    public void startTask(int idx){
        if(feedTask == null){
            feedTask = Globals.getInstance().getThreadExecutor().submit(new FeedRunnable(FeedURL, activity, idx,
                    activity.getString(R.string.FeedError), null, ((LannorioRssReaderActivity) activity).threadHandler));
        }
    }
}

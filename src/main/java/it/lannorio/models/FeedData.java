package it.lannorio.models;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Date;

/**
 * The result of one feed download, handed by FeedRunnable to the activity's ThreadHandler.
 */
public class FeedData {
    /**
     * Position of the feed this result belongs to, as passed to FeedRunnable.
     */
    public int idx;
    public SwipeRefreshLayout rl;
    /**
     * After a failure this holds one item whose title is the error message.
     */
    public ArrayList<FeedItem> feed;
    // true for the "Most Recent" feed, whose items carry their source feed in Category
    public boolean multisite;
    // publication date of the oldest item, null when no item has a date
    public Date oldestDate;
}

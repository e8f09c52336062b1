package it.lannorio.Adapters;

import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.interfaces.OnItemClickListener;
import it.lannorio.newsengine.LannorioRssReaderActivity;

/**
 * Base of the article list adapters: the activity that shows the rows and the listener that gets
 * their open, share, star and read-later actions.
 */
public abstract class FeedBaseAdapter extends RecyclerView.Adapter<FeedBaseViewHolder> {
    public LannorioRssReaderActivity activity;
    public OnItemClickListener onItemClickListener;

    /**
     * Implementations keep the listener in the onItemClickListener field, as SingleFeedAdapter
     * does.
     */
    public abstract void setOnItemClickListener(OnItemClickListener onItemClickListener);
}

/*
 * Attaches one click listener, the holder itself, to the row, the share view and the dots button,
 * then tells them apart by view id; the popup's entries come back through onMenuItemClick. Each
 * action is forwarded with the row's adapter position to the adapter's onItemClickListener, which
 * is read at click time, so a listener set after the row was created still applies.
 */
package it.lannorio.globals;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import it.lannorio.Adapters.FeedBaseAdapter;
import it.lannorio.Adapters.FeedBaseViewHolder;
import it.lannorio.newsengine.R;

/**
 * Row holder of the article lists: a tap on the row opens the article, the share view shares it,
 * and the three-dots menu reads, shares, stars it or keeps it for later, all through the
 * adapter's item click listener.
 */
public class ListViewHolder extends FeedBaseViewHolder implements PopupMenu.OnMenuItemClickListener,
        View.OnClickListener {

    private final FeedBaseAdapter adapter;

    public ListViewHolder(FeedBaseAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        TextView shareButton = itemView.findViewById(R.id.shareView);
        ImageView dotsButton = itemView.findViewById(R.id.dotsButton);
        itemView.setOnClickListener(this);
        // The share view and dots button are optional in the row layout, hence the null checks.
        if(shareButton!=null)
            shareButton.setOnClickListener(this);
        if(dotsButton!=null)
            dotsButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dots opens the itemactions popup; share calls onItemShare with the view; any other id,
        // which can only be the row itself, opens the article.
        if(v.getId()==R.id.dotsButton){
            PopupMenu popup=new PopupMenu(v.getContext(),v);
            popup.setOnMenuItemClickListener(this);
            popup.inflate(R.menu.itemactions);
            popup.show();
        }
        else if(v.getId()==R.id.shareView) {
            if (adapter.onItemClickListener != null) {
                adapter.onItemClickListener.onItemShare(v, getAdapterPosition());
            }
        }
        else if (adapter.onItemClickListener != null) {
            adapter.onItemClickListener.onItemClick(v, getAdapterPosition());
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Without a listener the menu event is not consumed.
        if (adapter.onItemClickListener == null) {
            return false;
        }
        int id = item.getItemId();
        if(id==R.id.item_news_action_read){
            adapter.onItemClickListener.onItemClick(getAdapterPosition());
            return true;
        }
        if(id==R.id.item_news_action_share){
            adapter.onItemClickListener.onItemShare(getAdapterPosition());
            return true;
        }
        if(id==R.id.item_news_action_star){
            // The menu can only switch starring and read later on; true is passed in both cases.
            adapter.onItemClickListener.onItemStarred(getAdapterPosition(), true);
            return true;
        }
        if(id==R.id.item_news_action_read_later){
            adapter.onItemClickListener.onItemReadLater(getAdapterPosition(), true);
            return true;
        }
        return false;
    }
}

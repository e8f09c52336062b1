/*
 * Caches, once per row view, the four child views that the article list adapters fill in, so
 * binding a row needs no further lookups; the row itself is kept in row for click handling.
 */
package it.lannorio.Adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.newsengine.R;

/**
 * The views of one article row: title, category, date and thumbnail.
 */
public class FeedBaseViewHolder extends RecyclerView.ViewHolder {
    public View row;
    public TextView tv1;
    public TextView tvCat;
    public TextView tvDate;
    public ImageView iv;

    public FeedBaseViewHolder(View itemView) {
        super(itemView);
        row = itemView;
        // findViewById gives null for an id the inflated layout lacks, so any of these fields can
        // be null for a layout without that view.
        tv1 = itemView.findViewById(R.id.itemTitle);
        tvCat = itemView.findViewById(R.id.itemCategory);
        tvDate = itemView.findViewById(R.id.itemDate);
        iv = itemView.findViewById(R.id.itemImage);
    }
}

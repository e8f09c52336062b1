/*
 * Row actions of a list: click, share, star and read-later, by position, some with the tapped
 * view.
 */
package it.lannorio.interfaces;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);

    void onItemClick(int position);

    void onItemShare(int position);

    void onItemShare(View view, int position);

    void onItemStarred(int position, boolean starred);

    void onItemReadLater(int position, boolean readLater);
}

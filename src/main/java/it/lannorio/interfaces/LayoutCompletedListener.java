/*
 * Callback run after a RecyclerView layout pass completes, given that pass's state.
 */
package it.lannorio.interfaces;

import androidx.recyclerview.widget.RecyclerView;

public interface LayoutCompletedListener {
    void onLayoutCompleted(RecyclerView.State state);
}

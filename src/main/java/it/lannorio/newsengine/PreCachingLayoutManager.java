package it.lannorio.newsengine;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.interfaces.LayoutCompletedListener;

/**
 * A vertical LinearLayoutManager that lays out one screen height more than is visible at each
 * end, so the next rows (and their images) are ready before they scroll in, and that tells a
 * listener when a layout pass has completed.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {
    private final int extraLayoutSpace;
    private LayoutCompletedListener onLayoutCompletedListener;

    public PreCachingLayoutManager(Context context) {
        super(context);
        // One full screen height in pixels: on a 1920 px tall screen, 1920 px are laid out beyond
        // each edge.
        extraLayoutSpace = context.getResources().getDisplayMetrics().heightPixels;
    }

    public void setOnLayoutCompletedListener(LayoutCompletedListener listener) {
        onLayoutCompletedListener = listener;
    }

    @Override
    protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
        // Index 0 is the extra space at the start and index 1 at the end; both get the same value.
        extraLayoutSpace[0] = this.extraLayoutSpace;
        extraLayoutSpace[1] = this.extraLayoutSpace;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        // super runs first, so the listener sees the layout already finished.
        super.onLayoutCompleted(state);
        if (onLayoutCompletedListener != null) {
            onLayoutCompletedListener.onLayoutCompleted(state);
        }
    }
}

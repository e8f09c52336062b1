package it.lannorio.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Layout behavior of the floating action button: hides it while the content scrolls down, shows
 * it again when the content scrolls up, and tells the listener.
 */
public class ScrollAwareFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {
    private ShowHideListener listener;

    public interface ShowHideListener {
        void onHide();
        void onShow();
    }

    /**
     * A (Context, AttributeSet) constructor is needed so that layout_behavior can create this
     * behavior from XML.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener may remain null, and the callbacks then only move the button.
     */
    public void setOnHideListener(ShowHideListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int axes, int type) {
        // Returning false for horizontal scrolls means onNestedScroll is never called for them.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                               View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
                               int dyUnconsumed, int type) {
        // Only consumed vertical scroll counts, so an overscroll at the list edge changes nothing.
        // A positive dy hides the button and a negative dy shows it.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    // INVISIBLE rather than GONE: the coordinator sends no scroll events to GONE
                    // children, so the button could not come back.
                    fab.setVisibility(View.INVISIBLE);
                }
            });
            if (listener != null) {
                listener.onHide();
            }
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
            if (listener != null) {
                listener.onShow();
            }
        }
    }
}

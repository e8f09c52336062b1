/*
 * Pager adapter with one fixed page inflated from loading_page; as an InterfaceElement it reports
 * an empty title and the screen name "loading", adds no menu entries and has nothing to release
 * when it is removed.
 */
package it.lannorio.Adapters;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/**
 * One page with a progress spinner, shown until the feed list is known (the first Remote Config
 * answer); the activity then replaces it with the feeds pager.
 */
public class LoadingAdapter extends PagerAdapter implements InterfaceElement {
    private final LayoutInflater mInflater;

    public LoadingAdapter(LannorioRssReaderActivity activity) {
        mInflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the pager expects the page to be added to the container
        // here; the view itself is returned as the page key.
        View view = mInflater.inflate(R.layout.loading_page, container, false);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, so identity is enough, and destroyItem can cast the
        // key back to a View.
        return view == object;
    }

    @Override
    public String getScreenName() {
        return "loading";
    }

    @Override
    public void removingFromView() {
    }

    @Override
    public boolean onPrepareOptionsMenu(LannorioRssReaderActivity activity, int status, Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(LannorioRssReaderActivity activity, MenuItem item) {
        // No item is handled here, so false leaves the selection to the caller.
        return false;
    }
}

/*
 * Built with a ReadItemModel flag field name and a set of resources, one class serves both the
 * favourites and the read-later lists. instantiateItem inflates the shared single_feed layout,
 * attaches a HistoryAdapter for the flag, and switches between list and empty state whenever that
 * adapter reports a full change. The activity drives the menu through onPrepareOptionsMenu and
 * onOptionsItemSelected; the clear action resets the flag on the flagged articles and refreshes
 * the read-later counter. removingFromView unregisters the adapter from ReadItemManager.
 */
package it.lannorio.Adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import io.realm.Realm;

import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;
import it.lannorio.utils.Utils;

/**
 * Single page pager that shows the favourite articles, newest first, with an empty-state message
 * and a menu action that removes them all from the favourites. ReadLaterPagerAdapter does the same
 * for the articles kept for later reading.
 */
public class StarredPagerAdapter extends PagerAdapter implements InterfaceElement {
    private final LannorioRssReaderActivity mActivity;
    // the ReadItemModel flag of the listed articles
    private final String flag;
    private final String screenName;
    /**
     * menuId identifies the clear item; menuClear is its title and the dialog title, clearMessage
     * the dialog text, clearDone the toast; title names the page and icon is shown in the empty
     * state.
     */
    private final int menuId, title, icon, menuClear, clearMessage, clearDone;
    /**
     * Set by instantiateItem; the clear action and removingFromView use the adapter of the latest
     * page.
     */
    private HistoryAdapter adapter;

    public StarredPagerAdapter(LannorioRssReaderActivity activity) {
        // The favourites setup: the flag "isStarred" doubles as the Realm field name queried when
        // clearing.
        this(activity, "isStarred", "starred", LannorioRssReaderActivity.MENU_CLEAR_FAVORITE, R.string.navigation_starred,
                R.drawable.ic_baseline_star_full_24, R.string.MenuClearFavorites, R.string.MenuClearFavoritesMessage, R.string.MenuClearFavoritesToastDone);
    }

    /**
     * Package-private, so classes outside the package use the favourites constructor;
     * ReadLaterPagerAdapter passes its own flag and resources.
     */
    StarredPagerAdapter(LannorioRssReaderActivity activity, String flag, String screenName, int menuId, int title, int icon,
                        int menuClear, int clearMessage, int clearDone) {
        mActivity = activity;
        this.flag = flag;
        this.screenName = screenName;
        this.menuId = menuId;
        this.title = title;
        this.icon = icon;
        this.menuClear = menuClear;
        this.clearMessage = clearMessage;
        this.clearDone = clearDone;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mActivity.getString(title);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(mActivity).inflate(R.layout.single_feed, container, false);

        // the articles come from the local database, not the network
        view.findViewById(R.id.swipe_up_refresh_layout).setEnabled(false);
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);
        final TextView tv = (TextView) view.findViewById(R.id.textLabel);
        final ImageView iv = (ImageView) view.findViewById(R.id.iconLabel);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(mActivity));

        adapter = new HistoryAdapter(mActivity, flag);
        // Each full change decides the view: with 0 items the message and icon show and the list
        // hides, otherwise the reverse; the progress bar is hidden on the first such change and
        // stays hidden.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                boolean empty = adapter.getItemCount() == 0;
                // The same message text is used for both the favourites and the read-later lists;
                // only the icon differs.
                tv.setText(R.string.No_Articles_ReadYet);
                iv.setImageResource(icon);
                tv.setVisibility(empty ? View.VISIBLE : View.GONE);
                iv.setVisibility(empty ? View.VISIBLE : View.GONE);
                list.setVisibility(empty ? View.GONE : View.VISIBLE);
                pb.setVisibility(View.GONE);
            }
        });
        list.setAdapter(adapter);

        container.addView(view);

        return view;
    }

    @Override
    public void removingFromView() {
        // Null until instantiateItem has run, in which case there is nothing to unregister.
        if (adapter != null)
            ReadItemManager.getInstance().delReadItemListeners(adapter);
    }

    @Override
    public String getScreenName() {
        return screenName;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public boolean onPrepareOptionsMenu(LannorioRssReaderActivity activity, int current, Menu menu) {
        // The clear entry is added only in the list state, and only to the overflow menu.
        if (current == LannorioRssReaderActivity.STATE_LIST_VISIBLE) {
            MenuItem item = menu.add(0, menuId, 0, menuClear);
            item.setIcon(Utils.getResIdFromAttribute(activity, R.attr.mytheme_drawable_icon_delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final LannorioRssReaderActivity activity, MenuItem item) {
        // Items of other ids are left to the caller; for the clear item the work happens only
        // after the user confirms.
        if (item.getItemId() != menuId)
            return false;
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(menuClear)
                .setMessage(activity.getString(clearMessage))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A database that cannot be opened makes the confirmation do nothing: no
                        // toast, no reload, no counter update.
                        Realm db = ReadItemModel.getReadItemRealm();
                        if (db != null) {
                            ReadItemManager rim = ReadItemManager.getInstance();
                            // The flag string is used as the Realm field name. Each match is
                            // cleared by url, which resets the flag on every stored row with that
                            // url, not only on the matched one; any flag other than "isStarred" is
                            // treated as read later.
                            for (ReadItemModel readItem : db.where(ReadItemModel.class).equalTo(flag, Boolean.TRUE).findAll()) {
                                if (flag.equals("isStarred"))
                                    rim.star(readItem.url, false);
                                else
                                    rim.readLater(readItem.url, false);
                            }
                            Toast.makeText(activity, clearDone, Toast.LENGTH_LONG).show();
                            adapter.loadItems();
                            activity.updateReadLaterItemCounter();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
        // The clear item counts as handled even when the user cancels the dialog.
        return true;
    }
}

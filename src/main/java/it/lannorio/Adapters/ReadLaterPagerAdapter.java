package it.lannorio.Adapters;

import it.lannorio.interfaces.InterfaceElement;
import it.lannorio.newsengine.LannorioRssReaderActivity;
import it.lannorio.newsengine.R;

/**
 * Single page pager that shows the articles kept for later reading, newest first, with an
 * empty-state message and a menu action that removes them all from the list.
 */
public class ReadLaterPagerAdapter extends StarredPagerAdapter implements InterfaceElement {

    /**
     * Same page as the favourites, but it lists articles whose isReadLater flag is set, reports
     * "read_later" as its screen and clears through MENU_CLEAR_READLATER.
     */
    public ReadLaterPagerAdapter(LannorioRssReaderActivity activity) {
        super(activity, "isReadLater", "read_later", LannorioRssReaderActivity.MENU_CLEAR_READLATER, R.string.navigation_read_later,
                R.drawable.ic_icon_notebook_full, R.string.MenuClearReadLater, R.string.MenuClearReadLaterMessage, R.string.MenuClearReadLaterToastDone);
    }
}

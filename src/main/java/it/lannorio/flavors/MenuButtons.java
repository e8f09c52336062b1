/*
 * Hooks for an item screen's menu: adding buttons does nothing, and the click handler returns
 * false, so it never claims a selected item.
 */
package it.lannorio.flavors;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class MenuButtons {
    public static void addButtonsItemShown(Context mContext, int position, Menu menu, String currentUrl, String currentTitle) {

    }

    public static boolean onButtonClickedItemShown(Activity mActivity, int pos, MenuItem item, String currentUrl, String currentTitle) {
            return false;
    }

}

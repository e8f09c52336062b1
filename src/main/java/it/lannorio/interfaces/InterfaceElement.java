/*
 * A screen shown in the activity: it names itself, is told when it is removed, and handles the
 * options menu.
 */
package it.lannorio.interfaces;

import android.view.Menu;
import android.view.MenuItem;

import it.lannorio.newsengine.LannorioRssReaderActivity;

public interface InterfaceElement {
    String getScreenName();

    void removingFromView();

    boolean onPrepareOptionsMenu(LannorioRssReaderActivity activity, int status, Menu menu);

    boolean onOptionsItemSelected(LannorioRssReaderActivity activity, MenuItem item);
}

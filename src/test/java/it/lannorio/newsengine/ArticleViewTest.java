/*
 * Opens the first article in the main screen's list and checks what follows. The content is shown
 * in the WebView, the read is recorded in the read-item Realm, and back returns to the list and
 * blanks the WebView. Each floating menu button is then checked against the open article. Both
 * helpers wait through MainScreenHost so that posted work settles before the assertions.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import it.lannorio.DataBase.ReadItemManager;
import it.lannorio.RealmModels.ReadItemModel;
import it.lannorio.globals.Globals;
import it.lannorio.models.FeedItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();

    private LannorioRssReaderActivity openFirstArticle() {
        LannorioRssReaderActivity a = host.start();
        // Clicks the first row of the list as a tap would.
        host.list().findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opening finishes after the click returns, so the helper waits until the activity reports
        // the article as visible.
        MainScreenHost.waitFor(() -> a.status == LannorioRssReaderActivity.STATE_ITEM_VISIBLE);
        return a;
    }

    @Test
    public void openShowsContentRecordsHistoryAndBackCloses() {
        LannorioRssReaderActivity a = openFirstArticle();
        // The first item of the first feed is the row that was clicked.
        FeedItem fi = a.state.feeds.get(0).feedData.feed.get(0);
        assertEquals(fi.Link, a.selectedArticle.link);
        // The content is loaded as HTML data with a base URL, and the title appears in that HTML.
        assertTrue(shadowOf(a.wv).getLastLoadDataWithBaseURL().data.contains(fi.Title.toString()));
        // Opening records the article in the read-item Realm under its link.
        assertNotNull(ReadItemModel.getReadItemRealm().where(ReadItemModel.class).equalTo("url", fi.Link).findFirst());

        // Back is handled in onKeyUp, with a matching ACTION_UP event.
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(LannorioRssReaderActivity.STATE_LIST_VISIBLE, a.status);
        // Closing loads about:blank, which clears the page.
        assertEquals("about:blank", shadowOf(a.wv).getLastLoadedUrl());
    }

    @Test
    public void floatingMenuActsOnTheArticle() {
        // N is stored before start, so the opened article's WebView begins with automatic image
        // loading off.
        Globals.getInstance().getSharedPrefs(RuntimeEnvironment.getApplication()).edit().putString("ImagesDownload", "N").commit();
        LannorioRssReaderActivity a = openFirstArticle();
        assertFalse(a.wv.getSettings().getLoadsImagesAutomatically());
        String url = a.selectedArticle.link;
        int zoom = a.wv.getSettings().getTextZoom();
        // The main button opens the menu; it is opened again before share, star, read later and
        // load images.
        click(a, R.id.floatingActionButton);
        click(a, R.id.fab_font_plus);
        assertTrue(a.wv.getSettings().getTextZoom() > zoom);
        click(a, R.id.fab_font_minus);
        // Minus undoes plus and returns to the starting zoom.
        assertEquals(zoom, a.wv.getSettings().getTextZoom());
        click(a, R.id.fab_browser);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse(url), browser.getData());
        click(a, R.id.floatingActionButton);
        click(a, R.id.fab_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing goes through a chooser, and the wrapped intent's text starts with the article
        // URL.
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).startsWith(url));
        ReadItemManager rim = ReadItemManager.getInstance();
        assertFalse(rim.isStarred(url, a.selectedArticle.date));
        click(a, R.id.floatingActionButton);
        click(a, R.id.fab_star);
        assertTrue(rim.isStarred(url, a.selectedArticle.date));
        click(a, R.id.floatingActionButton);
        click(a, R.id.fab_read_later);
        assertTrue(rim.isReadLater(url, a.selectedArticle.date));
        click(a, R.id.floatingActionButton);
        // Load images turns automatic image loading back on for this WebView.
        click(a, R.id.fab_load_images);
        assertTrue(a.wv.getSettings().getLoadsImagesAutomatically());
    }

    private static void click(LannorioRssReaderActivity a, int id) {
        a.findViewById(id).performClick();
        MainScreenHost.waitFor(() -> true);
    }
}

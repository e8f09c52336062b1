/*
 * Covers the URL blacklist in two ways. End to end, a Remote Config template that names a
 * MockWebServer list makes the article WebView answer listed URLs with an empty body and leave the
 * others to the network. Directly, a download answered with HTTP 500 sets neither the in-memory
 * list nor the saved last-list URL. The first test copies the backend's template into a temporary
 * file with one key changed and points lannorio.remoteconfig at it before starting.
 */
package it.lannorio.newsengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import it.lannorio.globals.Globals;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UrlBlacklistTest {
    @Rule
    public MainScreenHost host = new MainScreenHost();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadedBlacklistBlocksItsUrlsInTheArticleView() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two entries, one a bare host and one a host with a path; the blocked URL checked below
        // lies under the path entry.
        server.enqueue(new MockResponse().setBody("tracker.example\nads.example/banner\n"));
        // the backend's Remote Config template with the blacklist's address in "urls_blacklist"
        JSONObject template;
        // Fetched from the backend that the rule's before() started, so the copy keeps every other
        // key of the template.
        try (InputStream in = new URL(host.backend.getUrl() + "/remoteconfig.json").openStream()) {
            template = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        File rc = tmp.newFile("remoteconfig.json");
        template.put("urls_blacklist", server.url("/blist").toString());
        Files.write(rc.toPath(), template.toString().getBytes(StandardCharsets.UTF_8));
        // Replaces the value MainScreenHost set and is cleared by its after(); it has to be set
        // before host.start() so that the launch sees this file.
        System.setProperty("lannorio.remoteconfig", rc.getPath());

        LannorioRssReaderActivity a = host.start();
        // Polls the main looper until the downloaded lines are in Globals, which happens off the
        // main thread.
        MainScreenHost.waitFor(() -> Globals.getInstance().getUrlBlacklist() != null
                && Globals.getInstance().getUrlBlacklist().contains("ads.example/banner"));
        // Confirms that the download went to the enqueued path, waiting at most one second for it.
        assertEquals("/blist", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        // Opening an article is what puts the WebView and its client in place for the direct calls
        // below.
        host.list().findViewHolderForAdapterPosition(0).itemView.performClick();
        WebViewClient client = shadowOf(a.wv).getWebViewClient();
        // A listed URL gets a response whose body has 0 bytes available, not null.
        assertEquals(0, client.shouldInterceptRequest(a.wv, request("https://ads.example/banner/1.js")).getData().available());
        // A null result lets the WebView load the URL itself.
        assertNull(client.shouldInterceptRequest(a.wv, request("https://www.theguardian.com/world")));
        server.shutdown();
    }

    @Test
    public void anErrorStatusIsNotSavedAsTheBlacklist() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error.example\n"));
        String url = server.url("/blist").toString();
        Globals g = Globals.getInstance();
        // Runs the download on the test thread, so the request and any saving are done before the
        // checks; it is an inner class, hence g.new.
        g.new BLDownloadRunnable(org.robolectric.RuntimeEnvironment.getApplication(), url).run();
        assertEquals("/blist", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        // The list may be null or may hold earlier entries; only the line from the error body must
        // be absent.
        assertFalse(g.getUrlBlacklist() != null && g.getUrlBlacklist().contains("error.example"));
        // The rule cleared the preferences, so an empty value means the failed download stored no
        // URL.
        assertEquals("", g.getSharedPrefs(org.robolectric.RuntimeEnvironment.getApplication()).getString("LastBlackListUrl", ""));
        server.shutdown();
    }

    /**
     * Minimal request for calling shouldInterceptRequest directly: only the URL varies, as a
     * sub-frame GET with no headers, redirect or gesture.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

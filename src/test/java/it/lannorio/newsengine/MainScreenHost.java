package it.lannorio.newsengine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.Backend;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Test rule for the job tests of the main screen: the backend replacement on a free port of this
 * machine with the sample feeds, the Remote Config template pointing at it, and the launcher run
 * as the program runs it (the manifest's Application, Robolectric's paused main looper).
 */
public class MainScreenHost extends ExternalResource {
    public Backend backend;
    public ActivityController<LannorioRssReaderActivity> controller;

    @Override
    protected void before() throws Throwable {
        // each test is a first launch: Globals keeps the preferences of an earlier test (and of its app:
        // a process starts with none, so the app's own screens and Globals use the same ones)
        java.lang.reflect.Field prefs = it.lannorio.globals.Globals.class.getDeclaredField("sharedPrefs");
        prefs.setAccessible(true);
        prefs.set(it.lannorio.globals.Globals.getInstance(), null);
        // commit rather than apply, so the preferences are empty before the activity starts.
        it.lannorio.globals.Globals.getInstance().getSharedPrefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Port 0 lets the system pick a free port.
        backend = Backend.start(0, new File("stubs/backend/feeds"));
        // The app reads this property when it starts, so it must be set before start().
        System.setProperty("lannorio.remoteconfig", backend.getUrl() + "/remoteconfig.json");
    }

    @Override
    protected void after() {
        // Cleared so that a later test does not point at this stopped backend.
        System.clearProperty("lannorio.remoteconfig");
        backend.stop();
    }

    /** Starts the launcher and waits until the first page lists its feed. */
    public LannorioRssReaderActivity start() {
        controller = Robolectric.buildActivity(LannorioRssReaderActivity.class).setup();
        // setup() runs create through resume. The download happens on another thread, so the list
        // fills in later.
        waitFor(() -> list() != null && list().getAdapter() != null && list().getChildCount() > 0);
        return controller.get();
    }

    /** The list of the page shown now, or null. */
    public RecyclerView list() {
        ViewPager pager = controller.get().findViewById(R.id.viewflow);
        View page = pager.findViewWithTag(pager.getCurrentItem());
        // Pages are tagged with their position in the pager.
        return page == null ? null : page.findViewById(R.id.list);
    }

    /** Runs the main looper until the condition holds (work on other threads: downloads, Remote Config). */
    public static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds of a 10 ms sleep, i.e. at least 10 s of real time, before giving up.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle and check, so a condition met in the final round still passes, and any other
        // outcome fails with the message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}

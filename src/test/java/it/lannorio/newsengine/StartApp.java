package it.lannorio.newsengine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import backend.Backend;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not a test: Robolectric is the app's host here. It runs the launcher
 * with the manifest's Application against the backend replacement (the one at the Remote Config
 * template given by -Dlannorio.remoteconfig, else one started here on a free port), prints what the
 * screen shows and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // A backend given through the property is used as it is. One started here is never stopped
        // by this method.
        if (System.getProperty("lannorio.remoteconfig") == null) {
            Backend backend = Backend.start(0, new File("stubs/backend/feeds"));
            System.setProperty("lannorio.remoteconfig", backend.getUrl() + "/remoteconfig.json");
        }
        LannorioRssReaderActivity a = Robolectric.buildActivity(LannorioRssReaderActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.viewflow);
        RecyclerView list = null;
        // until the first page lists its rows, then a second more for their images
        for (int i = 0, shown = 0; i < 1000 && shown < 50; i++) {
            // Counted before the list is looked up again, so counting starts in the round after
            // rows first appear.
            if (list != null && list.getChildCount() > 0) shown++;
            // the host's clock moves with the real one, so the app's own timers run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View page = pager.findViewWithTag(pager.getCurrentItem());
            list = page == null ? null : page.findViewById(R.id.list);
            Thread.sleep(20);
        }
        TabLayout tabs = a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText());
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            System.out.println("row " + i + ": " + texts(list.getChildAt(i)));
        View decor = a.getWindow().getDecorView();
        // Uses the decor's laid-out size. createBitmap throws if the width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target/ must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    /**
     * Collects the text of visible TextViews depth first, each followed by " | ". Views that are
     * neither a TextView nor a ViewGroup add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView)
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " | " : "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }
}

package CustomWebView;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * The article WebView of the main screen.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }

    /**
     * Called before each article is shown: drops the layer type chosen for the previous
     * article, so only the current feed's setting applies.
     */
    public void prepare() {
        setLayerType(View.LAYER_TYPE_NONE, null);
    }

    /**
     * Enabled gives a hardware layer, disabled a software layer; prepare() resets to no layer
     * before the next article applies its own choice.
     */
    public void setHwAccel(boolean enabled) {
        if (enabled) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}

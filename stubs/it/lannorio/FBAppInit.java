// Stands in for the app's Meta Audience Network glue (the SDK is not served by any registry):
// Audience Network is absent from this build, so shouldInitialize() answers false and
// initAudienceNetwork does nothing.
package it.lannorio;

import android.content.Context;

public class FBAppInit {
    public static boolean shouldInitialize(Context context) {
        return false;
    }

    public static void initAudienceNetwork(Context context) {
    }
}

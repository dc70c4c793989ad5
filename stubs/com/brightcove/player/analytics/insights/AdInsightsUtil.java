// Stand-in for the host player's ad insight helpers.
package com.brightcove.player.analytics.insights;

import android.view.View;

public final class AdInsightsUtil {
    /** Whether the view and all its ancestors are visible in a window. */
    public static boolean isAdDisplayContainerShown(View adView) {
        return adView.isShown();
    }
}

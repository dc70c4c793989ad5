// Stand-in for Media3's utilities: the content type from a media URL's path.
package androidx.media3.common.util;

import android.net.Uri;

import androidx.media3.common.C;

import java.util.Locale;

public final class Util {
    /**
     * An rtsp URL gets CONTENT_TYPE_OTHER here, unlike Media3, which returns CONTENT_TYPE_RTSP.
     */
    public static int inferContentType(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (path.endsWith(".mpd")) {
            return C.CONTENT_TYPE_DASH;
        } else if (path.endsWith(".m3u8")) {
            return C.CONTENT_TYPE_HLS;
        } else if (path.matches(".*\\.isml?(/manifest)?")) {
            return C.CONTENT_TYPE_SS;
        }
        return C.CONTENT_TYPE_OTHER;
    }
}

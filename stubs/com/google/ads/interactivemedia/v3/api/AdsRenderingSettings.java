// Stand-in for the IMA SDK (an ad service: no network, no VAST): how ads are rendered.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

public class AdsRenderingSettings {
    private List<String> mimeTypes;

    public List<String> getMimeTypes() {
        return mimeTypes;
    }

    public void setMimeTypes(List<String> mimeTypes) {
        this.mimeTypes = mimeTypes;
    }
}

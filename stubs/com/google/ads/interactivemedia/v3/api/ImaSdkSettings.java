// Stand-in for the IMA SDK (an ad service: no network, no VAST): the SDK's settings.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
}

package com.brightcove.ima;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.ads.interactivemedia.v3.api.AdsRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdRequestUpdater {
    private static final String TAG = AdRequestUpdater.class.getSimpleName();
    private static final String CUST_PARAMS = "cust_params";
    /**
     * Matches an optional leading "&" and the cust_params value up to the next "&". Only the first
     * occurrence is used, because create() calls find() once.
     */
    private static final Pattern PATTERN_CUST_PARAMS = Pattern.compile("&?" + CUST_PARAMS + "=([^&]*)");
    private static final String EMPTY = "";

    /**
     * This method update all ad requests inside the adsRequestList with
     * the audience segment values appended to the cust_params query parameter
     *
     * @param adsRequestList                  The list of all ad requests
     * @param audienceSegmentTargetingValues The audience segment targeting values to append
     */
    void updateCurrentAdRequestUrls(@NonNull List<AdsRequest> adsRequestList,
                                           @NonNull Map<String, String> audienceSegmentTargetingValues) {
        // An empty map leaves every URL untouched. Rebuilding would still move cust_params to the
        // end of the query and re-encode it.
        if (audienceSegmentTargetingValues.isEmpty()) {
            return;
        }

        for (AdsRequest adsRequest : adsRequestList) {
            // Each AdsRequest in the list is updated in place with its rebuilt URL.
            final AdTagUrl adTagUrl = AdTagUrl.create(adsRequest.getAdTagUrl());
            adTagUrl.appendCustParams(audienceSegmentTargetingValues);
            adsRequest.setAdTagUrl(adTagUrl.generateUrl());
        }
    }


    /**
     * Defines an AdsTagUrl object which represents an URL which can be used to request ads.
     */
    private static class AdTagUrl {
        /**
         * The main ad tag url builder without the cust_params query
         */
        private final Uri.Builder adTagBuilder;

        /*
         * The cust_params query holder
         */
        private final CustParams custParams;

        /**
         * Create a new instance of an {@link AdTagUrl}
         *
         * @param adTagUrl The original ad tag url string
         * @return A new instance of an {@link AdTagUrl}
         */
        private static AdTagUrl create(@NonNull String adTagUrl) {
            String adTagWithNoCustParams = adTagUrl;
            String custParamValues = EMPTY;
            final Matcher matcher = PATTERN_CUST_PARAMS.matcher(adTagUrl);
            if (matcher.find()) {
                final String fullCustParams = matcher.group();
                // String.replace removes every occurrence of the exact matched text, not just the
                // first.
                adTagWithNoCustParams = adTagUrl.replace(fullCustParams, EMPTY);
                // When cust_params was the first parameter, the match has no leading "&". For
                // example, "t?cust_params=x&b=1" becomes "t?&b=1", and this step turns it into
                // "t?b=1".
                adTagWithNoCustParams = adTagWithNoCustParams.replace("?&", "?");
                final String values = matcher.group(1);
                // Group 1 may be the empty string, as in "cust_params=&b=1". The result is then an
                // empty value rather than null.
                custParamValues = values == null ? EMPTY : values;
            }
            final Uri.Builder adTagBuilder = Uri.parse(adTagWithNoCustParams).buildUpon();
            return new AdTagUrl(adTagBuilder, new CustParams(custParamValues));
        }

        private AdTagUrl(final Uri.Builder adTagBuilder, final CustParams custParams) {
            this.adTagBuilder = adTagBuilder;
            this.custParams = custParams;
        }

        private void appendCustParams(@NonNull final Map<String, String> audienceSegmentTargetingValues) {
            custParams.appendValues(audienceSegmentTargetingValues);
        }

        /**
         * This method generates a new ad tag URL by appending the ad segment values
         * to the cust_params query parameter
         *
         * @return A new ad tag URL
         */
        @NonNull
        private String generateUrl() {
            // appendQueryParameter encodes the decoded value once more, and cust_params always
            // ends up as the last parameter. A second call would append a second cust_params.
            adTagBuilder.appendQueryParameter(CUST_PARAMS, custParams.decodedValues);
            return adTagBuilder.toString();
        }

    }


    private static class CustParams {
        private String decodedValues;

        private CustParams(@NonNull final String values) {
            try {
                // Existing values are decoded so that they and the appended pairs are encoded
                // together in generateUrl(). For example, "a%3D1%26b%3D2" becomes "a=1&b=2".
                // URLDecoder also turns "+" into a space.
                decodedValues = URLDecoder.decode(values, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support. If this branch ever ran,
                // the existing values would be dropped.
                Log.w(TAG, "Error decoding cust_params from ad tag url", e);
                decodedValues = EMPTY;
            }
        }


        private void appendValues(@NonNull final Map<String, String> audienceSegmentTargetingValues) {
            if (audienceSegmentTargetingValues.isEmpty()) {
                return;
            }

            // The "&" goes in only when values already exist. For example, "a=1" plus {b:2} gives
            // "a=1&b=2", while an empty value plus {b:2} gives "b=2".
            String audienceValues = EMPTY;
            // check if decodedValues is not null or have characters
            if (!TextUtils.isEmpty(decodedValues)) {
                // use & to separate the values
                audienceValues += "&";
            }

            audienceValues += createCustomParams(audienceSegmentTargetingValues);
            // update decodedValues with the new values
            decodedValues += audienceValues;
        }

        /**
         * This method create the cust_params query value
         *
         * @param audienceSegmentTargetingValues A map containing the list of audience segment targeting values.
         * @return the cust_params query value
         */
        private String createCustomParams(@NonNull final Map<String, String> audienceSegmentTargetingValues) {
            final StringBuilder audienceValuesBuilder = new StringBuilder();
            for (final Iterator<Map.Entry<String, String>> it = audienceSegmentTargetingValues.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<String, String> entry = it.next();
                // Keys and values are not escaped here; the whole string is encoded later as one
                // parameter value. Pairs follow the map's iteration order, with no trailing "&".
                audienceValuesBuilder.append(entry.getKey()).append("=").append(entry.getValue());
                if (it.hasNext()) {
                    audienceValuesBuilder.append("&");
                }
            }
            return audienceValuesBuilder.toString();
        }
    }
}

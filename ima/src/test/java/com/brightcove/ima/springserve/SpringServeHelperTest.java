/*
 * Checks how SpringServeHelper fills an ad tag URL's query parameters: from the caller's macro
 * map, from a BaseVideoView and its current Video when one is set, and from the app itself.
 * Placeholders such as {{WIDTH}} in BASE are replaced by values, so a parameter with no source is
 * left empty. The app name is also saved to the default shared preferences and read back from
 * there by helpers built later. The query helper splits a returned URL into decoded parameters so
 * values can be checked one by one.
 */
package com.brightcove.ima.springserve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SpringServeHelperTest {
    private static final String BASE = "https://vid.example.com/vast/1?w={{WIDTH}}&h={{HEIGHT}}&mute={{MUTE}}&dur={{DURATION}}";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void callerValuesFillTheMacrosWithoutAView() {
        HashMap<String, Object> macros = new HashMap<>();
        // Values of several types: an Integer and the Long for h print as digits and true prints
        // as 1, while the Double 1.5 leaves dur empty.
        macros.put("w", 640);
        macros.put("h", 360L);
        macros.put("mute", true);
        macros.put("dur", 1.5);
        // foo has no placeholder but is still filled, because BASE plus &foo= gives it an empty
        // parameter.
        macros.put("foo", "bar");
        String url = new SpringServeHelper().getSpringServeURL(macros, BASE + "&foo=");
        // A cb parameter of digits is appended when the caller gives none.
        assertTrue(url, url.matches("https://vid\\.example\\.com/vast/1\\?w=640&h=360&mute=1&dur=&foo=bar&cb=\\d+"));
        // The caller's map keeps its five entries, so the generated cb is not written back into
        // it.
        assertEquals(5, macros.size());

        HashMap<String, Object> custom = new HashMap<>();
        custom.put("id", "7");
        // The caller's value replaces the existing id=old, while vid, which the caller does not
        // name, keeps its value.
        url = new SpringServeHelper().getSpringServeURL(custom, "https://vid.example.com/vast/1?vid=3&id=old");
        assertTrue(url, url.matches("https://vid\\.example\\.com/vast/1\\?vid=3&id=7&cb=\\d+"));
    }

    @Test
    public void theViewAndItsVideoFillTheRest() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        properties.put("id", "v1");
        properties.put("name", "News");
        properties.put("description", "Rock & Roll #1");
        // A positive duration makes the video not live, so content_livestream comes out 0 and dur
        // is 60000.
        properties.put("duration", 60000L);
        properties.put("tags", Arrays.asList("a", "b"));
        BaseVideoView view = new BaseVideoView(context);
        view.setCurrentVideo(new Video(properties));
        SpringServeHelper helper = new SpringServeHelper();
        helper.setBaseVideoView(view);
        HashMap<String, Object> macros = new HashMap<>();
        // A cb given by the caller is used in place of a generated one.
        macros.put("cb", 7);

        // MEDIA_ID is filled from the video's id, while AUTOPLAY gets no value.
        Map<String, String> query = query(helper.getSpringServeURL(macros, BASE + "&mid={{MEDIA_ID}}&ap={{AUTOPLAY}}"));
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        assertEquals(appName, query.get("app_name"));
        // Building the URL also saves the app's label under appName in the default preferences.
        assertEquals(appName, PreferenceManager.getDefaultSharedPreferences(context).getString("appName", null));
        // The view has never been laid out, so its width is 0.
        assertEquals("0", query.get("w"));
        assertEquals("60000", query.get("dur"));
        assertEquals("v1", query.get("mid"));
        assertEquals("", query.get("ap"));
        assertEquals("7", query.get("cb"));
        assertEquals("News", query.get("vt"));
        assertEquals("v1", query.get("content_id"));
        // desc comes back whole after decoding, so the & and # in it were percent-encoded and did
        // not split the query.
        assertEquals("Rock & Roll #1", query.get("desc"));
        // Tags are written in the list's string form.
        assertEquals("[a, b]", query.get("kwds"));
        assertEquals("0", query.get("content_livestream"));
        assertEquals(context.getPackageName(), query.get("app_bundle"));
        assertEquals(Locale.getDefault().getLanguage(), query.get("language"));
        // 17 keys: the six macro parameters, cb, and ten that the helper adds, of which eight are
        // checked above.
        assertEquals(17, query.size());

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // A name already stored in preferences is used instead of the app's label by a helper
        // built afterwards.
        editor.putString("appName", "Stored").commit();
        SpringServeHelper second = new SpringServeHelper();
        second.setBaseVideoView(view);
        assertEquals("Stored", query(second.getSpringServeURL(new HashMap<>(), BASE)).get("app_name"));
    }

    @Test
    public void encodedVariantAndRemovedMacros() throws Exception {
        HashMap<String, Object> macros = new HashMap<>();
        macros.put("cb", "1");
        // With no view and no caller values every macro parameter is empty; only cb has a value.
        String encoded = new SpringServeHelper().getSpringServeEncodedURL(macros, BASE);
        // The whole URL is percent-encoded, including the colon, slashes, question mark, equals
        // signs and ampersands.
        assertEquals("https%3A%2F%2Fvid.example.com%2Fvast%2F1%3Fw%3D%26h%3D%26mute%3D%26dur%3D%26cb%3D1", encoded);
        assertEquals("https://vid.example.com/vast/1?w=&h=&mute=&dur=&cb=1", URLDecoder.decode(encoded, "UTF-8"));
        // removeMacros cuts the URL at the question mark and drops the whole query; a URL without
        // one comes back unchanged.
        assertEquals("https://vid.example.com/vast/1", new SpringServeHelper().removeMacros(BASE));
        assertEquals("https://vid.example.com/vast", new SpringServeHelper().removeMacros("https://vid.example.com/vast"));
    }

    private static Map<String, String> query(String url) throws Exception {
        Map<String, String> values = new HashMap<>();
        // Everything after the first question mark is split on ampersands; with no question mark,
        // indexOf gives -1 and the whole URL is parsed.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            // The limit of 2 splits at the first equals sign only, so a value that contains one
            // stays whole.
            String[] keyAndValue = pair.split("=", 2);
            // Only values are decoded; a repeated key keeps its last value.
            values.put(keyAndValue[0], URLDecoder.decode(keyAndValue[1], "UTF-8"));
        }
        return values;
    }
}

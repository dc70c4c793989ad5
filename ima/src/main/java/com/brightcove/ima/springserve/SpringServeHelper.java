package com.brightcove.ima.springserve;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BaseVideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills SpringServe macros in an ad tag URL from caller values plus values read from the player
 * view. Query parameter names (e.g. "w") map to macro names (e.g. "WIDTH") via paramMacroKeyMap.
 */
public class SpringServeHelper {

  private static final String TAG = SpringServeHelper.class.getSimpleName();
  private static final String APP_NAME_SHARED_PREFERENCE_KEY = "appName";
  public static final String SPRING_SERVE_MACRO_KEY_WIDTH = "WIDTH";
  public static final String SPRING_SERVE_MACRO_KEY_HEIGHT = "HEIGHT";
  public static final String SPRING_SERVE_MACRO_KEY_APP_BUNDLE = "APP_BUNDLE";
  public static final String SPRING_SERVE_MACRO_KEY_APP_NAME = "APP_NAME";
  public static final String SPRING_SERVE_MACRO_KEY_CACHEBUSTER = "CACHEBUSTER";
  public static final String SPRING_SERVE_MACRO_KEY_DESCRIPTION = "DESCRIPTION";
  public static final String SPRING_SERVE_MACRO_KEY_DURATION = "DURATION";
  public static final String SPRING_SERVE_MACRO_KEY_AUTOPLAY = "AUTOPLAY";
  public static final String SPRING_SERVE_MACRO_KEY_MUTE = "MUTE";
  public static final String SPRING_SERVE_MACRO_KEY_KEYWORDS = "KEYWORDS";
  public static final String SPRING_SERVE_MACRO_KEY_MEDIA_ID = "MEDIA_ID";
  public static final String SPRING_SERVE_MACRO_KEY_ENCODED_VIDEO_TITLE = "ENCODED_VIDEO_TITLE";
  public static final String SPRING_SERVE_MACRO_KEY_VIDEO_ID = "VIDEO_ID";
  public static final String SPRING_SERVE_MACRO_KEY_CONTENT_ID = "CONTENT_ID";
  public static final String SPRING_SERVE_MACRO_KEY_CONTENT_TITLE = "CONTENT_TITLE";
  public static final String SPRING_SERVE_MACRO_KEY_CONTENT_LIVESTREAM = "CONTENT_LIVESTREAM";
  public static final String SPRING_SERVE_MACRO_KEY_LANGUAGE = "LANGUAGE";
  public static final String SPRING_SERVE_MACRO_PARAM_WIDTH = "w";
  public static final String SPRING_SERVE_MACRO_PARAM_HEIGHT = "h";
  public static final String SPRING_SERVE_MACRO_PARAM_APP_BUNDLE = "app_bundle";
  public static final String SPRING_SERVE_MACRO_PARAM_APP_NAME = "app_name";
  public static final String SPRING_SERVE_MACRO_PARAM_CACHEBUSTER = "cb";
  public static final String SPRING_SERVE_MACRO_PARAM_DESCRIPTION = "desc";
  public static final String SPRING_SERVE_MACRO_PARAM_DURATION = "dur";
  public static final String SPRING_SERVE_MACRO_PARAM_AUTOPLAY = "ap";
  public static final String SPRING_SERVE_MACRO_PARAM_MUTE = "mute";
  public static final String SPRING_SERVE_MACRO_PARAM_KEYWORDS = "kwds";
  public static final String SPRING_SERVE_MACRO_PARAM_MEDIA_ID = "mid";
  public static final String SPRING_SERVE_MACRO_PARAM_ENCODED_VIDEO_TITLE = "vt";
  public static final String SPRING_SERVE_MACRO_PARAM_VIDEO_ID = "vid";
  public static final String SPRING_SERVE_MACRO_PARAM_CONTENT_ID = "content_id";
  public static final String SPRING_SERVE_MACRO_PARAM_CONTENT_TITLE = "content_title";
  public static final String SPRING_SERVE_MACRO_PARAM_CONTENT_LIVESTREAM = "content_livestream";
  public static final String SPRING_SERVE_MACRO_PARAM_LANGUAGE = "language";
  public static final HashMap<String,String> paramMacroKeyMap = new HashMap<String, String>() {{
    put(SPRING_SERVE_MACRO_PARAM_WIDTH,SPRING_SERVE_MACRO_KEY_WIDTH);
    put(SPRING_SERVE_MACRO_PARAM_HEIGHT,SPRING_SERVE_MACRO_KEY_HEIGHT);
    put(SPRING_SERVE_MACRO_PARAM_APP_BUNDLE,SPRING_SERVE_MACRO_KEY_APP_BUNDLE);
    put(SPRING_SERVE_MACRO_PARAM_APP_NAME,SPRING_SERVE_MACRO_KEY_APP_NAME);
    put(SPRING_SERVE_MACRO_PARAM_CACHEBUSTER,SPRING_SERVE_MACRO_KEY_CACHEBUSTER);
    put(SPRING_SERVE_MACRO_PARAM_DESCRIPTION,SPRING_SERVE_MACRO_KEY_DESCRIPTION);
    put(SPRING_SERVE_MACRO_PARAM_DURATION,SPRING_SERVE_MACRO_KEY_DURATION);
    put(SPRING_SERVE_MACRO_PARAM_AUTOPLAY,SPRING_SERVE_MACRO_KEY_AUTOPLAY);
    put(SPRING_SERVE_MACRO_PARAM_MUTE,SPRING_SERVE_MACRO_KEY_MUTE);
    put(SPRING_SERVE_MACRO_PARAM_KEYWORDS,SPRING_SERVE_MACRO_KEY_KEYWORDS);
    put(SPRING_SERVE_MACRO_PARAM_MEDIA_ID,SPRING_SERVE_MACRO_KEY_MEDIA_ID);
    put(SPRING_SERVE_MACRO_PARAM_ENCODED_VIDEO_TITLE,SPRING_SERVE_MACRO_KEY_ENCODED_VIDEO_TITLE);
    put(SPRING_SERVE_MACRO_PARAM_VIDEO_ID,SPRING_SERVE_MACRO_KEY_VIDEO_ID);
    put(SPRING_SERVE_MACRO_PARAM_CONTENT_ID,SPRING_SERVE_MACRO_KEY_CONTENT_ID);
    put(SPRING_SERVE_MACRO_PARAM_CONTENT_TITLE,SPRING_SERVE_MACRO_KEY_CONTENT_TITLE);
    put(SPRING_SERVE_MACRO_PARAM_CONTENT_LIVESTREAM,SPRING_SERVE_MACRO_KEY_CONTENT_LIVESTREAM);
    put(SPRING_SERVE_MACRO_PARAM_LANGUAGE,SPRING_SERVE_MACRO_KEY_LANGUAGE);
  }};


  private BaseVideoView baseVideoView;
  private String appName;

  /**
   * Parses the input to SpringServe macros and creates a URL encoded String which can be used in a Google IMA HTTP request.
   *
   * @param springServeMacros the params with the corresponding macros in SpringServe. Use the macro keys to set the macros.
   * @param baseURL the base URL.
   * @return URL encoded String which can be used in a Google IMA HTTP request.
   */
  public String getSpringServeEncodedURL(@NonNull HashMap<String,Object> springServeMacros, String baseURL){
    // The whole URL is percent-encoded, including ':', '/', '?', '&' and '=', e.g. "?" becomes
    // "%3F" and a space becomes "+". The result is a single encoded value rather than a usable
    // URL.
    return encodeValue(replaceMacros(parseMacrosMap(springServeMacros), baseURL));
  }

  /**
   * Parses the input to SpringServe macros and creates a String which can be used in an HTTP request.
   *
   * @param springServeMacros the params with the corresponding macros in SpringServe. Use the macro keys to set the macros.
   * @param baseURL the base URL.
   * @return a String which can be used in an HTTP request.
   */
  public String getSpringServeURL(@NonNull HashMap<String,Object> springServeMacros, String baseURL){
   return replaceMacros(parseMacrosMap(springServeMacros), baseURL);
  }

  /**
   * @param baseVideoView The BaseVideoView used in the Brightcove Player.
   * If not set, your SpringServe macros might not contain all the information you need.
   */
  public void setBaseVideoView(BaseVideoView baseVideoView) {
    this.baseVideoView = baseVideoView;
  }

  /**
   * In case you don't want to set any Macro values, you can use this method to remove
   * them from your URL.
   *
   * @param baseURL the base URL.
   * @return the URL as String without any macros.
   */
  public String removeMacros(String baseURL){
    // Drops everything from the first '?' on, including non-macro parameters. A URL without '?'
    // comes back unchanged.
    String[] adUrl = baseURL.split("\\?");
    return adUrl[0];
  }

  /**
   * Builds a new map, so the caller's map is never modified by the filling step.
   */
  private HashMap<String,String> parseMacrosMap(HashMap<String,Object> springServeMacros){
    HashMap<String,String> newMacros = new HashMap<>();
    for (Map.Entry<String,Object> macro: springServeMacros.entrySet()) {
      if(macro.getValue() instanceof Integer){
        Integer value = (Integer) macro.getValue();
        newMacros.put(macro.getKey(),value + "");
      } else if(macro.getValue() instanceof Long){
        Long value = (Long) macro.getValue();
        newMacros.put(macro.getKey(),value + "");
      } else if(macro.getValue() instanceof Boolean){
        Boolean value = (Boolean) macro.getValue();
        // Booleans are sent as "1"/"0", matching how mute and livestream defaults are encoded.
        newMacros.put(macro.getKey(),value ? "1" : "0");
      } else if(macro.getValue() instanceof String){
        String value = (String) macro.getValue();
        newMacros.put(macro.getKey(),value);
      } else {
        // Values of any other type, including null, are dropped. The fill step may then supply a
        // default for that key.
        Log.e(TAG,"Unknown type found for macro replacement on Key: " + macro.getKey() + "with value: " + macro.getValue());
      }
    }

    return newMacros;
  }

  private String replaceMacros(@NonNull HashMap<String,String> springServeMacros, String baseURL){
    // Caller values fill first and are never overwritten by the defaults added here.
    springServeMacros = fillSpringServeMacros(springServeMacros);
    String springServeURL = baseURL;
    for (Map.Entry<String,String> macro: springServeMacros.entrySet()) {
      // The parameter by its whole name, e.g. "w" matches "?w=" or "&w=" but not "&bw=".
      Pattern param = Pattern.compile("([?&]" + Pattern.quote(macro.getKey()) + "=)[^&#]*");
      String value = encodeValue(macro.getValue());
      //first check if eg param "w" already exists in baseURL
      if(param.matcher(springServeURL).find()){
        // Values go into the URL percent-encoded. If the URL's placeholder is not exactly
        // "key={{MACRO}}", nothing is replaced here, and the unfilled macro is later stripped to an
        // empty value.
        if(paramMacroKeyMap.containsKey(macro.getKey())){
          //1. known SpringServe param: get the macro name (eg. WIDTH) of key "w", build the expected string e.g. "w={{WIDTH}}"
          //and insert the value to fill the macro e.g. {{WIDTH}} -> 1920
          String replacedParam = macro.getKey() + "=" + value;
          String toBeReplacedParam = macro.getKey() + "={{" + paramMacroKeyMap.get(macro.getKey()) + "}}";
          springServeURL = springServeURL.replace(toBeReplacedParam,replacedParam);
        } else {
          // 2. unknown param: the value takes the place of the key's value e.g. foo= -> foo=value
          springServeURL = param.matcher(springServeURL).replaceAll("$1" + Matcher.quoteReplacement(value));
        }
      } else { //3. if key "w" is not found in baseURL insert it.
          // Appended parameters chain onto an existing query. For "/ad" with w=640 then h=360 the
          // result is "/ad?w=640&h=360". Order follows HashMap iteration, which is unspecified.
          if(springServeURL.contains("?")){
            springServeURL = springServeURL.concat("&" + macro.getKey() + "=" + value);
          } else {
            springServeURL = springServeURL.concat("?" + macro.getKey() + "=" + value);
          }
      }
    }
    //remove any macros that are still left unfilled
    springServeURL = springServeURL.replaceAll("\\{[^}]+\\}", "");
    springServeURL = springServeURL.replaceAll("\\}", "");
    return springServeURL;
  }

  // A missing value, e.g. a video without a description, becomes "".
  private static String encodeValue(String value) {
    try {
      return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      // Checked encoding failure is rethrown unchecked so callers need no try block.
      throw new RuntimeException(e);
    }
  }

  private HashMap<String,String> fillSpringServeMacros(HashMap<String,String> springServeMacros){
    // Without a view, only the cachebuster is added. Player-derived macros stay absent and end up
    // empty.
    if (baseVideoView != null) {
      Video currentVideo = baseVideoView.getCurrentVideo();

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_WIDTH)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_WIDTH,"" + baseVideoView.getWidth());
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_HEIGHT)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_HEIGHT,"" + baseVideoView.getHeight());
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_APP_BUNDLE)){
        Context context = baseVideoView.getContext();
        // A null package name becomes "" so the URL never holds "null".
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_APP_BUNDLE, context.getPackageName() != null ? context.getPackageName() : "");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_APP_NAME)){
        // Resolved once per helper and cached in the field. Later calls skip the preference
        // lookup.
        if (appName == null) {
          Context context = baseVideoView.getContext();
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
          if (preferences.contains(APP_NAME_SHARED_PREFERENCE_KEY)) {
            appName = preferences.getString(APP_NAME_SHARED_PREFERENCE_KEY, "");
          }

          // An empty stored name counts as missing. The app label is loaded and written back to
          // preferences.
          if (TextUtils.isEmpty(appName)) {
            appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            preferences.edit().putString(APP_NAME_SHARED_PREFERENCE_KEY, appName).apply();
          }
        }
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_APP_NAME, appName);
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_DESCRIPTION)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_DESCRIPTION, currentVideo != null ? currentVideo.getDescription() : "");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_DURATION)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_DURATION, currentVideo != null ? currentVideo.getDurationLong() + "" : "");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_AUTOPLAY)){
        // Autoplay has no source in the view, so it defaults to empty.
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_AUTOPLAY,"");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_MUTE)){
        Object videoDisplay = baseVideoView.getVideoDisplay();
        ExoPlayerVideoDisplayComponent exoVideoDisplayComponent = videoDisplay instanceof ExoPlayerVideoDisplayComponent ? (ExoPlayerVideoDisplayComponent) videoDisplay : null;
        boolean isMuted = false;
        if (exoVideoDisplayComponent != null) {
          isMuted = ((exoVideoDisplayComponent.getExoPlayer() != null)
          && (exoVideoDisplayComponent.getExoPlayer().isDeviceMuted()));
        }
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_MUTE, isMuted ? "1" : "0");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_KEYWORDS)){
        if (currentVideo != null) {
          // Tags are joined with List.toString, so ["news", "sport"] becomes "[news, sport]". A
          // missing or empty list gives "".
          List<String> tags = (List<String>) currentVideo.getProperties().get("tags");
          String concatenatedTags = "";
          if((tags != null) && (!tags.isEmpty())){
            concatenatedTags = tags.toString();
          }
          springServeMacros.put(SPRING_SERVE_MACRO_PARAM_KEYWORDS,concatenatedTags);
        } else {
          springServeMacros.put(SPRING_SERVE_MACRO_PARAM_KEYWORDS,"");
        }
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_MEDIA_ID)){
        // mid, vid and content_id all default to the same video id.
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_MEDIA_ID,currentVideo != null ? currentVideo.getId() : "");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_ENCODED_VIDEO_TITLE)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_ENCODED_VIDEO_TITLE,currentVideo != null ? currentVideo.getName() : "");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_VIDEO_ID)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_VIDEO_ID,currentVideo != null ? currentVideo.getId() : "");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_CONTENT_ID)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_CONTENT_ID,currentVideo != null ? currentVideo.getId() : "");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_CONTENT_TITLE)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_CONTENT_TITLE,currentVideo != null ? currentVideo.getName() : "");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_CONTENT_LIVESTREAM)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_CONTENT_LIVESTREAM,baseVideoView.getPlayback().isLive() ? "1" : "0");
      }

      if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_LANGUAGE)){
        springServeMacros.put(SPRING_SERVE_MACRO_PARAM_LANGUAGE, Locale.getDefault().getLanguage());
      }
    }

    if(!springServeMacros.containsKey(SPRING_SERVE_MACRO_PARAM_CACHEBUSTER)){
     // Whole seconds since the epoch, e.g. 12345678 ms gives 12345. It is added even when no view
     // is set.
     long unixTime = System.currentTimeMillis() / 1000L;
      springServeMacros.put(SPRING_SERVE_MACRO_PARAM_CACHEBUSTER,unixTime + "");
    }
    return springServeMacros;
  }

}

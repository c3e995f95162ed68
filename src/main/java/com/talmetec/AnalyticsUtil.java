/*
 * Static helpers over FlurryAgent. The session calls pass a Context straight through. The event
 * helpers build an optional String map and send every event through logAnalyticsEvent.
 */
package com.talmetec;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsUtil
{
  public static final String ANALYTICS_API_KEY = "YOUR_FLURRY_API_KEY";

  public static void startSession(Context context)
  {
    FlurryAgent.onStartSession(context);
  }

  public static void endSession(Context context)
  {
    FlurryAgent.onEndSession(context);
  }

  public static void logAnalyticsEvent(String event, Map<String, String> param)
  {
    if (param == null)
    {
      FlurryAgent.logEvent(event);
    } else {FlurryAgent.logEvent(event, param); }
  }

  public static void logAnalyticsGroupEvent(String event, String param) {
    // The event name doubles as the map key: (Flash, auto) logs Flash with {Flash=auto}, and a
    // null param logs the event with no map.
    Map map = null;
    if (param != null) {
      map = new HashMap();
      map.put(event, param);
    }
    logAnalyticsEvent(event, map);
  }

  public static void logNewCaptureActEvent(String toView, String fromView) {
    Map mapView = new HashMap();
    
    logAnalyticsEvent(AnalyticsConstant.EVENT_NEWCAPTUREACT_VIEW, mapView);
  }
  
  
  public static void logSwtichViewEvent(String toView, String fromView) {
    Map map = new HashMap();
    // For example, (Gallery, HomePage) gives {ToGallery=FromHomePage}.
    map.put("To" + toView, "From" + fromView);
    logAnalyticsEvent(AnalyticsConstant.ESwitchView, map);
  }
}

// Stand-in for Firebase Analytics: each event and its parameters are written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
  private static FirebaseAnalytics instance;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) instance = new FirebaseAnalytics();
    return instance;
  }

  /**
   * Nothing is sent here, while the library queues each event for upload to Analytics.
   */
  public void logEvent(String name, Bundle params) {
    StringBuilder text = new StringBuilder(name).append(" {");
    if (params != null) {
      for (String key : params.keySet()) text.append(' ').append(key).append('=').append(params.get(key));
    }
    Log.i("FirebaseAnalytics", text.append(" }").toString());
  }
}

package com.google.android.gms.internal.cast;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the cast library's internal bundle helper (not in the served AAR). */
public final class IntegerMaps {
  private IntegerMaps() {}

  /** The Integer to Integer entries of the map stored under key; empty when there is none. */
  public static Map fromBundle(Bundle bundle, String key) {
    Map<Integer, Integer> map = new HashMap<>();
    Object stored = bundle.getSerializable(key);
    if (stored instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) stored).entrySet()) {
        if (e.getKey() instanceof Integer && e.getValue() instanceof Integer) map.put((Integer) e.getKey(), (Integer) e.getValue());
      }
    }
    return map;
  }
}

/*
 * Builds a map from the given Bundle through IntegerMaps.fromBundle, using one fixed key, and
 * keeps it in a private field.
 */
package app.mileria;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.cast.IntegerMaps;

import java.util.Map;

public class StatusCodeMap {
  public StatusCodeMap(@NonNull Bundle bundle) {
    statusCodeMap =
        IntegerMaps.fromBundle(
            bundle, "com.google.android.gms.cast.MAP_CAST_STATUS_CODES_TO_CAST_REASON_CODES");
  }

  private final Map statusCodeMap;
}

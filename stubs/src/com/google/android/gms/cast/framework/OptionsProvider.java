package com.google.android.gms.cast.framework;

import android.content.Context;
import java.util.List;

/** Stand-in for the cast framework's OptionsProvider: the manifest-named class CastContext asks for its options. */
public interface OptionsProvider {
  CastOptions getCastOptions(Context context);

  List<SessionProvider> getAdditionalSessionProviders(Context context);
}

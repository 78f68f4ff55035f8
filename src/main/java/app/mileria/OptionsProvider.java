/*
 * Contract for supplying cast options for a context, plus optional extra session providers, which
 * may be null.
 */
package app.mileria;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface OptionsProvider {
  @NonNull
  CastOptions getCastOptions(@NonNull Context context);

  @Nullable
  List<SessionProvider> getAdditionalSessionProviders(@NonNull Context context);
}

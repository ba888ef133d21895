/*
 * Builds a one-entry map from READ_MORE to a URL taken from the module's string resources through
 * the stored Context.
 */
package com.torlatro.sdk.feature.qrc.venmo.activation;

import android.content.Context;

import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType;
import com.torlatro.sdk.feature.qrc.venmo.R;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class VenmoQrcActivationInfoProviderImpl implements VenmoQrcActivationInfoProvider {

  public final Context context;

  public VenmoQrcActivationInfoProviderImpl(Context context) {
    this.context = context;
  }

  @NotNull
  @Override
  public Map<QrcLinkType, String> getActivationLinks() {
    // A new read-only map is built on each call, so the string is looked up again every time.
    return MapsKt.mapOf(TuplesKt.to(QrcLinkType.READ_MORE, getReadMoreUrl()));
  }

  @NotNull
  public final String getReadMoreUrl() {
    // Resolved against the Context's current configuration, so a localized resource can change the
    // URL.
    return context.getString(R.string.venmo_qrc_url_read_more_us);
  }
}

/*
 * Returns a single link, READ_MORE, whose URL comes from the module's string resources via the
 * stored Context.
 */
package com.torlatro.sdk.feature.qrc.venmo.activation;

import android.content.Context;

import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType;
import com.torlatro.sdk.feature.qrc.venmo.R;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class VenmoQrcInfoProviderImpl implements VenmoQrcInfoProvider {

  public final Context context;

  public VenmoQrcInfoProviderImpl(Context context) {
    this.context = context;
  }

  @NotNull
  @Override
  public Map<QrcLinkType, String> getLinks() {
    // The map is rebuilt on each call and cannot be modified by the caller.
    return MapsKt.mapOf(TuplesKt.to(QrcLinkType.READ_MORE, getReadMoreUrl()));
  }

  @NotNull
  public final String getReadMoreUrl() {
    // The lookup uses the Context's current configuration each time it runs.
    return context.getString(R.string.venmo_qrc_url_read_more_us);
  }
}

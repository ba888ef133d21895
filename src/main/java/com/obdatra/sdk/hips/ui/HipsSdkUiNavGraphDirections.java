package com.obdatra.sdk.hips.ui;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

/**
 * Navigation actions of the whole graph: the payment action, reachable from every screen.
 */
public class HipsSdkUiNavGraphDirections {
  private HipsSdkUiNavGraphDirections() {
  }

  @NonNull
  public static NavDirections actionHipsUiPaymentFragment() {
    return new ActionOnlyNavDirections(R.id.actionHipsUiPaymentFragment);
  }
}

/*
 * Gives the loyalty card read screen its route to payment by returning the graph-wide payment
 * action unchanged.
 */
package com.obdatra.sdk.hips.ui.internal.view.loyaltycardread;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.obdatra.sdk.hips.ui.HipsSdkUiNavGraphDirections;

public class HipsUiLoyaltyCardReadFragmentDirections {
  @NonNull
  public static NavDirections actionHipsUiPaymentFragment() {
    return HipsSdkUiNavGraphDirections.actionHipsUiPaymentFragment();
  }
}

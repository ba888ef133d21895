/*
 * Gives the payment screen the graph-wide payment action unchanged, the same one other screens
 * return.
 */
package com.obdatra.sdk.hips.ui.internal.view.payment;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.obdatra.sdk.hips.ui.HipsSdkUiNavGraphDirections;

public class HipsUiPaymentFragmentDirections {
  @NonNull
  public static NavDirections actionHipsUiPaymentFragment() {
    return HipsSdkUiNavGraphDirections.actionHipsUiPaymentFragment();
  }
}

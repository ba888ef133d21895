/*
 * Gives the in-progress screen its route to payment by returning the graph-wide payment action
 * unchanged.
 */
package com.obdatra.sdk.hips.ui.internal.view.inprogress;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.obdatra.sdk.hips.ui.HipsSdkUiNavGraphDirections;

public class HipsUiInProgressFragmentDirections {
  @NonNull
  public static NavDirections actionHipsUiPaymentFragment() {
    return HipsSdkUiNavGraphDirections.actionHipsUiPaymentFragment();
  }
}

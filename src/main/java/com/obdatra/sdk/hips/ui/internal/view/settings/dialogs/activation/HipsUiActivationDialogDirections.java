/*
 * Gives the activation dialog its route to payment by returning the graph-wide payment action
 * unchanged.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.activation;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.obdatra.sdk.hips.ui.HipsSdkUiNavGraphDirections;

public class HipsUiActivationDialogDirections {
  @NonNull
  public static NavDirections actionHipsUiPaymentFragment() {
    return HipsSdkUiNavGraphDirections.actionHipsUiPaymentFragment();
  }
}

/*
 * Lets the parameter-update dialog navigate to the payment fragment by returning the graph-level
 * action from HipsSdkUiNavGraphDirections unchanged.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.obdatra.sdk.hips.ui.HipsSdkUiNavGraphDirections;

public class HipsUiParameterUpdateDialogDirections {
  @NonNull
  public static NavDirections actionHipsUiPaymentFragment() {
    return HipsSdkUiNavGraphDirections.actionHipsUiPaymentFragment();
  }
}

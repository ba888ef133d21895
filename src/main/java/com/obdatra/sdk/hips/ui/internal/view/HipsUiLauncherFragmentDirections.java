/*
 * Builds the navigation actions that leave the launcher screen. Five of them wrap one launcher
 * action id in ActionOnlyNavDirections, which carries an empty argument Bundle, so none of them
 * takes parameters. The payment action does not use a launcher-specific id; it returns the
 * graph-wide payment action instead. Each call returns a new object.
 */
package com.obdatra.sdk.hips.ui.internal.view;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.obdatra.sdk.hips.ui.HipsSdkUiNavGraphDirections;
import com.obdatra.sdk.hips.ui.R;

public class HipsUiLauncherFragmentDirections {
  @NonNull
  public static NavDirections actionHipsUiLauncherFragmentToHipsUiPaymentFragment() {
    return new ActionOnlyNavDirections(R.id.action_hipsUiLauncherFragment_to_hipsUiPaymentFragment);
  }

  @NonNull
  public static NavDirections actionHipsUiLauncherFragmentToHipsUiLoyaltyCardReadFragment() {
    return new ActionOnlyNavDirections(R.id.action_hipsUiLauncherFragment_to_hipsUiLoyaltyCardReadFragment);
  }

  @NonNull
  public static NavDirections actionHipsUiLauncherFragmentToHipsUiInProgressFragment() {
    return new ActionOnlyNavDirections(R.id.action_hipsUiLauncherFragment_to_hipsUiInProgressFragment);
  }

  @NonNull
  public static NavDirections actionHipsUiLauncherFragmentToHipsUiSettingsFragment() {
    return new ActionOnlyNavDirections(R.id.action_hipsUiLauncherFragment_to_hipsUiSettingsFragment);
  }

  @NonNull
  public static NavDirections actionHipsUiLauncherFragmentToHipsUiSettingsDialogScreenFragment() {
    return new ActionOnlyNavDirections(R.id.action_hipsUiLauncherFragment_to_hipsUiSettingsDialogScreenFragment);
  }

  /**
   * Unlike the five methods above, this returns the graph-wide payment action, the same one every
   * other screen's directions return.
   */
  @NonNull
  public static NavDirections actionHipsUiPaymentFragment() {
    return HipsSdkUiNavGraphDirections.actionHipsUiPaymentFragment();
  }
}

/*
 * Builds the navigation actions that leave the settings screen. The select-device, inject-keys and
 * forget-device actions take no arguments and wrap a single action id in ActionOnlyNavDirections.
 * The activation and parameter-update dialog actions each need one non-null bundle. They are
 * returned as nested NavDirections types that keep the bundle in a map and write it into a fresh
 * argument Bundle on request. The payment action is taken from the graph-wide directions. The key
 * written for the activation dialog, "activationBundle", is the one HipsUiActivationDialogArgs
 * reads back, so the two must change together.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.obdatra.sdk.core.internal.model.ActivationBundle;
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle;
import com.obdatra.sdk.hips.ui.HipsSdkUiNavGraphDirections;
import com.obdatra.sdk.hips.ui.R;
import com.obdatra.sdk.hips.ui.internal.model.StringBuilders;

import java.io.Serializable;
import java.util.HashMap;

public class HipsUiSettingsFragmentDirections {
  /**
   * Returns a new action for each call. The constructor throws IllegalArgumentException on a null
   * bundle, so every action it returns holds one.
   */
  @NonNull
  public static ActionHipsUiSettingsFragmentToHipsUiActivationDialog actionHipsUiSettingsFragmentToHipsUiActivationDialog(
      @NonNull ActivationBundle activationBundle) {
    return new ActionHipsUiSettingsFragmentToHipsUiActivationDialog(activationBundle);
  }

  @NonNull
  public static NavDirections actionHipsUiSettingsFragmentToHipsUiSelectDeviceFragment() {
    return new ActionOnlyNavDirections(R.id.action_hipsUiSettingsFragment_to_hipsUiSelectDeviceFragment);
  }

  /**
   * Works like the activation factory above, but stores a ParamUpdateBundle under the key
   * "paramUpdateBundle".
   */
  @NonNull
  public static ActionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog actionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog(
      @NonNull ParamUpdateBundle paramUpdateBundle) {
    return new ActionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog(paramUpdateBundle);
  }

  @NonNull
  public static NavDirections actionHipsUiSettingsFragmentToHipsUiInjectKeysDialog() {
    return new ActionOnlyNavDirections(R.id.action_hipsUiSettingsFragment_to_hipsUiInjectKeysDialog);
  }

  @NonNull
  public static NavDirections actionHipsUiSettingsFragmentToHipsUiForgetDeviceDialog() {
    return new ActionOnlyNavDirections(R.id.action_hipsUiSettingsFragment_to_hipsUiForgetDeviceDialog);
  }

  @NonNull
  public static NavDirections actionHipsUiPaymentFragment() {
    return HipsSdkUiNavGraphDirections.actionHipsUiPaymentFragment();
  }

  /**
   * Activation-dialog action holding its one required argument. The bundle lives in argumentMap
   * under "activationBundle" rather than in a typed field, and equals, hashCode and toString all
   * read it through getActivationBundle.
   */
  public static class ActionHipsUiSettingsFragmentToHipsUiActivationDialog implements NavDirections {
    /**
     * Raw map keyed by argument name. The reference is final, but being public, its entries can
     * still be changed from outside.
     */
    public final HashMap argumentMap = new HashMap();

    public ActionHipsUiSettingsFragmentToHipsUiActivationDialog(
        @NonNull ActivationBundle activationBundle) {
      // The @NonNull annotation is not enforced at run time, so this explicit check is what
      // actually stops a null from being stored.
      if (activationBundle == null) {
        throw new IllegalArgumentException("Argument \"activationBundle\" is marked as non-null but was passed a null value.");
      }
      argumentMap.put("activationBundle", activationBundle);
    }

    /**
     * Replaces the stored bundle and returns this so calls can chain. A null throws before the
     * put, leaving the previous bundle in place.
     */
    @NonNull
    public ActionHipsUiSettingsFragmentToHipsUiActivationDialog setActivationBundle(
        @NonNull ActivationBundle activationBundle) {
      if (activationBundle == null) {
        throw new IllegalArgumentException("Argument \"activationBundle\" is marked as non-null but was passed a null value.");
      }
      argumentMap.put("activationBundle", activationBundle);
      return this;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      // A new Bundle is made on every call, so keys added to the returned Bundle never reach
      // argumentMap.
      Bundle __outBundle = new Bundle();
      if (argumentMap.containsKey("activationBundle")) {
        ActivationBundle activationBundle = (ActivationBundle) argumentMap.get("activationBundle");
        // The test uses isAssignableFrom on the declared class, not the instance. A Parcelable
        // type goes through putParcelable, otherwise a Serializable type goes through
        // putSerializable, and a type that is neither throws UnsupportedOperationException. A null
        // value also takes the first branch, where Class.cast(null) returns null.
        if (Parcelable.class.isAssignableFrom(ActivationBundle.class) || activationBundle == null) {
          __outBundle.putParcelable("activationBundle", (Parcelable) Parcelable.class.cast(activationBundle));
        } else if (Serializable.class.isAssignableFrom(ActivationBundle.class)) {
          __outBundle.putSerializable("activationBundle", (Serializable) Serializable.class.cast(activationBundle));
        } else {
          throw new UnsupportedOperationException(ActivationBundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __outBundle;
    }

    /**
     * Returns a fixed resource id, so every instance of this class reports the same action.
     */
    @Override
    public int getActionId() {
      return R.id.action_hipsUiSettingsFragment_to_hipsUiActivationDialog;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ActivationBundle getActivationBundle() {
      return (ActivationBundle) argumentMap.get("activationBundle");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionHipsUiSettingsFragmentToHipsUiActivationDialog that = (ActionHipsUiSettingsFragmentToHipsUiActivationDialog) object;
      // Both sides must agree on whether the key is present before the stored values are compared.
      if (argumentMap.containsKey("activationBundle") != that.argumentMap.containsKey("activationBundle")) {
        return false;
      }
      // Null-aware comparison: two null bundles count as equal, null against non-null does not,
      // and otherwise ActivationBundle.equals decides.
      if (getActivationBundle() != null ? !getActivationBundle().equals(that.getActivationBundle()) : that.getActivationBundle() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Combines the same fields equals uses, with the multiplier 31. For a bundle hash of 5 and
      // an action id of 7, result goes 1, then 31*1+5=36, then 36*31+7=1123. A null bundle adds 0,
      // leaving 961 plus the id. Large ids wrap silently in int arithmetic.
      result = 31 * result + (getActivationBundle() != null ? getActivationBundle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Yields text of the form
      // ActionHipsUiSettingsFragmentToHipsUiActivationDialog(actionId=<id>){activationBundle=<bundle>}.
      // StringBuilder.append prints a null bundle as null.
      return StringBuilders.startBuilder("ActionHipsUiSettingsFragmentToHipsUiActivationDialog(actionId=")
        .append(getActionId())
        .append("){activationBundle=")
        .append(getActivationBundle())
        .append("}")
        .toString();
    }
  }

  /**
   * Parameter-update action with the same null checks, Parcelable-then-Serializable storage,
   * equality and hash rules as the activation action. It is keyed "paramUpdateBundle" and bound to
   * its own action id.
   */
  public static class ActionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog implements NavDirections {
    public final HashMap argumentMap = new HashMap();

    public ActionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog(
        @NonNull ParamUpdateBundle paramUpdateBundle) {
      if (paramUpdateBundle == null) {
        throw new IllegalArgumentException("Argument \"paramUpdateBundle\" is marked as non-null but was passed a null value.");
      }
      argumentMap.put("paramUpdateBundle", paramUpdateBundle);
    }

    @NonNull
    public ActionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog setParamUpdateBundle(
        @NonNull ParamUpdateBundle paramUpdateBundle) {
      if (paramUpdateBundle == null) {
        throw new IllegalArgumentException("Argument \"paramUpdateBundle\" is marked as non-null but was passed a null value.");
      }
      argumentMap.put("paramUpdateBundle", paramUpdateBundle);
      return this;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      if (argumentMap.containsKey("paramUpdateBundle")) {
        ParamUpdateBundle paramUpdateBundle = (ParamUpdateBundle) argumentMap.get("paramUpdateBundle");
        // The declared type decides Parcelable or Serializable storage, and a type that is neither
        // throws UnsupportedOperationException.
        if (Parcelable.class.isAssignableFrom(ParamUpdateBundle.class) || paramUpdateBundle == null) {
          __outBundle.putParcelable("paramUpdateBundle", (Parcelable) Parcelable.class.cast(paramUpdateBundle));
        } else if (Serializable.class.isAssignableFrom(ParamUpdateBundle.class)) {
          __outBundle.putSerializable("paramUpdateBundle", (Serializable) Serializable.class.cast(paramUpdateBundle));
        } else {
          throw new UnsupportedOperationException(ParamUpdateBundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __outBundle;
    }

    @Override
    public int getActionId() {
      return R.id.action_hipsUiSettingsFragment_to_hipsUiParameterUpdateDialog;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public ParamUpdateBundle getParamUpdateBundle() {
      return (ParamUpdateBundle) argumentMap.get("paramUpdateBundle");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog that = (ActionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog) object;
      if (argumentMap.containsKey("paramUpdateBundle") != that.argumentMap.containsKey("paramUpdateBundle")) {
        return false;
      }
      // Two null bundles are equal, null against non-null is not, and otherwise
      // ParamUpdateBundle.equals decides.
      if (getParamUpdateBundle() != null ? !getParamUpdateBundle().equals(that.getParamUpdateBundle()) : that.getParamUpdateBundle() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // For bundle hash h and action id a, the result is 961 + 31*h + a, wrapping on int overflow.
      result = 31 * result + (getParamUpdateBundle() != null ? getParamUpdateBundle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return StringBuilders.startBuilder("ActionHipsUiSettingsFragmentToHipsUiParameterUpdateDialog(actionId=")
        .append(getActionId())
        .append("){paramUpdateBundle=")
        .append(getParamUpdateBundle())
        .append("}")
        .toString();
    }
  }
}

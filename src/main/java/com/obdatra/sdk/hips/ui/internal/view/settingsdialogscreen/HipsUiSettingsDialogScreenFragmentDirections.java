/*
 * Lists the navigation actions available from the settings dialog screen. One passes through the
 * shared payment-fragment action, and two open the activation and parameter-update dialogs, each
 * carrying a required bundle. Each nested action class stores its bundle in a name-keyed map,
 * rejects null in its constructor and setter, and reports a fixed action id from R.id. When
 * navigation runs, getArguments turns the map into a Bundle under the same key. For the
 * parameter-update dialog, HipsUiParameterUpdateDialogArgs.fromBundle reads that key back. equals
 * and hashCode cover both the bundle and the action id.
 */
package com.obdatra.sdk.hips.ui.internal.view.settingsdialogscreen;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.obdatra.sdk.core.internal.model.ActivationBundle;
import com.obdatra.sdk.core.internal.model.ParamUpdateBundle;
import com.obdatra.sdk.hips.ui.HipsSdkUiNavGraphDirections;
import com.obdatra.sdk.hips.ui.R;
import com.obdatra.sdk.hips.ui.internal.model.StringBuilders;

import java.io.Serializable;
import java.util.HashMap;

public class HipsUiSettingsDialogScreenFragmentDirections {
  @NonNull
  public static NavDirections actionHipsUiPaymentFragment() {
    // Returns the shared graph-level action unchanged, so this screen reaches the payment fragment
    // the same way as the other settings screens.
    return HipsSdkUiNavGraphDirections.actionHipsUiPaymentFragment();
  }

  @NonNull
  public static ActionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog actionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog(
      @NonNull ActivationBundle activationBundle) {
    // Factory for the activation action; the constructor it calls throws IllegalArgumentException
    // on a null bundle, so callers fail here rather than at navigation time.
    return new ActionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog(activationBundle);
  }

  @NonNull
  public static ActionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog actionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog(
      @NonNull ParamUpdateBundle paramUpdateBundle) {
    // Same as above for the parameter-update dialog; the constructor checks the bundle for null.
    return new ActionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog(paramUpdateBundle);
  }

  public static class ActionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog implements NavDirections {
    /**
     * Holds only "activationBundle"; getArguments, equals, hashCode and toString all read it from
     * here.
     */
    public final HashMap arguments = new HashMap();

    public ActionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog(
        @NonNull ActivationBundle activationBundle) {
      if (activationBundle == null) {
        throw new IllegalArgumentException("Argument \"activationBundle\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("activationBundle", activationBundle);
    }

    /**
     * Replaces the stored bundle and returns this, so the action can be adjusted in a chain before
     * it is passed to navigation.
     */
    @NonNull
    public ActionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog setActivationBundle(
        @NonNull ActivationBundle activationBundle) {
      if (activationBundle == null) {
        throw new IllegalArgumentException("Argument \"activationBundle\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("activationBundle", activationBundle);
      return this;
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // An absent key yields an empty Bundle; the constructor always puts the key, so this branch
      // is skipped only if the public map was changed.
      if (arguments.containsKey("activationBundle")) {
        ActivationBundle activationBundle = (ActivationBundle) arguments.get("activationBundle");
        // The interface choice depends on ActivationBundle's declared type. Parcelable wins if
        // both apply, and a null value also takes putParcelable since casting null cannot fail.
        if (Parcelable.class.isAssignableFrom(ActivationBundle.class) || activationBundle == null) {
          __result.putParcelable("activationBundle", Parcelable.class.cast(activationBundle));
        } else if (Serializable.class.isAssignableFrom(ActivationBundle.class)) {
          __result.putSerializable("activationBundle", Serializable.class.cast(activationBundle));
        } else {
          throw new UnsupportedOperationException(ActivationBundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // Identifies the graph action leading to the activation dialog; the NavController looks up
      // the destination by this id.
      return R.id.action_hipsUiSettingsDialogScreenFragment_to_hipsUiActivationDialog;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActivationBundle getActivationBundle() {
      return (ActivationBundle) arguments.get("activationBundle");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog that = (ActionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog) object;
      // Presence is compared before value, so an absent key and a stored null are not treated as
      // the same.
      if (arguments.containsKey("activationBundle") != that.arguments.containsKey("activationBundle")) {
        return false;
      }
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
      // Example: a bundle with hashCode 5 and an action id of 7 gives (31 + 5) * 31 + 7 = 1123.
      result = 31 * result + (getActivationBundle() != null ? getActivationBundle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // The output includes the action id and the bundle's string form, so logged actions of this
      // class can be told apart by their argument.
      return StringBuilders.startBuilder("ActionHipsUiSettingsDialogScreenFragmentToHipsUiActivationDialog(actionId=")
          .append(getActionId())
          .append("){activationBundle=")
          .append(getActivationBundle())
          .append("}")
          .toString();
    }
  }

  /**
   * Parallels the activation action but carries a ParamUpdateBundle. The key written here,
   * "paramUpdateBundle", is the one HipsUiParameterUpdateDialogArgs.fromBundle requires, so
   * renaming it on one side breaks the other.
   */
  public static class ActionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog implements NavDirections {
    public final HashMap arguments = new HashMap();

    public ActionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog(
        @NonNull ParamUpdateBundle paramUpdateBundle) {
      if (paramUpdateBundle == null) {
        throw new IllegalArgumentException("Argument \"paramUpdateBundle\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("paramUpdateBundle", paramUpdateBundle);
    }

    @NonNull
    public ActionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog setParamUpdateBundle(
        @NonNull ParamUpdateBundle paramUpdateBundle) {
      if (paramUpdateBundle == null) {
        throw new IllegalArgumentException("Argument \"paramUpdateBundle\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("paramUpdateBundle", paramUpdateBundle);
      return this;
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("paramUpdateBundle")) {
        ParamUpdateBundle paramUpdateBundle = (ParamUpdateBundle) arguments.get("paramUpdateBundle");
        // Same branch order as the activation action: Parcelable first, then Serializable,
        // otherwise UnsupportedOperationException.
        if (Parcelable.class.isAssignableFrom(ParamUpdateBundle.class) || paramUpdateBundle == null) {
          __result.putParcelable("paramUpdateBundle", Parcelable.class.cast(paramUpdateBundle));
        } else if (Serializable.class.isAssignableFrom(ParamUpdateBundle.class)) {
          __result.putSerializable("paramUpdateBundle", Serializable.class.cast(paramUpdateBundle));
        } else {
          throw new UnsupportedOperationException(ParamUpdateBundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      }
      return __result;
    }

    @Override
    public int getActionId() {
      // Constant for this class, so the id comparison in equals always passes once getClass
      // matches, and only the bundle decides equality.
      return R.id.action_hipsUiSettingsDialogScreenFragment_to_hipsUiParamUpdateDialog;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ParamUpdateBundle getParamUpdateBundle() {
      return (ParamUpdateBundle) arguments.get("paramUpdateBundle");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog that = (ActionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog) object;
      if (arguments.containsKey("paramUpdateBundle") != that.arguments.containsKey("paramUpdateBundle")) {
        return false;
      }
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
      // Example: a null bundle gives 31 * 31 + id = 961 + id, the same as any bundle whose
      // hashCode is 0.
      result = 31 * result + (getParamUpdateBundle() != null ? getParamUpdateBundle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      // Prints the action id before the bundle, the same order hashCode mixes them in.
      return StringBuilders.startBuilder("ActionHipsUiSettingsDialogScreenFragmentToHipsUiParamUpdateDialog(actionId=")
          .append(getActionId())
          .append("){paramUpdateBundle=")
          .append(getParamUpdateBundle())
          .append("}")
          .toString();
    }
  }
}

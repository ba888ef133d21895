/*
 * Holds the activation dialog's one required argument, an ActivationBundle kept in argumentMap
 * under "activationBundle", and converts it to and from storage. fromBundle and
 * fromSavedStateHandle read the value in, rejecting a missing or null one with
 * IllegalArgumentException. toBundle and toSavedStateHandle write it back out, choosing Parcelable
 * or Serializable storage from the declared type. Builder gives a mutable copy that starts from a
 * bundle or from existing args. The key must match the one the settings screen's activation action
 * writes.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.activation;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import com.obdatra.sdk.core.internal.model.ActivationBundle;
import com.obdatra.sdk.hips.ui.internal.model.StringBuilders;

import java.io.Serializable;
import java.util.HashMap;

public class HipsUiActivationDialogArgs implements NavArgs {
  public final HashMap argumentMap = new HashMap();

  /**
   * Copies the given entries rather than keeping the map, so later changes to the caller's map do
   * not reach this instance. A null map makes putAll throw NullPointerException.
   */
  @SuppressWarnings("unchecked")
  public HipsUiActivationDialogArgs(HashMap argumentMap) {
    this.argumentMap.putAll(argumentMap);
  }

  /**
   * Leaves the map empty for the static readers to fill. If it stays empty, getActivationBundle
   * returns null and toBundle returns an empty Bundle.
   */
  @SuppressWarnings("unchecked")
  public HipsUiActivationDialogArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static HipsUiActivationDialogArgs fromBundle(@NonNull Bundle bundle) {
    HipsUiActivationDialogArgs __result = new HipsUiActivationDialogArgs();
    // Sets the class loader before reading, so that when the bundle unparcels it can find
    // ActivationBundle through this class's loader.
    bundle.setClassLoader(HipsUiActivationDialogArgs.class.getClassLoader());
    if (bundle.containsKey("activationBundle")) {
      ActivationBundle activationBundle;
      // Checks the declared class before any value is read: a type that is neither Parcelable nor
      // Serializable fails with UnsupportedOperationException.
      if (Parcelable.class.isAssignableFrom(ActivationBundle.class) || Serializable.class.isAssignableFrom(ActivationBundle.class)) {
        activationBundle = (ActivationBundle) bundle.get("activationBundle");
      } else {
        throw new UnsupportedOperationException(ActivationBundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
      // A key that is present but mapped to null is rejected just like a missing key, so a
      // successful result always holds a bundle.
      if (activationBundle == null) {
        throw new IllegalArgumentException("Argument \"activationBundle\" is marked as non-null but was passed a null value.");
      }
      __result.argumentMap.put("activationBundle", activationBundle);
    } else {
      throw new IllegalArgumentException("Required argument \"activationBundle\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static HipsUiActivationDialogArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    HipsUiActivationDialogArgs __result = new HipsUiActivationDialogArgs();
    // Unlike fromBundle, this sets no class loader and makes no Parcelable or Serializable check.
    // A stored value of another type fails with ClassCastException at the assignment below.
    if (savedStateHandle.contains("activationBundle")) {
      ActivationBundle activationBundle;
      activationBundle = savedStateHandle.get("activationBundle");
      if (activationBundle == null) {
        throw new IllegalArgumentException("Argument \"activationBundle\" is marked as non-null but was passed a null value.");
      }
      __result.argumentMap.put("activationBundle", activationBundle);
    } else {
      throw new IllegalArgumentException("Required argument \"activationBundle\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public ActivationBundle getActivationBundle() {
    return (ActivationBundle) argumentMap.get("activationBundle");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // The key is written only if present, so args made with the no-argument constructor give an
    // empty Bundle.
    if (argumentMap.containsKey("activationBundle")) {
      ActivationBundle activationBundle = (ActivationBundle) argumentMap.get("activationBundle");
      // Parcelable is chosen by declared type first, then Serializable, else
      // UnsupportedOperationException is thrown. A null value passes through cast unchanged.
      if (Parcelable.class.isAssignableFrom(ActivationBundle.class) || activationBundle == null) {
        __result.putParcelable("activationBundle", (Parcelable) Parcelable.class.cast(activationBundle));
      } else if (Serializable.class.isAssignableFrom(ActivationBundle.class)) {
        __result.putSerializable("activationBundle", (Serializable) Serializable.class.cast(activationBundle));
      } else {
        throw new UnsupportedOperationException(ActivationBundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    // Mirrors toBundle but stores into a new SavedStateHandle with set, so fromSavedStateHandle
    // can read the result back.
    SavedStateHandle __result = new SavedStateHandle();
    if (argumentMap.containsKey("activationBundle")) {
      ActivationBundle activationBundle = (ActivationBundle) argumentMap.get("activationBundle");
      if (Parcelable.class.isAssignableFrom(ActivationBundle.class) || activationBundle == null) {
        __result.set("activationBundle", (Parcelable) Parcelable.class.cast(activationBundle));
      } else if (Serializable.class.isAssignableFrom(ActivationBundle.class)) {
        __result.set("activationBundle", (Serializable) Serializable.class.cast(activationBundle));
      } else {
        throw new UnsupportedOperationException(ActivationBundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    HipsUiActivationDialogArgs that = (HipsUiActivationDialogArgs) object;
    // Presence of the key must match on both sides before values are compared. There is no action
    // id here, so only the bundle decides.
    if (argumentMap.containsKey("activationBundle") != that.argumentMap.containsKey("activationBundle")) {
      return false;
    }
    if (getActivationBundle() != null ? !getActivationBundle().equals(that.getActivationBundle()) : that.getActivationBundle() != null) {
      return false;
    }
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public int hashCode() {
    int result = 1;
    // For bundle hash h the result is 31 + h, and with no bundle it is 31.
    result = 31 * result + (getActivationBundle() != null ? getActivationBundle().hashCode() : 0);
    return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    // Yields HipsUiActivationDialogArgs{activationBundle=<bundle>}, with a missing bundle printed
    // as null.
    return StringBuilders.startBuilder("HipsUiActivationDialogArgs{")
      .append("activationBundle=")
      .append(getActivationBundle())
      .append("}")
      .toString();
  }

  /**
   * Mutable staging area for args. Its setters write into its own map until build copies that map
   * out.
   */
  public static final class Builder {
    public final HashMap argumentMap = new HashMap();

    /**
     * Rejects null up front, so a builder started this way always holds a bundle.
     */
    public Builder(@NonNull ActivationBundle activationBundle) {
      if (activationBundle == null) {
        throw new IllegalArgumentException("Argument \"activationBundle\" is marked as non-null but was passed a null value.");
      }
      this.argumentMap.put("activationBundle", activationBundle);
    }

    @SuppressWarnings("unchecked")
    public Builder(@NonNull HipsUiActivationDialogArgs original) {
      this.argumentMap.putAll(original.argumentMap);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public HipsUiActivationDialogArgs build() {
      // The constructor copies this map, so later setActivationBundle calls on the same builder do
      // not alter args already built.
      HipsUiActivationDialogArgs result = new HipsUiActivationDialogArgs(argumentMap);
      return result;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public Builder setActivationBundle(@NonNull ActivationBundle activationBundle) {
      if (activationBundle == null) {
        throw new IllegalArgumentException("Argument \"activationBundle\" is marked as non-null but was passed a null value.");
      }
      this.argumentMap.put("activationBundle", activationBundle);
      return this;
    }

    @SuppressWarnings({"unchecked","GetterOnBuilder"})
    @NonNull
    public ActivationBundle getActivationBundle() {
      return (ActivationBundle) argumentMap.get("activationBundle");
    }
  }
}

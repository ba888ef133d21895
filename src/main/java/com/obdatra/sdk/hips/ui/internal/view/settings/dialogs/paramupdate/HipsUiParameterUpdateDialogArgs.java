/*
 * Holds the single required ParamUpdateBundle argument for the parameter-update dialog and moves
 * it between a Bundle or SavedStateHandle and a typed object. The value lives in the arguments map
 * under the key "paramUpdateBundle". fromBundle and fromSavedStateHandle fill the map from
 * incoming state, and toBundle and toSavedStateHandle write it back out. The Builder edits its own
 * copy of the map before build hands it to a new instance. fromBundle, fromSavedStateHandle and
 * the Builder's bundle-taking constructor and setter reject a null value with
 * IllegalArgumentException, and the two from methods also reject a missing key.
 */
package com.obdatra.sdk.hips.ui.internal.view.settings.dialogs.paramupdate;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.lifecycle.SavedStateHandle;
import androidx.navigation.NavArgs;

import com.obdatra.sdk.core.internal.model.ParamUpdateBundle;
import com.obdatra.sdk.hips.ui.internal.model.StringBuilders;

import java.io.Serializable;
import java.util.HashMap;

public class HipsUiParameterUpdateDialogArgs implements NavArgs {
  /**
   * Keyed by argument name; only "paramUpdateBundle" is read or written by this class, and because
   * the map is public, callers can change its entries after construction.
   */
  public final HashMap arguments = new HashMap();

  public HipsUiParameterUpdateDialogArgs() {
  }

  /**
   * Copies the entries of argumentsMap, so later changes to that map do not reach this instance;
   * nothing is validated here.
   */
  public HipsUiParameterUpdateDialogArgs(@NonNull HashMap argumentsMap) {
    this.arguments.putAll(argumentsMap);
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static HipsUiParameterUpdateDialogArgs fromBundle(@NonNull Bundle bundle) {
    HipsUiParameterUpdateDialogArgs __result = new HipsUiParameterUpdateDialogArgs();
    // The class loader must be set before bundle.get so the stored Parcelable or Serializable can
    // be unmarshalled with classes visible to this library.
    bundle.setClassLoader(HipsUiParameterUpdateDialogArgs.class.getClassLoader());
    if (bundle.containsKey("paramUpdateBundle")) {
      // Decided by ParamUpdateBundle's declared type, not by the stored value; if the type is
      // neither Parcelable nor Serializable, UnsupportedOperationException is thrown even though
      // the key is present.
      if (Parcelable.class.isAssignableFrom(ParamUpdateBundle.class) || Serializable.class.isAssignableFrom(ParamUpdateBundle.class)) {
        ParamUpdateBundle paramUpdateBundle = (ParamUpdateBundle) bundle.get("paramUpdateBundle");
        // A key that is present but maps to null fails just as a missing key does, only with a
        // different message.
        if (paramUpdateBundle == null) {
          throw new IllegalArgumentException("Argument \"paramUpdateBundle\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("paramUpdateBundle", paramUpdateBundle);
      } else {
        throw new UnsupportedOperationException(ParamUpdateBundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      throw new IllegalArgumentException("Required argument \"paramUpdateBundle\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static HipsUiParameterUpdateDialogArgs fromSavedStateHandle(
      @NonNull SavedStateHandle savedStateHandle) {
    HipsUiParameterUpdateDialogArgs __result = new HipsUiParameterUpdateDialogArgs();
    // Unlike fromBundle, the value is read with a typed get, and no Parcelable or Serializable
    // check is made before the null check.
    if (savedStateHandle.contains("paramUpdateBundle")) {
      ParamUpdateBundle paramUpdateBundle = savedStateHandle.<ParamUpdateBundle>get("paramUpdateBundle");
      if (paramUpdateBundle == null) {
        throw new IllegalArgumentException("Argument \"paramUpdateBundle\" is marked as non-null but was passed a null value.");
      }
      __result.arguments.put("paramUpdateBundle", paramUpdateBundle);
    } else {
      throw new IllegalArgumentException("Required argument \"paramUpdateBundle\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public ParamUpdateBundle getParamUpdateBundle() {
    return (ParamUpdateBundle) arguments.get("paramUpdateBundle");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // An absent key produces an empty Bundle rather than an error, so toBundle on a
    // default-constructed instance succeeds.
    if (arguments.containsKey("paramUpdateBundle")) {
      ParamUpdateBundle paramUpdateBundle = (ParamUpdateBundle) arguments.get("paramUpdateBundle");
      // A null value takes the Parcelable branch because casting null cannot fail. Parcelable is
      // tried first, so a type implementing both interfaces is stored with putParcelable.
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

  @SuppressWarnings("unchecked")
  @NonNull
  public SavedStateHandle toSavedStateHandle() {
    SavedStateHandle __result = new SavedStateHandle();
    if (arguments.containsKey("paramUpdateBundle")) {
      ParamUpdateBundle paramUpdateBundle = (ParamUpdateBundle) arguments.get("paramUpdateBundle");
      // Same branch order as toBundle; SavedStateHandle.set receives the value cast to the chosen
      // interface.
      if (Parcelable.class.isAssignableFrom(ParamUpdateBundle.class) || paramUpdateBundle == null) {
        __result.set("paramUpdateBundle", Parcelable.class.cast(paramUpdateBundle));
      } else if (Serializable.class.isAssignableFrom(ParamUpdateBundle.class)) {
        __result.set("paramUpdateBundle", Serializable.class.cast(paramUpdateBundle));
      } else {
        throw new UnsupportedOperationException(ParamUpdateBundle.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || getClass() != object.getClass()) {
        return false;
    }
    HipsUiParameterUpdateDialogArgs that = (HipsUiParameterUpdateDialogArgs) object;
    // Key presence is checked first, so an instance lacking the key and one mapping it to null
    // compare unequal, even though both getters return null.
    if (arguments.containsKey("paramUpdateBundle") != that.arguments.containsKey("paramUpdateBundle")) {
      return false;
    }
    if (getParamUpdateBundle() != null ? !getParamUpdateBundle().equals(that.getParamUpdateBundle()) : that.getParamUpdateBundle() != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Example: a bundle with hashCode 5 gives 31 * 1 + 5 = 36, and a null or absent bundle gives
    // 31.
    int result = 1;
    result = 31 * result + (getParamUpdateBundle() != null ? getParamUpdateBundle().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Appends the bundle's string form and a closing brace to the builder that
    // StringBuilders.startBuilder starts with the class-name prefix.
    return StringBuilders.startBuilder("HipsUiParameterUpdateDialogArgs{paramUpdateBundle=")
        .append(getParamUpdateBundle())
        .append("}")
        .toString();
  }

  /**
   * Edits its own copy of the arguments map; build copies it again, so changes made after build do
   * not alter an instance already built.
   */
  public static final class Builder {
    public final HashMap arguments = new HashMap();

    /**
     * Copies the original's entries, so setters here leave the original unchanged; the
     * ParamUpdateBundle object itself is shared, not duplicated.
     */
    public Builder(@NonNull HipsUiParameterUpdateDialogArgs original) {
      this.arguments.putAll(original.arguments);
    }

    public Builder(@NonNull ParamUpdateBundle paramUpdateBundle) {
      if (paramUpdateBundle == null) {
        throw new IllegalArgumentException("Argument \"paramUpdateBundle\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("paramUpdateBundle", paramUpdateBundle);
    }

    @NonNull
    public HipsUiParameterUpdateDialogArgs build() {
      HipsUiParameterUpdateDialogArgs result = new HipsUiParameterUpdateDialogArgs(arguments);
      return result;
    }

    @NonNull
    public Builder setParamUpdateBundle(@NonNull ParamUpdateBundle paramUpdateBundle) {
      if (paramUpdateBundle == null) {
        throw new IllegalArgumentException("Argument \"paramUpdateBundle\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("paramUpdateBundle", paramUpdateBundle);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ParamUpdateBundle getParamUpdateBundle() {
      return (ParamUpdateBundle) arguments.get("paramUpdateBundle");
    }
  }
}

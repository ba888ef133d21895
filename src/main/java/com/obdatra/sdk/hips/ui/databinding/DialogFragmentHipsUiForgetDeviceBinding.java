/*
 * Wraps the dialog_fragment_hips_ui_forget_device layout: inflate builds the view tree and passes
 * its root to bind, which finds the confirm and cancel buttons below it and keeps them, with the
 * root, in final fields. bind throws before building a binding when either button is missing, so
 * every instance has both fields set.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.obdatra.sdk.hips.ui.R;

/**
 * Binding for layout dialog_fragment_hips_ui_forget_device: the views its screen looks up.
 */
public final class DialogFragmentHipsUiForgetDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button hipsSdkForgetDeviceConfirmBtn;

  @NonNull
  public final Button hipsSdkForgetDeviceCancelBtn;

  /**
   * Private; only bind calls it, after both buttons are found.
   */
  private DialogFragmentHipsUiForgetDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button hipsSdkForgetDeviceConfirmBtn,
      @NonNull Button hipsSdkForgetDeviceCancelBtn) {
    this.rootView = rootView;
    this.hipsSdkForgetDeviceConfirmBtn = hipsSdkForgetDeviceConfirmBtn;
    this.hipsSdkForgetDeviceCancelBtn = hipsSdkForgetDeviceCancelBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentHipsUiForgetDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentHipsUiForgetDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent, but attaching is left to the next step, which runs only when
    // attachToParent is true and then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_fragment_hips_ui_forget_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentHipsUiForgetDeviceBinding bind(@NonNull View rootView) {
    int id;
    // A missing button breaks out of this block with id set to that button's id; finding both
    // returns from inside.
    missingId: {
      id = R.id.hipsSdkForgetDeviceConfirmBtn;
      Button hipsSdkForgetDeviceConfirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkForgetDeviceConfirmBtn == null) {
        break missingId;
      }

      id = R.id.hipsSdkForgetDeviceCancelBtn;
      Button hipsSdkForgetDeviceCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkForgetDeviceCancelBtn == null) {
        break missingId;
      }

      // Casts rootView to ConstraintLayout; any other root type throws ClassCastException.
      return new DialogFragmentHipsUiForgetDeviceBinding((ConstraintLayout) rootView, hipsSdkForgetDeviceConfirmBtn, hipsSdkForgetDeviceCancelBtn);
    }
    // If both buttons are missing, the message names only the confirm button, because its check
    // runs first and stops the search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

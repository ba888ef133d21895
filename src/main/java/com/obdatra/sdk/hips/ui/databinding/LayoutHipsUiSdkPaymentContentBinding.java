/*
 * Binds the layout_hips_ui_sdk_payment_content layout, whose ConstraintLayout root contains the
 * payment keyboard content, a progress container, a ProgressBar and a title. bind looks up the
 * children by ID in order; for the keyboard it binds the found view again through
 * HipsSdkUiPaymentKeyboardContentBinding, so one call yields typed access to the nested keyboard
 * views too. Any missing child, at either level, ends in a NullPointerException naming it.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdatra.sdk.hips.ui.R;

public final class LayoutHipsUiSdkPaymentContentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Nested binding rather than a plain view; its getRoot() is the view found under
   * hipsSdkPaymentKeyboardContent.
   */
  @NonNull
  public final HipsSdkUiPaymentKeyboardContentBinding hipsSdkPaymentKeyboardContent;

  @NonNull
  public final ConstraintLayout hipsSdkPaymentProgressContent;

  @NonNull
  public final ProgressBar initProgress;

  @NonNull
  public final TextView progressBarTitle;

  public LayoutHipsUiSdkPaymentContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull HipsSdkUiPaymentKeyboardContentBinding hipsSdkPaymentKeyboardContent,
      @NonNull ConstraintLayout hipsSdkPaymentProgressContent, @NonNull ProgressBar initProgress,
      @NonNull TextView progressBarTitle) {
    this.rootView = rootView;
    this.hipsSdkPaymentKeyboardContent = hipsSdkPaymentKeyboardContent;
    this.hipsSdkPaymentProgressContent = hipsSdkPaymentProgressContent;
    this.initProgress = initProgress;
    this.progressBarTitle = progressBarTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHipsUiSdkPaymentContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHipsUiSdkPaymentContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that inflate returns the new root for bind, not the parent.
    View root = inflater.inflate(R.layout.layout_hips_ui_sdk_payment_content, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHipsUiSdkPaymentContentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.hipsSdkPaymentKeyboardContent;
      View hipsSdkPaymentKeyboardContent = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkPaymentKeyboardContent == null) {
        break missingId;
      }
      // The inner bind runs at once: if a keyboard child is missing it throws with that inner ID,
      // and the progress views below are never looked up. The found view must also be a
      // ConstraintLayout, as the inner bind casts it.
      HipsSdkUiPaymentKeyboardContentBinding binding_hipsSdkPaymentKeyboardContent = HipsSdkUiPaymentKeyboardContentBinding.bind(hipsSdkPaymentKeyboardContent);

      id = R.id.hipsSdkPaymentProgressContent;
      ConstraintLayout hipsSdkPaymentProgressContent = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkPaymentProgressContent == null) {
        break missingId;
      }

      // The resource ID is init_progress while the field is initProgress, so lookups must use this
      // resource name.
      id = R.id.init_progress;
      ProgressBar initProgress = ViewBindings.findChildViewById(rootView, id);
      if (initProgress == null) {
        break missingId;
      }

      id = R.id.progressBarTitle;
      TextView progressBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (progressBarTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type throws ClassCastException here.
      return new LayoutHipsUiSdkPaymentContentBinding((ConstraintLayout) rootView,
          binding_hipsSdkPaymentKeyboardContent, hipsSdkPaymentProgressContent, initProgress,
          progressBarTitle);
    }
    // After a break, id holds the outer ID that failed, and its resource name goes into the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

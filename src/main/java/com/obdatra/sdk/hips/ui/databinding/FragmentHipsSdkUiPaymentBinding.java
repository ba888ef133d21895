/*
 * Binds the payment layout under a CoordinatorLayout root: a content LinearLayout, status and
 * summary texts, a progress bar, a log text, and two included layouts, the toolbar and the
 * keyboard, each held as its own binding. bind checks seven IDs in a fixed order and wraps the two
 * included ones as it meets them. It throws on the first absent ID. inflate builds the tree and
 * delegates to bind.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.obdatra.sdk.hips.ui.R;

/**
 * Binding for layout fragment_hips_sdk_ui_payment: the views its screen looks up.
 */
public final class FragmentHipsSdkUiPaymentBinding implements ViewBinding {
  /**
   * A CoordinatorLayout, so bind's final cast fails with ClassCastException for any other root
   * type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout hipsSdkPaymentContent;

  @NonNull
  public final ToolbarHipsSdkToolbarTransparentBinding hipsPaymentToolbar;

  @NonNull
  public final TextView hipsPaymentStatus;

  @NonNull
  public final TextView hipsPaymentSummary;

  @NonNull
  public final ProgressBar hipsPaymentProgress;

  @NonNull
  public final TextView hipsSdkLog;

  /**
   * The keyboard sub-layout held as a binding; its inner views are reached through this field, not
   * through lookups in this class.
   */
  @NonNull
  public final HipsSdkUiPaymentKeyboardContentBinding hipsPaymentKeyboard;

  private FragmentHipsSdkUiPaymentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout hipsSdkPaymentContent,
      @NonNull ToolbarHipsSdkToolbarTransparentBinding hipsPaymentToolbar,
      @NonNull TextView hipsPaymentStatus,
      @NonNull TextView hipsPaymentSummary,
      @NonNull ProgressBar hipsPaymentProgress,
      @NonNull TextView hipsSdkLog,
      @NonNull HipsSdkUiPaymentKeyboardContentBinding hipsPaymentKeyboard) {
    this.rootView = rootView;
    this.hipsSdkPaymentContent = hipsSdkPaymentContent;
    this.hipsPaymentToolbar = hipsPaymentToolbar;
    this.hipsPaymentStatus = hipsPaymentStatus;
    this.hipsPaymentSummary = hipsPaymentSummary;
    this.hipsPaymentProgress = hipsPaymentProgress;
    this.hipsSdkLog = hipsSdkLog;
    this.hipsPaymentKeyboard = hipsPaymentKeyboard;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHipsSdkUiPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHipsSdkUiPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout's own root, which bind needs, rather
    // than the parent. The parent only shapes layout parameters, and addView attaches the view
    // afterwards.
    View root = inflater.inflate(R.layout.fragment_hips_sdk_ui_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHipsSdkUiPaymentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in a fixed sequence and stop at the first null, so if both the status and log
      // texts are absent, only status is reported.
      id = R.id.hipsSdkPaymentContent;
      LinearLayout hipsSdkPaymentContent = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkPaymentContent == null) {
        break missingId;
      }

      id = R.id.hipsPaymentToolbar;
      View hipsPaymentToolbar = ViewBindings.findChildViewById(rootView, id);
      if (hipsPaymentToolbar == null) {
        break missingId;
      }
      // The toolbar is wrapped as soon as it is found, so a failure inside the toolbar's own bind
      // surfaces before status, summary and the rest are checked.
      ToolbarHipsSdkToolbarTransparentBinding binding_hipsPaymentToolbar = ToolbarHipsSdkToolbarTransparentBinding.bind(hipsPaymentToolbar);

      id = R.id.hipsPaymentStatus;
      TextView hipsPaymentStatus = ViewBindings.findChildViewById(rootView, id);
      if (hipsPaymentStatus == null) {
        break missingId;
      }

      id = R.id.hipsPaymentSummary;
      TextView hipsPaymentSummary = ViewBindings.findChildViewById(rootView, id);
      if (hipsPaymentSummary == null) {
        break missingId;
      }

      id = R.id.hipsPaymentProgress;
      ProgressBar hipsPaymentProgress = ViewBindings.findChildViewById(rootView, id);
      if (hipsPaymentProgress == null) {
        break missingId;
      }

      id = R.id.hipsSdkLog;
      TextView hipsSdkLog = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkLog == null) {
        break missingId;
      }

      id = R.id.hipsPaymentKeyboard;
      View hipsPaymentKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (hipsPaymentKeyboard == null) {
        break missingId;
      }
      // The keyboard is wrapped last, after every plain view has been found.
      HipsSdkUiPaymentKeyboardContentBinding binding_hipsPaymentKeyboard = HipsSdkUiPaymentKeyboardContentBinding.bind(hipsPaymentKeyboard);

      return new FragmentHipsSdkUiPaymentBinding((CoordinatorLayout) rootView, hipsSdkPaymentContent, binding_hipsPaymentToolbar, hipsPaymentStatus, hipsPaymentSummary, hipsPaymentProgress, hipsSdkLog, binding_hipsPaymentKeyboard);
    }
    // id still holds the ID whose lookup returned null; getResourceName converts it to
    // package:id/name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the layout_hips_ui_sdk_no_device_found layout, a ConstraintLayout root holding one Button
 * and one TextView. Both inflate overloads create the tree from the resource and pass it to bind,
 * which looks up the two children by ID and returns a binding, or throws naming the first child
 * not found.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdatra.sdk.hips.ui.R;

public final class LayoutHipsUiSdkNoDeviceFoundBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button noDeviceFoundBtn;

  @NonNull
  public final TextView noDeviceFoundTitle;

  public LayoutHipsUiSdkNoDeviceFoundBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button noDeviceFoundBtn, @NonNull TextView noDeviceFoundTitle) {
    this.rootView = rootView;
    this.noDeviceFoundBtn = noDeviceFoundBtn;
    this.noDeviceFoundTitle = noDeviceFoundTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHipsUiSdkNoDeviceFoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHipsUiSdkNoDeviceFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets parent supply layout params while inflate still returns the
    // new root, which bind needs.
    View root = inflater.inflate(R.layout.layout_hips_ui_sdk_no_device_found, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHipsUiSdkNoDeviceFoundBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The button is looked up first, so it is the one reported when both children are missing.
      id = R.id.noDeviceFoundBtn;
      Button noDeviceFoundBtn = ViewBindings.findChildViewById(rootView, id);
      if (noDeviceFoundBtn == null) {
        break missingId;
      }

      id = R.id.noDeviceFoundTitle;
      TextView noDeviceFoundTitle = ViewBindings.findChildViewById(rootView, id);
      if (noDeviceFoundTitle == null) {
        break missingId;
      }

      // Cast requires the root to be a ConstraintLayout; any other root type throws
      // ClassCastException.
      return new LayoutHipsUiSdkNoDeviceFoundBinding((ConstraintLayout) rootView, noDeviceFoundBtn,
          noDeviceFoundTitle);
    }
    // Reports the failed child by its resource name instead of its numeric ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

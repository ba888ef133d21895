/*
 * Binds the layout_hips_ui_sdk_device_not_activated layout, a ConstraintLayout root holding one
 * Button and one TextView. inflate builds the tree from the resource and hands it to bind, which
 * finds both children by ID and stores them in a new instance, or throws naming the first child it
 * could not find.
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

public final class LayoutHipsUiSdkDeviceNotActivatedBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button deviceNotActivatedBtn;

  @NonNull
  public final TextView deviceNotActivatedTitle;

  public LayoutHipsUiSdkDeviceNotActivatedBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button deviceNotActivatedBtn, @NonNull TextView deviceNotActivatedTitle) {
    this.rootView = rootView;
    this.deviceNotActivatedBtn = deviceNotActivatedBtn;
    this.deviceNotActivatedTitle = deviceNotActivatedTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutHipsUiSdkDeviceNotActivatedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutHipsUiSdkDeviceNotActivatedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so bind gets the new root rather than the parent; attaching happens
    // by hand just below.
    View root = inflater.inflate(R.layout.layout_hips_ui_sdk_device_not_activated, parent, false);
    // parent must be non-null whenever attachToParent is true, otherwise addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutHipsUiSdkDeviceNotActivatedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The button is checked before the title, so if both are missing only the button's ID
      // appears in the error.
      id = R.id.deviceNotActivatedBtn;
      Button deviceNotActivatedBtn = ViewBindings.findChildViewById(rootView, id);
      if (deviceNotActivatedBtn == null) {
        break missingId;
      }

      id = R.id.deviceNotActivatedTitle;
      TextView deviceNotActivatedTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceNotActivatedTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the given tree is not a ConstraintLayout.
      return new LayoutHipsUiSdkDeviceNotActivatedBinding((ConstraintLayout) rootView,
          deviceNotActivatedBtn, deviceNotActivatedTitle);
    }
    // id still holds the ID whose lookup failed, and its resource name goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

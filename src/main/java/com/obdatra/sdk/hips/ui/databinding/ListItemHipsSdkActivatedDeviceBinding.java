/*
 * Binds the list_item_hips_sdk_activated_device layout, a ConstraintLayout root with three
 * TextViews and one plain View. inflate creates the tree from the resource and passes it to bind,
 * which looks up the four children in a fixed order and returns a binding, or throws naming the
 * first one missing. When attaching to a parent, the parent passed in supplies the item's layout
 * params.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdatra.sdk.hips.ui.R;

public final class ListItemHipsSdkActivatedDeviceBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView deviceAddress;

  @NonNull
  public final TextView deviceIsActivated;

  /**
   * Typed as plain View, so the layout may use any view class for this ID without a cast failure.
   */
  @NonNull
  public final View deviceItem;

  @NonNull
  public final TextView deviceName;

  public ListItemHipsSdkActivatedDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView deviceAddress, @NonNull TextView deviceIsActivated,
      @NonNull View deviceItem, @NonNull TextView deviceName) {
    this.rootView = rootView;
    this.deviceAddress = deviceAddress;
    this.deviceIsActivated = deviceIsActivated;
    this.deviceItem = deviceItem;
    this.deviceName = deviceName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemHipsSdkActivatedDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemHipsSdkActivatedDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout params and inflate returns the
    // item root itself.
    View root = inflater.inflate(R.layout.list_item_hips_sdk_activated_device, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemHipsSdkActivatedDeviceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Order of lookups decides which ID is reported: deviceAddress first, deviceName last.
      id = R.id.deviceAddress;
      TextView deviceAddress = ViewBindings.findChildViewById(rootView, id);
      if (deviceAddress == null) {
        break missingId;
      }

      id = R.id.deviceIsActivated;
      TextView deviceIsActivated = ViewBindings.findChildViewById(rootView, id);
      if (deviceIsActivated == null) {
        break missingId;
      }

      id = R.id.deviceItem;
      View deviceItem = ViewBindings.findChildViewById(rootView, id);
      if (deviceItem == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      // Throws ClassCastException if the item root is not a ConstraintLayout.
      return new ListItemHipsSdkActivatedDeviceBinding((ConstraintLayout) rootView, deviceAddress,
          deviceIsActivated, deviceItem, deviceName);
    }
    // id names the child that failed; its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

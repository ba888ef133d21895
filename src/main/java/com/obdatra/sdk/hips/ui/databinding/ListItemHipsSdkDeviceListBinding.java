/*
 * Binds the list_item_hips_sdk_device_list layout, a ConstraintLayout root with three TextViews
 * and one plain View. Both inflate overloads create the tree and pass it to bind, which finds the
 * four children by ID in a fixed order and returns a binding, or throws naming the first one
 * missing.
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

public final class ListItemHipsSdkDeviceListBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView deviceAddress;

  @NonNull
  public final TextView deviceIsDefault;

  /**
   * Plain View type, so any view class declared with this ID in the layout is accepted.
   */
  @NonNull
  public final View deviceItem;

  @NonNull
  public final TextView deviceName;

  public ListItemHipsSdkDeviceListBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView deviceAddress, @NonNull TextView deviceIsDefault, @NonNull View deviceItem,
      @NonNull TextView deviceName) {
    this.rootView = rootView;
    this.deviceAddress = deviceAddress;
    this.deviceIsDefault = deviceIsDefault;
    this.deviceItem = deviceItem;
    this.deviceName = deviceName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemHipsSdkDeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemHipsSdkDeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that inflate returns the item root, which bind needs, while parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.list_item_hips_sdk_device_list, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemHipsSdkDeviceListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups stop at the first miss, so with several children absent only the earliest in this
      // order is reported.
      id = R.id.deviceAddress;
      TextView deviceAddress = ViewBindings.findChildViewById(rootView, id);
      if (deviceAddress == null) {
        break missingId;
      }

      id = R.id.deviceIsDefault;
      TextView deviceIsDefault = ViewBindings.findChildViewById(rootView, id);
      if (deviceIsDefault == null) {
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

      // The item root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ListItemHipsSdkDeviceListBinding((ConstraintLayout) rootView, deviceAddress,
          deviceIsDefault, deviceItem, deviceName);
    }
    // Converts the failed ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

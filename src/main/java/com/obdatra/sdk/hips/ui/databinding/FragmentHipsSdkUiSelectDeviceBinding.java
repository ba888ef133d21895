/*
 * Binds the device selection layout: a toolbar kept as its own binding and a RecyclerView, both
 * under a ConstraintLayout root. bind looks up the toolbar first, then the list, and returns a
 * binding only when both exist. Otherwise it throws, naming the absent ID.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.obdatra.sdk.hips.ui.R;

/**
 * Binding for layout fragment_hips_sdk_ui_select_device: the views its screen looks up.
 */
public final class FragmentHipsSdkUiSelectDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ToolbarHipsSdkUiDefaultBinding hipsSdkSelectDeviceToolbar;

  @NonNull
  public final RecyclerView hipsSdkSelectDeviceList;

  /**
   * Private and reached only from bind after both lookups succeed, so neither field is ever null.
   */
  private FragmentHipsSdkUiSelectDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull ToolbarHipsSdkUiDefaultBinding hipsSdkSelectDeviceToolbar,
      @NonNull RecyclerView hipsSdkSelectDeviceList) {
    this.rootView = rootView;
    this.hipsSdkSelectDeviceToolbar = hipsSdkSelectDeviceToolbar;
    this.hipsSdkSelectDeviceList = hipsSdkSelectDeviceList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHipsSdkUiSelectDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHipsSdkUiSelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation keeps root the layout itself for bind. With attachToParent true, the
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_hips_sdk_ui_select_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHipsSdkUiSelectDeviceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.hipsSdkSelectDeviceToolbar;
      View hipsSdkSelectDeviceToolbar = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkSelectDeviceToolbar == null) {
        break missingId;
      }
      // A view missing inside the toolbar throws from this call before the list is checked.
      ToolbarHipsSdkUiDefaultBinding binding_hipsSdkSelectDeviceToolbar = ToolbarHipsSdkUiDefaultBinding.bind(hipsSdkSelectDeviceToolbar);

      id = R.id.hipsSdkSelectDeviceList;
      RecyclerView hipsSdkSelectDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkSelectDeviceList == null) {
        break missingId;
      }

      return new FragmentHipsSdkUiSelectDeviceBinding((ConstraintLayout) rootView, binding_hipsSdkSelectDeviceToolbar, hipsSdkSelectDeviceList);
    }
    // Example: a tree holding the toolbar but no list reaches here with id equal to
    // R.id.hipsSdkSelectDeviceList, reported in package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

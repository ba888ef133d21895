/*
 * Wraps the activation screen layout in typed, final references: a toolbar held as its own
 * binding, a device list, an error text and a button, all under a ConstraintLayout root. Both
 * inflate overloads build the view tree and pass it to bind. bind looks up every required ID in a
 * fixed order and either returns a full binding or throws, naming the first ID it could not find.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.obdatra.sdk.hips.ui.R;

/**
 * Binding for layout fragment_hips_sdk_ui_activation_screen: the views its screen looks up.
 */
public final class FragmentHipsSdkUiActivationScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ToolbarHipsSdkUiDefaultBinding hipsSdkSettingsDialogScreenToolbar;

  @NonNull
  public final RecyclerView hipsSdkActivationScreenSelectDeviceList;

  @NonNull
  public final TextView hipsSdkSettingsDialogScreenError;

  @NonNull
  public final Button hipsSdkSettingsDialogScreenBtn;

  /**
   * Only bind calls this, and only once every lookup has returned non-null, so each field stays
   * non-null for the binding's lifetime.
   */
  private FragmentHipsSdkUiActivationScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ToolbarHipsSdkUiDefaultBinding hipsSdkSettingsDialogScreenToolbar,
      @NonNull RecyclerView hipsSdkActivationScreenSelectDeviceList,
      @NonNull TextView hipsSdkSettingsDialogScreenError,
      @NonNull Button hipsSdkSettingsDialogScreenBtn) {
    this.rootView = rootView;
    this.hipsSdkSettingsDialogScreenToolbar = hipsSdkSettingsDialogScreenToolbar;
    this.hipsSdkActivationScreenSelectDeviceList = hipsSdkActivationScreenSelectDeviceList;
    this.hipsSdkSettingsDialogScreenError = hipsSdkSettingsDialogScreenError;
    this.hipsSdkSettingsDialogScreenBtn = hipsSdkSettingsDialogScreenBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHipsSdkUiActivationScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHipsSdkUiActivationScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the inflated layout itself rather than the
    // parent, and bind needs that layout. The parent still supplies layout parameters, and addView
    // attaches the view afterwards. Passing attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.fragment_hips_sdk_ui_activation_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHipsSdkUiActivationScreenBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after any break it still holds the ID that came back
    // null.
    missingId: {
      id = R.id.hipsSdkSettingsDialogScreenToolbar;
      View hipsSdkSettingsDialogScreenToolbar = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkSettingsDialogScreenToolbar == null) {
        break missingId;
      }
      ToolbarHipsSdkUiDefaultBinding binding_hipsSdkSettingsDialogScreenToolbar = ToolbarHipsSdkUiDefaultBinding.bind(hipsSdkSettingsDialogScreenToolbar);

      id = R.id.hipsSdkActivationScreenSelectDeviceList;
      RecyclerView hipsSdkActivationScreenSelectDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationScreenSelectDeviceList == null) {
        break missingId;
      }

      id = R.id.hipsSdkSettingsDialogScreenError;
      TextView hipsSdkSettingsDialogScreenError = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkSettingsDialogScreenError == null) {
        break missingId;
      }

      id = R.id.hipsSdkSettingsDialogScreenBtn;
      Button hipsSdkSettingsDialogScreenBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkSettingsDialogScreenBtn == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout, and only after all
      // lookups have passed.
      return new FragmentHipsSdkUiActivationScreenBinding((ConstraintLayout) rootView, binding_hipsSdkSettingsDialogScreenToolbar, hipsSdkActivationScreenSelectDeviceList, hipsSdkSettingsDialogScreenError, hipsSdkSettingsDialogScreenBtn);
    }
    // Reached only by a break. Example: if the toolbar and list are found but the error TextView
    // is absent, id stays at R.id.hipsSdkSettingsDialogScreenError, and getResourceName renders it
    // as package:id/name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

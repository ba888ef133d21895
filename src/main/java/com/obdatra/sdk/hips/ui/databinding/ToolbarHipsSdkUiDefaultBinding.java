/*
 * Binds the toolbar_hips_sdk_ui_default layout, whose only bound view is its root Toolbar. inflate
 * creates the tree and passes it to bind, which checks only that the root is non-null and a
 * Toolbar, since no child views are looked up.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.obdatra.sdk.hips.ui.R;

public final class ToolbarHipsSdkUiDefaultBinding implements ViewBinding {
  @NonNull
  public final Toolbar rootView;

  public ToolbarHipsSdkUiDefaultBinding(@NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarHipsSdkUiDefaultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarHipsSdkUiDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so inflate returns the Toolbar itself instead of the parent.
    View root = inflater.inflate(R.layout.toolbar_hips_sdk_ui_default, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarHipsSdkUiDefaultBinding bind(@NonNull View rootView) {
    // With no child lookups, this is the only null check, so a null root fails here with a message
    // naming rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not an AppCompat Toolbar.
    return new ToolbarHipsSdkUiDefaultBinding((Toolbar) rootView);
  }
}

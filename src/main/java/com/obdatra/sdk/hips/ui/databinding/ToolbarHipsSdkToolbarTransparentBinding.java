/*
 * Binds the toolbar_hips_sdk_toolbar_transparent layout, whose root is a Toolbar holding a
 * TextView and an ImageView. inflate creates the tree from the resource and passes it to bind,
 * which finds both children by ID and returns a binding, or throws naming the first missing one.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdatra.sdk.hips.ui.R;

public final class ToolbarHipsSdkToolbarTransparentBinding implements ViewBinding {
  /**
   * The root is typed as the AppCompat Toolbar, so callers can use toolbar methods on getRoot()
   * without casting.
   */
  @NonNull
  public final Toolbar rootView;

  @NonNull
  public final TextView hipsSdkCancelBtn;

  @NonNull
  public final ImageView hipsSdkLogo;

  public ToolbarHipsSdkToolbarTransparentBinding(@NonNull Toolbar rootView,
      @NonNull TextView hipsSdkCancelBtn, @NonNull ImageView hipsSdkLogo) {
    this.rootView = rootView;
    this.hipsSdkCancelBtn = hipsSdkCancelBtn;
    this.hipsSdkLogo = hipsSdkLogo;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarHipsSdkToolbarTransparentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarHipsSdkToolbarTransparentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps parent's layout params while inflate returns the Toolbar
    // itself for bind.
    View root = inflater.inflate(R.layout.toolbar_hips_sdk_toolbar_transparent, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarHipsSdkToolbarTransparentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cancel view is checked before the logo, so it is the one reported when both are
      // missing.
      id = R.id.hipsSdkCancelBtn;
      TextView hipsSdkCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkCancelBtn == null) {
        break missingId;
      }

      id = R.id.hipsSdkLogo;
      ImageView hipsSdkLogo = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkLogo == null) {
        break missingId;
      }

      // The root must be an AppCompat Toolbar; any other root type throws ClassCastException.
      return new ToolbarHipsSdkToolbarTransparentBinding((Toolbar) rootView, hipsSdkCancelBtn,
          hipsSdkLogo);
    }
    // id holds the failed child's ID; its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

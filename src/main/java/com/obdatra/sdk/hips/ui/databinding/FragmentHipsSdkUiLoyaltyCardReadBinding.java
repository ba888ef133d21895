/*
 * Binds the loyalty card read layout: a transparent toolbar kept as its own binding, a content
 * LinearLayout, a status TextView and a Lottie animation view, all under a ConstraintLayout root.
 * inflate builds the tree unattached and hands it to bind. bind either returns a binding with
 * every reference set or throws a NullPointerException naming the first required ID it did not
 * find.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.airbnb.lottie.LottieAnimationView;
import com.obdatra.sdk.hips.ui.R;

/**
 * Binding for layout fragment_hips_sdk_ui_loyalty_card_read: the views its screen looks up.
 */
public final class FragmentHipsSdkUiLoyaltyCardReadBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object bind received, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ToolbarHipsSdkToolbarTransparentBinding hipsSdkLoyaltyCardReadToolbar;

  @NonNull
  public final LinearLayout hipsSdkLoyaltyCardReadContent;

  @NonNull
  public final TextView hipsSdkLoyaltyCardReadStatus;

  @NonNull
  public final LottieAnimationView hipsSdkLoyaltyCardReadAnimation;

  private FragmentHipsSdkUiLoyaltyCardReadBinding(@NonNull ConstraintLayout rootView,
      @NonNull ToolbarHipsSdkToolbarTransparentBinding hipsSdkLoyaltyCardReadToolbar,
      @NonNull LinearLayout hipsSdkLoyaltyCardReadContent,
      @NonNull TextView hipsSdkLoyaltyCardReadStatus,
      @NonNull LottieAnimationView hipsSdkLoyaltyCardReadAnimation) {
    this.rootView = rootView;
    this.hipsSdkLoyaltyCardReadToolbar = hipsSdkLoyaltyCardReadToolbar;
    this.hipsSdkLoyaltyCardReadContent = hipsSdkLoyaltyCardReadContent;
    this.hipsSdkLoyaltyCardReadStatus = hipsSdkLoyaltyCardReadStatus;
    this.hipsSdkLoyaltyCardReadAnimation = hipsSdkLoyaltyCardReadAnimation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHipsSdkUiLoyaltyCardReadBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot build layout parameters for the root, so its layout_
    // attributes take effect only once a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHipsSdkUiLoyaltyCardReadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_hips_sdk_ui_loyalty_card_read, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHipsSdkUiLoyaltyCardReadBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.hipsSdkLoyaltyCardReadToolbar;
      // The toolbar ID is fetched as a plain View and wrapped by its own binding's bind. That call
      // does its own lookups and can throw before the views below are checked.
      View hipsSdkLoyaltyCardReadToolbar = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkLoyaltyCardReadToolbar == null) {
        break missingId;
      }
      ToolbarHipsSdkToolbarTransparentBinding binding_hipsSdkLoyaltyCardReadToolbar = ToolbarHipsSdkToolbarTransparentBinding.bind(hipsSdkLoyaltyCardReadToolbar);

      id = R.id.hipsSdkLoyaltyCardReadContent;
      LinearLayout hipsSdkLoyaltyCardReadContent = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkLoyaltyCardReadContent == null) {
        break missingId;
      }

      id = R.id.hipsSdkLoyaltyCardReadStatus;
      TextView hipsSdkLoyaltyCardReadStatus = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkLoyaltyCardReadStatus == null) {
        break missingId;
      }

      id = R.id.hipsSdkLoyaltyCardReadAnimation;
      // The local's declared type sets the type findChildViewById returns, so a view of another
      // class under this ID fails with ClassCastException rather than a null.
      LottieAnimationView hipsSdkLoyaltyCardReadAnimation = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkLoyaltyCardReadAnimation == null) {
        break missingId;
      }

      return new FragmentHipsSdkUiLoyaltyCardReadBinding((ConstraintLayout) rootView, binding_hipsSdkLoyaltyCardReadToolbar, hipsSdkLoyaltyCardReadContent, hipsSdkLoyaltyCardReadStatus, hipsSdkLoyaltyCardReadAnimation);
    }
    // Only a break reaches here. For example, a layout lacking the status TextView leaves id at
    // R.id.hipsSdkLoyaltyCardReadStatus, and the message carries its package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the settings layout, the largest screen here, to 27 typed references under a
 * ConstraintLayout root. These are a toolbar held as its own binding, content and not-found
 * containers, five numbered row LinearLayouts, nine TextViews, two progress bars, an icon and
 * seven buttons. Callers get an instance from inflate or bind. bind walks all 27 IDs in a fixed
 * sequence, wrapping the toolbar when it meets it, and either returns a binding with every
 * reference set or throws naming the first ID it could not find.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.obdatra.sdk.hips.ui.R;

/**
 * Binding for layout fragment_hips_sdk_ui_settings: the views its screen looks up.
 */
public final class FragmentHipsSdkUiSettingsBinding implements ViewBinding {
  /**
   * The root passed to bind, cast to ConstraintLayout; getRoot returns it unchanged.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Included toolbar, held as its own binding so its inner views are reached through it.
   */
  @NonNull
  public final ToolbarHipsSdkUiDefaultBinding hipsSdkDefaultDeviceToolbar;

  /**
   * Looked up separately from the not-found container further down; both are required, so the
   * layout must hold both at once.
   */
  @NonNull
  public final LinearLayout hipsSdkDefaultDeviceContent;

  /**
   * The only ImageView here; bind checks it third, right after the content container.
   */
  @NonNull
  public final ImageView hipsSdkDefaultDeviceIcon;

  @NonNull
  public final TextView hipsSdkDefaultDeviceStatus;

  /**
   * One of two ProgressBars, each under its own ID and both required. Because they share a type,
   * swapping their IDs in the layout would swap these references without any error.
   */
  @NonNull
  public final ProgressBar hipsSdkDefaultDeviceStatusProgress;

  @NonNull
  public final ProgressBar hipsSdkDefaultDeviceProgress;

  /**
   * Each numbered row is bound as its own LinearLayout, and bind checks it just before the
   * TextViews listed after it.
   */
  @NonNull
  public final LinearLayout hipsSdkDefaultDeviceContentRow1;

  @NonNull
  public final TextView hipsSdkDefaultDeviceName;

  @NonNull
  public final TextView hipsSdkDefaultDeviceAddress;

  @NonNull
  public final LinearLayout hipsSdkDefaultDeviceContentRow2;

  @NonNull
  public final TextView hipsSdkDefaultDeviceSerial;

  @NonNull
  public final LinearLayout hipsSdkDefaultDeviceContentRow3;

  @NonNull
  public final TextView hipsSdkDefaultDeviceBattery;

  @NonNull
  public final LinearLayout hipsSdkDefaultDeviceContentRow4;

  @NonNull
  public final TextView hipsSdkDefaultDeviceActivationStatus;

  @NonNull
  public final LinearLayout hipsSdkDefaultDeviceContentRow5;

  @NonNull
  public final TextView hipsSdkDefaultDeviceFirmwareVersion;

  @NonNull
  public final TextView hipsSdkDefaultDeviceMpiVersion;

  /**
   * First of the action buttons; bind checks them in the order declared here, so if several are
   * absent the earliest is the one reported.
   */
  @NonNull
  public final Button hipsSdkRefreshConnectionBtn;

  @NonNull
  public final Button hipsSdkSwitchBtn;

  @NonNull
  public final Button hipsSdkForgetBtn;

  @NonNull
  public final Button hipsSdkActivationBtn;

  @NonNull
  public final Button hipsSdkCheckUpdateBtn;

  @NonNull
  public final Button hipsSdkInjectKeyBtn;

  /**
   * Looked up after the six device action buttons and before the select device button.
   */
  @NonNull
  public final LinearLayout hipsSdkDefaultDeviceNotFoundContent;

  @NonNull
  public final Button hipsSdkSelectDeviceBtn;

  /**
   * The last ID bind checks; a layout lacking only this view passes every other lookup before
   * throwing.
   */
  @NonNull
  public final TextView hipsSdkVersion;

  /**
   * Private and called only from bind, after all 27 lookups have returned non-null. The argument
   * order must match the return statement in bind, since many parameters share a type and a swap
   * would still compile.
   */
  private FragmentHipsSdkUiSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ToolbarHipsSdkUiDefaultBinding hipsSdkDefaultDeviceToolbar,
      @NonNull LinearLayout hipsSdkDefaultDeviceContent,
      @NonNull ImageView hipsSdkDefaultDeviceIcon,
      @NonNull TextView hipsSdkDefaultDeviceStatus,
      @NonNull ProgressBar hipsSdkDefaultDeviceStatusProgress,
      @NonNull ProgressBar hipsSdkDefaultDeviceProgress,
      @NonNull LinearLayout hipsSdkDefaultDeviceContentRow1,
      @NonNull TextView hipsSdkDefaultDeviceName,
      @NonNull TextView hipsSdkDefaultDeviceAddress,
      @NonNull LinearLayout hipsSdkDefaultDeviceContentRow2,
      @NonNull TextView hipsSdkDefaultDeviceSerial,
      @NonNull LinearLayout hipsSdkDefaultDeviceContentRow3,
      @NonNull TextView hipsSdkDefaultDeviceBattery,
      @NonNull LinearLayout hipsSdkDefaultDeviceContentRow4,
      @NonNull TextView hipsSdkDefaultDeviceActivationStatus,
      @NonNull LinearLayout hipsSdkDefaultDeviceContentRow5,
      @NonNull TextView hipsSdkDefaultDeviceFirmwareVersion,
      @NonNull TextView hipsSdkDefaultDeviceMpiVersion,
      @NonNull Button hipsSdkRefreshConnectionBtn,
      @NonNull Button hipsSdkSwitchBtn,
      @NonNull Button hipsSdkForgetBtn,
      @NonNull Button hipsSdkActivationBtn,
      @NonNull Button hipsSdkCheckUpdateBtn,
      @NonNull Button hipsSdkInjectKeyBtn,
      @NonNull LinearLayout hipsSdkDefaultDeviceNotFoundContent,
      @NonNull Button hipsSdkSelectDeviceBtn,
      @NonNull TextView hipsSdkVersion) {
    this.rootView = rootView;
    this.hipsSdkDefaultDeviceToolbar = hipsSdkDefaultDeviceToolbar;
    this.hipsSdkDefaultDeviceContent = hipsSdkDefaultDeviceContent;
    this.hipsSdkDefaultDeviceIcon = hipsSdkDefaultDeviceIcon;
    this.hipsSdkDefaultDeviceStatus = hipsSdkDefaultDeviceStatus;
    this.hipsSdkDefaultDeviceStatusProgress = hipsSdkDefaultDeviceStatusProgress;
    this.hipsSdkDefaultDeviceProgress = hipsSdkDefaultDeviceProgress;
    this.hipsSdkDefaultDeviceContentRow1 = hipsSdkDefaultDeviceContentRow1;
    this.hipsSdkDefaultDeviceName = hipsSdkDefaultDeviceName;
    this.hipsSdkDefaultDeviceAddress = hipsSdkDefaultDeviceAddress;
    this.hipsSdkDefaultDeviceContentRow2 = hipsSdkDefaultDeviceContentRow2;
    this.hipsSdkDefaultDeviceSerial = hipsSdkDefaultDeviceSerial;
    this.hipsSdkDefaultDeviceContentRow3 = hipsSdkDefaultDeviceContentRow3;
    this.hipsSdkDefaultDeviceBattery = hipsSdkDefaultDeviceBattery;
    this.hipsSdkDefaultDeviceContentRow4 = hipsSdkDefaultDeviceContentRow4;
    this.hipsSdkDefaultDeviceActivationStatus = hipsSdkDefaultDeviceActivationStatus;
    this.hipsSdkDefaultDeviceContentRow5 = hipsSdkDefaultDeviceContentRow5;
    this.hipsSdkDefaultDeviceFirmwareVersion = hipsSdkDefaultDeviceFirmwareVersion;
    this.hipsSdkDefaultDeviceMpiVersion = hipsSdkDefaultDeviceMpiVersion;
    this.hipsSdkRefreshConnectionBtn = hipsSdkRefreshConnectionBtn;
    this.hipsSdkSwitchBtn = hipsSdkSwitchBtn;
    this.hipsSdkForgetBtn = hipsSdkForgetBtn;
    this.hipsSdkActivationBtn = hipsSdkActivationBtn;
    this.hipsSdkCheckUpdateBtn = hipsSdkCheckUpdateBtn;
    this.hipsSdkInjectKeyBtn = hipsSdkInjectKeyBtn;
    this.hipsSdkDefaultDeviceNotFoundContent = hipsSdkDefaultDeviceNotFoundContent;
    this.hipsSdkSelectDeviceBtn = hipsSdkSelectDeviceBtn;
    this.hipsSdkVersion = hipsSdkVersion;
  }

  /**
   * Returns the ConstraintLayout the binding was built from, narrowing ViewBinding's View return
   * type so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHipsSdkUiSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are not turned into layout parameters
    // until some container adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHipsSdkUiSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the layout root itself, which bind needs.
    // addView does the attaching and throws if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_hips_sdk_ui_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHipsSdkUiSettingsBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so when a break leaves the labelled block it holds the
    // ID that was not found.
    int id;
    missingId: {
      // The toolbar ID is fetched as a plain View because it is wrapped by its binding rather than
      // stored directly.
      id = R.id.hipsSdkDefaultDeviceToolbar;
      View hipsSdkDefaultDeviceToolbar = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceToolbar == null) {
        break missingId;
      }
      // The toolbar binding is built as soon as its view is found, so a view missing inside the
      // toolbar throws from that call before any later ID here is checked.
      ToolbarHipsSdkUiDefaultBinding binding_hipsSdkDefaultDeviceToolbar = ToolbarHipsSdkUiDefaultBinding.bind(hipsSdkDefaultDeviceToolbar);

      id = R.id.hipsSdkDefaultDeviceContent;
      // The declared type of each local drives findChildViewById's return type, so a view of
      // another class under the ID throws ClassCastException rather than breaking.
      LinearLayout hipsSdkDefaultDeviceContent = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceContent == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceIcon;
      ImageView hipsSdkDefaultDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceIcon == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceStatus;
      TextView hipsSdkDefaultDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceStatus == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceStatusProgress;
      ProgressBar hipsSdkDefaultDeviceStatusProgress = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceStatusProgress == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceProgress;
      ProgressBar hipsSdkDefaultDeviceProgress = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceProgress == null) {
        break missingId;
      }

      // Row 1 is checked before the name and address texts, so a layout with no row 1 reports it
      // even if those texts are also absent.
      id = R.id.hipsSdkDefaultDeviceContentRow1;
      LinearLayout hipsSdkDefaultDeviceContentRow1 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceContentRow1 == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceName;
      TextView hipsSdkDefaultDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceName == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceAddress;
      TextView hipsSdkDefaultDeviceAddress = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceAddress == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceContentRow2;
      LinearLayout hipsSdkDefaultDeviceContentRow2 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceContentRow2 == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceSerial;
      TextView hipsSdkDefaultDeviceSerial = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceSerial == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceContentRow3;
      LinearLayout hipsSdkDefaultDeviceContentRow3 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceContentRow3 == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceBattery;
      TextView hipsSdkDefaultDeviceBattery = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceBattery == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceContentRow4;
      LinearLayout hipsSdkDefaultDeviceContentRow4 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceContentRow4 == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceActivationStatus;
      TextView hipsSdkDefaultDeviceActivationStatus = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceActivationStatus == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceContentRow5;
      LinearLayout hipsSdkDefaultDeviceContentRow5 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceContentRow5 == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceFirmwareVersion;
      TextView hipsSdkDefaultDeviceFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.hipsSdkDefaultDeviceMpiVersion;
      TextView hipsSdkDefaultDeviceMpiVersion = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceMpiVersion == null) {
        break missingId;
      }

      // Buttons are checked in a block from here on. If both the switch and forget buttons are
      // absent, only hipsSdkSwitchBtn is named, because the sequence stops at the first null.
      id = R.id.hipsSdkRefreshConnectionBtn;
      Button hipsSdkRefreshConnectionBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkRefreshConnectionBtn == null) {
        break missingId;
      }

      id = R.id.hipsSdkSwitchBtn;
      Button hipsSdkSwitchBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkSwitchBtn == null) {
        break missingId;
      }

      id = R.id.hipsSdkForgetBtn;
      Button hipsSdkForgetBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkForgetBtn == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationBtn;
      Button hipsSdkActivationBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationBtn == null) {
        break missingId;
      }

      id = R.id.hipsSdkCheckUpdateBtn;
      Button hipsSdkCheckUpdateBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkCheckUpdateBtn == null) {
        break missingId;
      }

      id = R.id.hipsSdkInjectKeyBtn;
      Button hipsSdkInjectKeyBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkInjectKeyBtn == null) {
        break missingId;
      }

      // Required just like the main content container checked earlier, so a layout that drops
      // either one fails bind.
      id = R.id.hipsSdkDefaultDeviceNotFoundContent;
      LinearLayout hipsSdkDefaultDeviceNotFoundContent = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkDefaultDeviceNotFoundContent == null) {
        break missingId;
      }

      id = R.id.hipsSdkSelectDeviceBtn;
      Button hipsSdkSelectDeviceBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkSelectDeviceBtn == null) {
        break missingId;
      }

      // The last lookup; reaching the return below means all 27 references are non-null.
      id = R.id.hipsSdkVersion;
      TextView hipsSdkVersion = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkVersion == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. The root cast throws
      // ClassCastException if the layout root is not a ConstraintLayout, and does so only after
      // every lookup has passed.
      return new FragmentHipsSdkUiSettingsBinding((ConstraintLayout) rootView, binding_hipsSdkDefaultDeviceToolbar, hipsSdkDefaultDeviceContent, hipsSdkDefaultDeviceIcon, hipsSdkDefaultDeviceStatus, hipsSdkDefaultDeviceStatusProgress, hipsSdkDefaultDeviceProgress, hipsSdkDefaultDeviceContentRow1, hipsSdkDefaultDeviceName, hipsSdkDefaultDeviceAddress, hipsSdkDefaultDeviceContentRow2, hipsSdkDefaultDeviceSerial, hipsSdkDefaultDeviceContentRow3, hipsSdkDefaultDeviceBattery, hipsSdkDefaultDeviceContentRow4, hipsSdkDefaultDeviceActivationStatus, hipsSdkDefaultDeviceContentRow5, hipsSdkDefaultDeviceFirmwareVersion, hipsSdkDefaultDeviceMpiVersion, hipsSdkRefreshConnectionBtn, hipsSdkSwitchBtn, hipsSdkForgetBtn, hipsSdkActivationBtn, hipsSdkCheckUpdateBtn, hipsSdkInjectKeyBtn, hipsSdkDefaultDeviceNotFoundContent, hipsSdkSelectDeviceBtn, hipsSdkVersion);
    }
    // Only a break gets here. Example: with every view present except the battery text, id is
    // R.id.hipsSdkDefaultDeviceBattery and the message ends with its package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the dialog_fragment_hips_ui_inject_keys layout: inflate builds the view tree and hands its
 * root to bind, which finds eight views by id below it and stores them, with the root, in final
 * fields. bind stops at the first id it cannot find and throws, so any binding it returns has all
 * fields set. The ids hipsSdkInjectionState, its progress bar and title, and hipsSdkUpdateWarning2
 * are the same ids the activation and parameter-update bindings look up, so each of those layouts
 * must define them for its bind to succeed.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * Binding for layout dialog_fragment_hips_ui_inject_keys: the views its screen looks up.
 */
public final class DialogFragmentHipsUiInjectKeysBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Status text, with its progress bar on the next field.
   */
  @NonNull
  public final TextView hipsSdkInjectKeysStatus;

  @NonNull
  public final ProgressBar hipsSdkInjectKeysStatusProgress;

  /**
   * Injection row: container, progress bar and title, under ids shared with the other dialog
   * bindings.
   */
  @NonNull
  public final LinearLayout hipsSdkInjectionState;

  @NonNull
  public final ProgressBar hipsSdkInjectionStateProgress;

  @NonNull
  public final TextView hipsSdkInjectionStateProgressTitle;

  /**
   * Two warning texts; the second uses the shared id hipsSdkUpdateWarning2.
   */
  @NonNull
  public final TextView hipsSdkInjectKeysWarning1;

  @NonNull
  public final TextView hipsSdkUpdateWarning2;

  /**
   * The only button among the bound views; this layout binds no cancel button.
   */
  @NonNull
  public final Button hipsSdkInjectKeysDoneBtn;

  /**
   * Private; bind is the only caller and passes views it has already checked.
   */
  private DialogFragmentHipsUiInjectKeysBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView hipsSdkInjectKeysStatus,
      @NonNull ProgressBar hipsSdkInjectKeysStatusProgress,
      @NonNull LinearLayout hipsSdkInjectionState,
      @NonNull ProgressBar hipsSdkInjectionStateProgress,
      @NonNull TextView hipsSdkInjectionStateProgressTitle,
      @NonNull TextView hipsSdkInjectKeysWarning1,
      @NonNull TextView hipsSdkUpdateWarning2,
      @NonNull Button hipsSdkInjectKeysDoneBtn) {
    this.rootView = rootView;
    this.hipsSdkInjectKeysStatus = hipsSdkInjectKeysStatus;
    this.hipsSdkInjectKeysStatusProgress = hipsSdkInjectKeysStatusProgress;
    this.hipsSdkInjectionState = hipsSdkInjectionState;
    this.hipsSdkInjectionStateProgress = hipsSdkInjectionStateProgress;
    this.hipsSdkInjectionStateProgressTitle = hipsSdkInjectionStateProgressTitle;
    this.hipsSdkInjectKeysWarning1 = hipsSdkInjectKeysWarning1;
    this.hipsSdkUpdateWarning2 = hipsSdkUpdateWarning2;
    this.hipsSdkInjectKeysDoneBtn = hipsSdkInjectKeysDoneBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentHipsUiInjectKeysBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): no parent, so nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentHipsUiInjectKeysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here parent only supplies layout params; attaching, when asked for, happens next and then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_fragment_hips_ui_inject_keys, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFragmentHipsUiInjectKeysBinding bind(@NonNull View rootView) {
    // Id of the current lookup; it survives the break so the thrown message can name the view that
    // was missing.
    int id;
    missingId: {
      id = R.id.hipsSdkInjectKeysStatus;
      TextView hipsSdkInjectKeysStatus = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkInjectKeysStatus == null) {
        break missingId;
      }

      id = R.id.hipsSdkInjectKeysStatusProgress;
      ProgressBar hipsSdkInjectKeysStatusProgress = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkInjectKeysStatusProgress == null) {
        break missingId;
      }

      id = R.id.hipsSdkInjectionState;
      LinearLayout hipsSdkInjectionState = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkInjectionState == null) {
        break missingId;
      }

      id = R.id.hipsSdkInjectionStateProgress;
      ProgressBar hipsSdkInjectionStateProgress = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkInjectionStateProgress == null) {
        break missingId;
      }

      id = R.id.hipsSdkInjectionStateProgressTitle;
      TextView hipsSdkInjectionStateProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkInjectionStateProgressTitle == null) {
        break missingId;
      }

      // If the earlier views are present but this one is missing, the message names
      // hipsSdkInjectKeysWarning1 and the last two lookups never run.
      id = R.id.hipsSdkInjectKeysWarning1;
      TextView hipsSdkInjectKeysWarning1 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkInjectKeysWarning1 == null) {
        break missingId;
      }

      id = R.id.hipsSdkUpdateWarning2;
      TextView hipsSdkUpdateWarning2 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkUpdateWarning2 == null) {
        break missingId;
      }

      id = R.id.hipsSdkInjectKeysDoneBtn;
      Button hipsSdkInjectKeysDoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkInjectKeysDoneBtn == null) {
        break missingId;
      }

      // The cast of rootView to ConstraintLayout throws ClassCastException for any other root
      // type.
      return new DialogFragmentHipsUiInjectKeysBinding((ConstraintLayout) rootView, hipsSdkInjectKeysStatus, hipsSdkInjectKeysStatusProgress, hipsSdkInjectionState, hipsSdkInjectionStateProgress, hipsSdkInjectionStateProgressTitle, hipsSdkInjectKeysWarning1, hipsSdkUpdateWarning2, hipsSdkInjectKeysDoneBtn);
    }
    // Reached only through a break; the resource name makes the message readable instead of
    // showing a raw int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

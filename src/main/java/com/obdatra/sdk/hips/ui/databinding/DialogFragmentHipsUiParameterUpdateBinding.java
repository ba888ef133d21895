/*
 * Wraps the dialog_fragment_hips_ui_parameter_update layout: inflate builds the view tree and
 * hands its root to bind, which finds twelve views by id below it and keeps them, with the root,
 * in final fields. Lookups run in field order and stop at the first missing id with a
 * NullPointerException that names it, so every returned binding has all fields set. Its injection
 * and parameter-update rows and hipsSdkUpdateWarning2 use the same ids as the activation binding;
 * the injection row and second warning also match the inject-keys binding.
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
 * Binding for layout dialog_fragment_hips_ui_parameter_update: the views its screen looks up.
 */
public final class DialogFragmentHipsUiParameterUpdateBinding implements ViewBinding {
  /**
   * Root given to bind, after its cast to ConstraintLayout; getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Status text, progress bar and progress text for the parameter check.
   */
  @NonNull
  public final TextView hipsSdkCheckParamsStatus;

  @NonNull
  public final ProgressBar hipsSdkCheckParamsStatusProgress;

  @NonNull
  public final TextView hipsSdkCheckParamsStatusProgressText;

  /**
   * Injection row: a LinearLayout container with a ProgressBar and a title TextView, under the
   * same three ids the other dialog bindings use.
   */
  @NonNull
  public final LinearLayout hipsSdkInjectionState;

  @NonNull
  public final ProgressBar hipsSdkInjectionStateProgress;

  @NonNull
  public final TextView hipsSdkInjectionStateProgressTitle;

  /**
   * Parameter-update row of the same shape, with ids also found in the activation layout.
   */
  @NonNull
  public final LinearLayout hipsSdkUpdateParamState;

  @NonNull
  public final ProgressBar hipsSdkUpdateParamStateProgress;

  @NonNull
  public final TextView hipsSdkUpdateParamStateProgressTitle;

  /**
   * The first warning id belongs only to this layout; the second reuses hipsSdkUpdateWarning2.
   */
  @NonNull
  public final TextView hipsSdkCheckParamsWarning1;

  @NonNull
  public final TextView hipsSdkUpdateWarning2;

  /**
   * The only Button bound here.
   */
  @NonNull
  public final Button hipsSdkCheckParamsDoneBtn;

  /**
   * Private, so each instance comes from bind with all twelve views already found.
   */
  private DialogFragmentHipsUiParameterUpdateBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView hipsSdkCheckParamsStatus,
      @NonNull ProgressBar hipsSdkCheckParamsStatusProgress,
      @NonNull TextView hipsSdkCheckParamsStatusProgressText,
      @NonNull LinearLayout hipsSdkInjectionState,
      @NonNull ProgressBar hipsSdkInjectionStateProgress,
      @NonNull TextView hipsSdkInjectionStateProgressTitle,
      @NonNull LinearLayout hipsSdkUpdateParamState,
      @NonNull ProgressBar hipsSdkUpdateParamStateProgress,
      @NonNull TextView hipsSdkUpdateParamStateProgressTitle,
      @NonNull TextView hipsSdkCheckParamsWarning1,
      @NonNull TextView hipsSdkUpdateWarning2,
      @NonNull Button hipsSdkCheckParamsDoneBtn) {
    this.rootView = rootView;
    this.hipsSdkCheckParamsStatus = hipsSdkCheckParamsStatus;
    this.hipsSdkCheckParamsStatusProgress = hipsSdkCheckParamsStatusProgress;
    this.hipsSdkCheckParamsStatusProgressText = hipsSdkCheckParamsStatusProgressText;
    this.hipsSdkInjectionState = hipsSdkInjectionState;
    this.hipsSdkInjectionStateProgress = hipsSdkInjectionStateProgress;
    this.hipsSdkInjectionStateProgressTitle = hipsSdkInjectionStateProgressTitle;
    this.hipsSdkUpdateParamState = hipsSdkUpdateParamState;
    this.hipsSdkUpdateParamStateProgress = hipsSdkUpdateParamStateProgress;
    this.hipsSdkUpdateParamStateProgressTitle = hipsSdkUpdateParamStateProgressTitle;
    this.hipsSdkCheckParamsWarning1 = hipsSdkCheckParamsWarning1;
    this.hipsSdkUpdateWarning2 = hipsSdkUpdateWarning2;
    this.hipsSdkCheckParamsDoneBtn = hipsSdkCheckParamsDoneBtn;
  }

  /**
   * ViewBinding root; pass it to whatever hosts the dialog content.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFragmentHipsUiParameterUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentHipsUiParameterUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the root its layout params; the inflater never attaches, leaving that to the
    // check below.
    View root = inflater.inflate(R.layout.dialog_fragment_hips_ui_parameter_update, parent, false);
    // attachToParent true requires a non-null parent, since the root is added to it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup sets id first, then searches below rootView; the found view is cast to the local's
   * type, so a different widget type under an id throws ClassCastException.
   */
  @NonNull
  public static DialogFragmentHipsUiParameterUpdateBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block is the only way to reach the throw; success returns from inside.
    missingId: {
      id = R.id.hipsSdkCheckParamsStatus;
      TextView hipsSdkCheckParamsStatus = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkCheckParamsStatus == null) {
        break missingId;
      }

      id = R.id.hipsSdkCheckParamsStatusProgress;
      ProgressBar hipsSdkCheckParamsStatusProgress = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkCheckParamsStatusProgress == null) {
        break missingId;
      }

      id = R.id.hipsSdkCheckParamsStatusProgressText;
      TextView hipsSdkCheckParamsStatusProgressText = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkCheckParamsStatusProgressText == null) {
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

      // Example: if the injection row is present but hipsSdkUpdateParamState is absent, the
      // seventh lookup breaks and the message names this id.
      id = R.id.hipsSdkUpdateParamState;
      LinearLayout hipsSdkUpdateParamState = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkUpdateParamState == null) {
        break missingId;
      }

      id = R.id.hipsSdkUpdateParamStateProgress;
      ProgressBar hipsSdkUpdateParamStateProgress = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkUpdateParamStateProgress == null) {
        break missingId;
      }

      id = R.id.hipsSdkUpdateParamStateProgressTitle;
      TextView hipsSdkUpdateParamStateProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkUpdateParamStateProgressTitle == null) {
        break missingId;
      }

      id = R.id.hipsSdkCheckParamsWarning1;
      TextView hipsSdkCheckParamsWarning1 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkCheckParamsWarning1 == null) {
        break missingId;
      }

      id = R.id.hipsSdkUpdateWarning2;
      TextView hipsSdkUpdateWarning2 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkUpdateWarning2 == null) {
        break missingId;
      }

      id = R.id.hipsSdkCheckParamsDoneBtn;
      Button hipsSdkCheckParamsDoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkCheckParamsDoneBtn == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException even though
      // all twelve lookups succeeded.
      return new DialogFragmentHipsUiParameterUpdateBinding((ConstraintLayout) rootView, hipsSdkCheckParamsStatus, hipsSdkCheckParamsStatusProgress, hipsSdkCheckParamsStatusProgressText, hipsSdkInjectionState, hipsSdkInjectionStateProgress, hipsSdkInjectionStateProgressTitle, hipsSdkUpdateParamState, hipsSdkUpdateParamStateProgress, hipsSdkUpdateParamStateProgressTitle, hipsSdkCheckParamsWarning1, hipsSdkUpdateWarning2, hipsSdkCheckParamsDoneBtn);
    }
    // id still holds the id of the failed lookup; getResourceName turns it into the full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, not as a resource error type, so callers
    // must catch that type to handle an unsuitable layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

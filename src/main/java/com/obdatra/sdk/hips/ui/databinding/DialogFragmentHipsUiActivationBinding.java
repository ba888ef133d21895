/*
 * Wraps the dialog_fragment_hips_ui_activation layout. inflate turns the layout resource into a
 * view tree and hands its root to bind, which finds twenty views by id below that root and stores
 * them, with the root, in final fields. Callers read the views straight from those fields and give
 * getRoot to whatever displays the layout. If any listed id is not found, bind throws before a
 * binding exists, so every binding it builds has all fields set. The ids hipsSdkInjectionState,
 * its progress bar and title, and hipsSdkUpdateWarning2 are looked up by the inject-keys and
 * parameter-update bindings too.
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
 * Binding for layout dialog_fragment_hips_ui_activation: the views its screen looks up.
 */
public final class DialogFragmentHipsUiActivationBinding implements ViewBinding {
  /**
   * Root view passed to bind and cast to ConstraintLayout there; getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Status text, with its progress bar and progress text below; like every field here, it is set
   * once in the constructor.
   */
  @NonNull
  public final TextView hipsSdkActivationStatus;

  @NonNull
  public final ProgressBar hipsSdkActivationStatusProgress;

  @NonNull
  public final TextView hipsSdkActivationStatusProgressText;

  /**
   * Each of the three state rows that follow is a LinearLayout with its own ProgressBar and title
   * TextView; the injection row uses the same three ids as the other dialog bindings.
   */
  @NonNull
  public final LinearLayout hipsSdkActivationState;

  @NonNull
  public final ProgressBar hipsSdkActivationStateProgress;

  @NonNull
  public final TextView hipsSdkActivationStateProgressTitle;

  @NonNull
  public final LinearLayout hipsSdkUpdateParamState;

  @NonNull
  public final ProgressBar hipsSdkUpdateParamStateProgress;

  @NonNull
  public final TextView hipsSdkUpdateParamStateProgressTitle;

  @NonNull
  public final LinearLayout hipsSdkInjectionState;

  @NonNull
  public final ProgressBar hipsSdkInjectionStateProgress;

  @NonNull
  public final TextView hipsSdkInjectionStateProgressTitle;

  /**
   * Container and text views for the received activation details: the received label, the code and
   * the expiry.
   */
  @NonNull
  public final LinearLayout hipsSdkActivationReceivedContent;

  @NonNull
  public final TextView hipsSdkActivationReceived;

  @NonNull
  public final TextView hipsSdkActivationCode;

  @NonNull
  public final TextView hipsSdkActivationExpiry;

  /**
   * Two warning texts; the second carries the id hipsSdkUpdateWarning2, the same id the
   * inject-keys and parameter-update layouts use.
   */
  @NonNull
  public final TextView hipsSdkActivationWarning1;

  @NonNull
  public final TextView hipsSdkUpdateWarning2;

  /**
   * Cancel and done buttons, the only Button views this layout binds.
   */
  @NonNull
  public final Button hipsSdkActivationCancelBtn;

  @NonNull
  public final Button hipsSdkActivationDoneBtn;

  /**
   * Private, so instances come only from bind, which checks every view first; no argument can be
   * null by the time it gets here.
   */
  private DialogFragmentHipsUiActivationBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView hipsSdkActivationStatus,
      @NonNull ProgressBar hipsSdkActivationStatusProgress,
      @NonNull TextView hipsSdkActivationStatusProgressText,
      @NonNull LinearLayout hipsSdkActivationState,
      @NonNull ProgressBar hipsSdkActivationStateProgress,
      @NonNull TextView hipsSdkActivationStateProgressTitle,
      @NonNull LinearLayout hipsSdkUpdateParamState,
      @NonNull ProgressBar hipsSdkUpdateParamStateProgress,
      @NonNull TextView hipsSdkUpdateParamStateProgressTitle,
      @NonNull LinearLayout hipsSdkInjectionState,
      @NonNull ProgressBar hipsSdkInjectionStateProgress,
      @NonNull TextView hipsSdkInjectionStateProgressTitle,
      @NonNull LinearLayout hipsSdkActivationReceivedContent,
      @NonNull TextView hipsSdkActivationReceived,
      @NonNull TextView hipsSdkActivationCode,
      @NonNull TextView hipsSdkActivationExpiry,
      @NonNull TextView hipsSdkActivationWarning1,
      @NonNull TextView hipsSdkUpdateWarning2,
      @NonNull Button hipsSdkActivationCancelBtn,
      @NonNull Button hipsSdkActivationDoneBtn) {
    this.rootView = rootView;
    this.hipsSdkActivationStatus = hipsSdkActivationStatus;
    this.hipsSdkActivationStatusProgress = hipsSdkActivationStatusProgress;
    this.hipsSdkActivationStatusProgressText = hipsSdkActivationStatusProgressText;
    this.hipsSdkActivationState = hipsSdkActivationState;
    this.hipsSdkActivationStateProgress = hipsSdkActivationStateProgress;
    this.hipsSdkActivationStateProgressTitle = hipsSdkActivationStateProgressTitle;
    this.hipsSdkUpdateParamState = hipsSdkUpdateParamState;
    this.hipsSdkUpdateParamStateProgress = hipsSdkUpdateParamStateProgress;
    this.hipsSdkUpdateParamStateProgressTitle = hipsSdkUpdateParamStateProgressTitle;
    this.hipsSdkInjectionState = hipsSdkInjectionState;
    this.hipsSdkInjectionStateProgress = hipsSdkInjectionStateProgress;
    this.hipsSdkInjectionStateProgressTitle = hipsSdkInjectionStateProgressTitle;
    this.hipsSdkActivationReceivedContent = hipsSdkActivationReceivedContent;
    this.hipsSdkActivationReceived = hipsSdkActivationReceived;
    this.hipsSdkActivationCode = hipsSdkActivationCode;
    this.hipsSdkActivationExpiry = hipsSdkActivationExpiry;
    this.hipsSdkActivationWarning1 = hipsSdkActivationWarning1;
    this.hipsSdkUpdateWarning2 = hipsSdkUpdateWarning2;
    this.hipsSdkActivationCancelBtn = hipsSdkActivationCancelBtn;
    this.hipsSdkActivationDoneBtn = hipsSdkActivationDoneBtn;
  }

  /**
   * Returns the ConstraintLayout that bind received, as ViewBinding requires; this is the view to
   * place in a dialog or container.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the root gets no layout params from a container and is
   * not attached.
   */
  @NonNull
  public static DialogFragmentHipsUiActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFragmentHipsUiActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the root's layout params are built for that container, but the inflater
    // is always told not to attach; attaching happens only in the next step, and only when asked.
    View root = inflater.inflate(R.layout.dialog_fragment_hips_ui_activation, parent, false);
    // When attachToParent is true, parent must be non-null; the root is added as its last child.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching first makes no difference to bind, which searches only below root.
    return bind(root);
  }

  /**
   * Finds each required view by id below rootView, in field order, and fails on the first one
   * missing. Each found view is cast to the type of its local variable, so a view of another type
   * under one of these ids throws ClassCastException.
   */
  @NonNull
  public static DialogFragmentHipsUiActivationBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; after a break it still holds the id of the missing view, which
    // the error message needs.
    int id;
    // Labeled block: a null lookup breaks out of it to the throw below, while the success path
    // returns from inside it.
    missingId: {
      // Example: if the layout lacks hipsSdkActivationStatus, id keeps this value, the first check
      // breaks, and none of the other nineteen lookups runs.
      id = R.id.hipsSdkActivationStatus;
      TextView hipsSdkActivationStatus = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationStatus == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationStatusProgress;
      ProgressBar hipsSdkActivationStatusProgress = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationStatusProgress == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationStatusProgressText;
      TextView hipsSdkActivationStatusProgressText = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationStatusProgressText == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationState;
      LinearLayout hipsSdkActivationState = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationState == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationStateProgress;
      ProgressBar hipsSdkActivationStateProgress = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationStateProgress == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationStateProgressTitle;
      TextView hipsSdkActivationStateProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationStateProgressTitle == null) {
        break missingId;
      }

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

      // The lookup order decides which id is reported when several are missing; only the first
      // missing one in this sequence appears in the message.
      id = R.id.hipsSdkActivationReceivedContent;
      LinearLayout hipsSdkActivationReceivedContent = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationReceivedContent == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationReceived;
      TextView hipsSdkActivationReceived = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationReceived == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationCode;
      TextView hipsSdkActivationCode = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationCode == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationExpiry;
      TextView hipsSdkActivationExpiry = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationExpiry == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationWarning1;
      TextView hipsSdkActivationWarning1 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationWarning1 == null) {
        break missingId;
      }

      id = R.id.hipsSdkUpdateWarning2;
      TextView hipsSdkUpdateWarning2 = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkUpdateWarning2 == null) {
        break missingId;
      }

      id = R.id.hipsSdkActivationCancelBtn;
      Button hipsSdkActivationCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationCancelBtn == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all twenty views were found.
      id = R.id.hipsSdkActivationDoneBtn;
      Button hipsSdkActivationDoneBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkActivationDoneBtn == null) {
        break missingId;
      }

      // rootView is cast to ConstraintLayout; a root of another type throws ClassCastException
      // instead of the missing-view error.
      return new DialogFragmentHipsUiActivationBinding((ConstraintLayout) rootView, hipsSdkActivationStatus, hipsSdkActivationStatusProgress, hipsSdkActivationStatusProgressText, hipsSdkActivationState, hipsSdkActivationStateProgress, hipsSdkActivationStateProgressTitle, hipsSdkUpdateParamState, hipsSdkUpdateParamStateProgress, hipsSdkUpdateParamStateProgressTitle, hipsSdkInjectionState, hipsSdkInjectionStateProgress, hipsSdkInjectionStateProgressTitle, hipsSdkActivationReceivedContent, hipsSdkActivationReceived, hipsSdkActivationCode, hipsSdkActivationExpiry, hipsSdkActivationWarning1, hipsSdkUpdateWarning2, hipsSdkActivationCancelBtn, hipsSdkActivationDoneBtn);
    }
    // Reached only after a break; getResourceName turns the int id into its full resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so a caller must catch that type to handle a layout that
    // lacks a required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds typed references to the views of the hips_sdk_ui_payment_keyboard_content layout so
 * callers can use them without repeated lookups. Both inflate overloads build the view tree from
 * that resource and end in bind, which finds each required child by ID and passes all of them to
 * the constructor. Every field is final and set once, so a binding stays tied to the single tree
 * it was built from. If any required child is absent, bind throws rather than returning a partly
 * filled binding.
 */
package com.obdatra.sdk.hips.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obdatra.sdk.hips.ui.R;

public final class HipsSdkUiPaymentKeyboardContentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView demoAmount;

  @NonNull
  public final EditText demoDescription;

  @NonNull
  public final TextView demoDigit0;

  @NonNull
  public final TextView demoDigit00;

  @NonNull
  public final TextView demoDigit1;

  @NonNull
  public final TextView demoDigit2;

  @NonNull
  public final TextView demoDigit3;

  @NonNull
  public final TextView demoDigit4;

  @NonNull
  public final TextView demoDigit5;

  @NonNull
  public final TextView demoDigit6;

  @NonNull
  public final TextView demoDigit7;

  @NonNull
  public final TextView demoDigit8;

  @NonNull
  public final TextView demoDigit9;

  @NonNull
  public final TextView demoDigitDel;

  @NonNull
  public final Button hipsSdkPaymentBtn;

  @NonNull
  public final TextView hipsTitle;

  /**
   * Only stores the references and does no lookups or checks of its own; bind is the path that
   * supplies real children of one tree.
   */
  public HipsSdkUiPaymentKeyboardContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView demoAmount, @NonNull EditText demoDescription, @NonNull TextView demoDigit0,
      @NonNull TextView demoDigit00, @NonNull TextView demoDigit1, @NonNull TextView demoDigit2,
      @NonNull TextView demoDigit3, @NonNull TextView demoDigit4, @NonNull TextView demoDigit5,
      @NonNull TextView demoDigit6, @NonNull TextView demoDigit7, @NonNull TextView demoDigit8,
      @NonNull TextView demoDigit9, @NonNull TextView demoDigitDel, @NonNull Button hipsSdkPaymentBtn,
      @NonNull TextView hipsTitle) {
    this.rootView = rootView;
    this.demoAmount = demoAmount;
    this.demoDescription = demoDescription;
    this.demoDigit0 = demoDigit0;
    this.demoDigit00 = demoDigit00;
    this.demoDigit1 = demoDigit1;
    this.demoDigit2 = demoDigit2;
    this.demoDigit3 = demoDigit3;
    this.demoDigit4 = demoDigit4;
    this.demoDigit5 = demoDigit5;
    this.demoDigit6 = demoDigit6;
    this.demoDigit7 = demoDigit7;
    this.demoDigit8 = demoDigit8;
    this.demoDigit9 = demoDigit9;
    this.demoDigitDel = demoDigitDel;
    this.hipsSdkPaymentBtn = hipsSdkPaymentBtn;
    this.hipsTitle = hipsTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HipsSdkUiPaymentKeyboardContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds getRoot() somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HipsSdkUiPaymentKeyboardContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, so parent only supplies layout params. LayoutInflater
    // returns the parent instead of the new view when it attaches, so attaching by hand below lets
    // bind receive the inflated root itself.
    View root = inflater.inflate(R.layout.hips_sdk_ui_payment_keyboard_content, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HipsSdkUiPaymentKeyboardContentBinding bind(@NonNull View rootView) {
    // Holds the last ID tried, so after a break it identifies exactly the child that was missing.
    int id;
    // Every failed lookup breaks out of this block to the error path below; the only way to leave
    // it normally is the return, so code after the block runs only on a miss.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss; if both demoAmount and
      // hipsTitle were absent, only demoAmount's ID would be reported.
      id = R.id.demoAmount;
      TextView demoAmount = ViewBindings.findChildViewById(rootView, id);
      if (demoAmount == null) {
        break missingId;
      }

      id = R.id.demoDescription;
      EditText demoDescription = ViewBindings.findChildViewById(rootView, id);
      if (demoDescription == null) {
        break missingId;
      }

      id = R.id.demoDigit0;
      TextView demoDigit0 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit0 == null) {
        break missingId;
      }

      id = R.id.demoDigit00;
      TextView demoDigit00 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit00 == null) {
        break missingId;
      }

      id = R.id.demoDigit1;
      TextView demoDigit1 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit1 == null) {
        break missingId;
      }

      id = R.id.demoDigit2;
      TextView demoDigit2 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit2 == null) {
        break missingId;
      }

      id = R.id.demoDigit3;
      TextView demoDigit3 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit3 == null) {
        break missingId;
      }

      id = R.id.demoDigit4;
      TextView demoDigit4 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit4 == null) {
        break missingId;
      }

      id = R.id.demoDigit5;
      TextView demoDigit5 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit5 == null) {
        break missingId;
      }

      id = R.id.demoDigit6;
      TextView demoDigit6 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit6 == null) {
        break missingId;
      }

      id = R.id.demoDigit7;
      TextView demoDigit7 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit7 == null) {
        break missingId;
      }

      id = R.id.demoDigit8;
      TextView demoDigit8 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit8 == null) {
        break missingId;
      }

      id = R.id.demoDigit9;
      TextView demoDigit9 = ViewBindings.findChildViewById(rootView, id);
      if (demoDigit9 == null) {
        break missingId;
      }

      id = R.id.demoDigitDel;
      TextView demoDigitDel = ViewBindings.findChildViewById(rootView, id);
      if (demoDigitDel == null) {
        break missingId;
      }

      id = R.id.hipsSdkPaymentBtn;
      Button hipsSdkPaymentBtn = ViewBindings.findChildViewById(rootView, id);
      if (hipsSdkPaymentBtn == null) {
        break missingId;
      }

      id = R.id.hipsTitle;
      TextView hipsTitle = ViewBindings.findChildViewById(rootView, id);
      if (hipsTitle == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type fails this cast with
      // ClassCastException, even when every child was found.
      return new HipsSdkUiPaymentKeyboardContentBinding((ConstraintLayout) rootView, demoAmount,
          demoDescription, demoDigit0, demoDigit00, demoDigit1, demoDigit2, demoDigit3, demoDigit4,
          demoDigit5, demoDigit6, demoDigit7, demoDigit8, demoDigit9, demoDigitDel,
          hipsSdkPaymentBtn, hipsTitle);
    }
    // Converts the numeric ID to its resource name, of the form package:id/demoDigit5, so the
    // message names the view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

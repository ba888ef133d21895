/*
 * An IOException carrying the terminal's TransactionResponse. The no-argument form reports a
 * refused offline payment with UNKNOWN, while the other form leaves the message null.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps;

import com.obdatra.sdk.android.terminal.miura.enums.TransactionResponse;

import java.io.IOException;

class EmvTransactionException extends IOException {
  public final TransactionResponse response;

  public EmvTransactionException() {
    super("Offline payment not allowed");
    response = TransactionResponse.UNKNOWN;
  }

  public EmvTransactionException(TransactionResponse response) {
    super();
    this.response = response;
  }

}

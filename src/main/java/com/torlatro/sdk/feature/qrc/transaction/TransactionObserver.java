/*
 * Mirrors every transaction state passed to onNext into a MutableStateFlow, so collectors of
 * getEvents see the latest state, starting from Initial.
 */
package com.torlatro.sdk.feature.qrc.transaction;

import com.torlatro.sdk.commons.state.StateObserver;
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal.State;
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal.State.Initial;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class TransactionObserver implements StateObserver<State> {
  public final MutableStateFlow<State> events = StateFlowKt.MutableStateFlow(Initial.INSTANCE);

  public final MutableStateFlow<State> getEvents() {
    return events;
  }

  @Override
  public void onNext(State state) {
    // StateFlow keeps only the newest value and skips values equal to the current one.
    events.setValue(state);
  }
}

/*
 * Wraps PaymentViewModelImpl.mutate as a two-argument function that takes a nullable first state
 * and a required second state.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

internal class PaymentViewModelImplStateMutator(private val receiver: PaymentViewModelImpl) :
    Function2<PaymentViewModel.State?, PaymentViewModel.State, Unit> {
    public override fun invoke(p1: PaymentViewModel.State?, p2: PaymentViewModel.State) {
        receiver.mutate(p1, p2)
    }
}

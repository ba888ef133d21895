/*
 * Holds a view model's Rx subscriptions and releases them when the ViewModel is cleared.
 */
package com.obdatra.sdk.hips.ui.internal.base

import androidx.lifecycle.ViewModel
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Super class for view model classes.
 */
open class BaseViewModel(
    private val stateDisposable: Disposable? = null,
) : ViewModel() {
    private val compositeDisposable = CompositeDisposable()

    val disposable: CompositeDisposable
        get() = compositeDisposable

    override fun onCleared() {
        // clear disposes every subscription added through disposable; the optional constructor
        // disposable is disposed separately.
        compositeDisposable.clear()
        stateDisposable?.dispose()
        super.onCleared()
    }
}

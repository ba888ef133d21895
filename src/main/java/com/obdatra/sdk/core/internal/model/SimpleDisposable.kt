package com.obdatra.sdk.core.internal.model

import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A Disposable that runs onDispose() once, on the first dispose().
 */
abstract class SimpleDisposable : Disposable {
    private val disposed = AtomicBoolean(false)

    override fun dispose() {
        if (disposed.compareAndSet(false, true)) {
            onDispose()
        }
    }

    override fun isDisposed(): Boolean = disposed.get()

    protected abstract fun onDispose()
}

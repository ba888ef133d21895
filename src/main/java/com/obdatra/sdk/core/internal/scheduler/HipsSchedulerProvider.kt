/*
 * Supplies RxJava schedulers for the SchedulerProvider contract: the Android main thread for ui,
 * the shared computation pool for both computation and multi, and the io pool for io.
 */
package com.obdatra.sdk.core.internal.scheduler

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

class HipsSchedulerProvider : SchedulerProvider {
    override  fun ui(): Scheduler {
        return AndroidSchedulers.mainThread()
    }

    override fun computation(): Scheduler {
        return Schedulers.computation()
    }

    override fun multi(): Scheduler {
        return Schedulers.computation()
    }

    override fun io(): Scheduler {
        return Schedulers.io()
    }
}

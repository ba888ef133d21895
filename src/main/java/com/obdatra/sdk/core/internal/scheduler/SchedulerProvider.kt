package com.obdatra.sdk.core.internal.scheduler

import io.reactivex.rxjava3.core.Scheduler

/**
 * Abstracts which RxJava scheduler each kind of work uses, so implementations can substitute their
 * own.
 */
interface SchedulerProvider {

    /**
     * Run on a background thread.
     */
    fun io(): Scheduler

    /**
     * Run on a computational thread
     */
    fun computation(): Scheduler

    /**
     * Run on a multi-threaded thread
     */
    fun multi(): Scheduler

    /**
     * Run with UI thread
     */
    fun ui(): Scheduler
}

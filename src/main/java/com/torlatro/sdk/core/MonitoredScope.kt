package com.torlatro.sdk.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.plus

/**
 * The same scope, with uncaught errors passed to the SDK's monitor.
 */
val CoroutineScope.asMonitored: CoroutineScope
    get() = this + TorlatroScope.exceptionHandler

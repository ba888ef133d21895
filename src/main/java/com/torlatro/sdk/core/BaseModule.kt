package com.torlatro.sdk.core

import kotlinx.coroutines.CoroutineScope

abstract class BaseModule(scope: CoroutineScope? = null) : Module {

    /**
     * Without a given scope, modules share the SDK-wide scope from TorlatroScope.
     */
    val moduleScope: CoroutineScope = scope ?: TorlatroScope.sdk

    override fun start() {
        super.start()
    }

    override fun stop() {
        super.stop()
    }
}

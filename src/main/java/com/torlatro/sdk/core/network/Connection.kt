package com.torlatro.sdk.core.network

/**
 * The device's internet connection.
 */
sealed class Connection {
    /** Connected on an unmetered network. */
    object Connected : Connection()

    /** Connected on a metered network (e.g. mobile data). */
    object Metered : Connection()

    object Disconnected : Connection()

    override fun toString(): String = javaClass.simpleName
}

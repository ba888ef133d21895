/*
 * Creates a Configuration for the context, applies the init block to it, and returns it.
 */
@file:JvmName("ConfigurationKt")

package com.torlatro.sdk

import android.content.Context

fun config(
    context: Context,
    init: Configuration.() -> Unit,
): Configuration {
    val config = Configuration(context)
    config.init()
    return config
}

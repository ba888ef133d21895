@file:JvmName("MerchantConfigKt")

package com.torlatro.android.sdk.core.auth

// Shared across MerchantConfigImpl instances
@Volatile
internal var mutableUserConfigState: MutableUserConfigState? = null

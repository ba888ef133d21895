/*
 * Pre-check flags, each false unless set, plus a cashierToken that has no default and may be null.
 */
package com.obdatra.sdk.core.internal.model

data class PreCheckBundle(val shouldSyncOfflineBatch: Boolean = false,
                          val isOfflinePayment: Boolean = false,
                          val keepConnection: Boolean = false,
                          val forceParamUpdateCheck: Boolean = false,
                          val cashierToken: String?)

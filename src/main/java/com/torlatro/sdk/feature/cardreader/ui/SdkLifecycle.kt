/*
 * Kept only so that existing uses fail to compile and point to TorlatroSDKLifecycle.
 */
package com.torlatro.sdk.feature.cardreader.ui

@Deprecated("Moved to TorlatroSDKLifecycle", ReplaceWith("TorlatroSDKLifecycle()", "com.torlatro.sdk.TorlatroSDKLifecycle"), DeprecationLevel.ERROR)
class SdkLifecycle internal constructor()

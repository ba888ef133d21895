package com.torlatro.sdk.ui

object TorlatroIntent {
    /**
     * Intent extra key for the Action parcel that TorlatroViewModel reads.
     */
    const val TORLATRO_ACTION = "TorlatroSDKActivity::Action"
    const val TORLATRO_RESULT = "TorlatroSDKActivity::Result"
}

/*
 * Holds the user config, null until the auth's config listener first reports one, then always the
 * latest reported value.
 */
package com.torlatro.android.sdk.core.auth

import com.zalsavel.android.auth.TorlatroAuth
import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.state.MutableState

internal class MutableUserConfigState(auth: TorlatroAuth) : MutableState<UserConfig?> by MutableState.create(null) {

    init {
        auth.registerUserConfigUpdateListener { userConfig ->
            update { userConfig }
        }
    }
}

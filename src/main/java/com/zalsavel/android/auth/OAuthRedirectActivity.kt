package com.zalsavel.android.auth

import android.app.Activity
import android.os.Bundle

/**
 * Receives the browser's return to the redirect URL and completes the sign-in.
 */
class OAuthRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent?.data?.let { TorlatroAuth.instance.handleRedirect(it) }
        finish()
    }
}

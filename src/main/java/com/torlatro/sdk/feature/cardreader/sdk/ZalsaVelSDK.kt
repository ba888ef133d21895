/*
 * Keeps the old SDK entry point as an interface whose every member is deprecated at ERROR level.
 * Any call to it therefore fails to compile, and each member's ReplaceWith points callers to its
 * successor. Most members map to a same-named member on TorlatroSDK. The user, refundsManager and
 * init members instead move to auth state, card reader actions and a configuration object.
 */
package com.torlatro.sdk.feature.cardreader.sdk

import android.content.Context
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager

/**
 * Silences plain deprecation warnings raised inside this declaration.
 */
@Suppress("DEPRECATION")
@Deprecated(
    message = "Moved to TorlatroSDK",
    replaceWith = ReplaceWith("TorlatroSDK", imports = ["com.torlatro.sdk.TorlatroSDK"]),
    level = DeprecationLevel.ERROR
)
internal interface ZalsaVelSDK {

    @Deprecated(
        message = "Moved to TorlatroSDK",
        replaceWith = ReplaceWith("TorlatroSDK.isInitialized", imports = ["com.torlatro.sdk.TorlatroSDK"]),
        level = DeprecationLevel.ERROR
    )
    /**
     * The status members here and below map one to one onto TorlatroSDK properties of the same
     * name.
     */
    val isInitialized: Boolean

    @Deprecated(
        message = "Moved to TorlatroSDK",
        replaceWith = ReplaceWith("TorlatroSDK.versionCode", imports = ["com.torlatro.sdk.TorlatroSDK"]),
        level = DeprecationLevel.ERROR
    )
    val versionCode: Int

    @Deprecated(
        message = "Moved to TorlatroSDK",
        replaceWith = ReplaceWith("TorlatroSDK.versionName", imports = ["com.torlatro.sdk.TorlatroSDK"]),
        level = DeprecationLevel.ERROR
    )
    val versionName: String

    @Deprecated(
        message = "Replaced by direct call on TorlatroSDK for login, logout and authState livedata",
        replaceWith = ReplaceWith("TorlatroSDK.authState", imports = ["com.torlatro.sdk.TorlatroSDK", "androidx.lifecycle.LiveData"]),
        level = DeprecationLevel.ERROR
    )
    /**
     * The replacement observes authentication state rather than reading a single User snapshot,
     * and login and logout become direct TorlatroSDK calls.
     */
    val user: User?

    @Deprecated(
        message = "Replaced with using actions",
        replaceWith = ReplaceWith("CardReaderAction.Refund().refund(requireContext())", imports = ["com.torlatro.sdk.feature.cardreader.ui.CardReaderAction"]),
        level = DeprecationLevel.ERROR
    )
    /**
     * Refunds have no TorlatroSDK property; the replacement runs a refund action and needs a
     * Context to do so.
     */
    val refundsManager: RefundsManager

    @Deprecated(
        message = "Moved to TorlatroSDK",
        replaceWith = ReplaceWith("TorlatroSDK.isLoggedIn", imports = ["com.torlatro.sdk.TorlatroSDK"]),
        level = DeprecationLevel.ERROR
    )
    val isLoggedIn: Boolean

    @Deprecated(
        message = "Moved to TorlatroSDK.configure using a configuration object for all settings.",
        replaceWith = ReplaceWith("TorlatroSDK.configure(config(context){\n            auth { \n                this.clientId = clientId\n                this.redirectUrl = redirectUrl\n            }\n        })", imports = ["com.torlatro.sdk.TorlatroSDK", "com.torlatro.sdk.Configuration", "com.torlatro.sdk.config"]),
        level = DeprecationLevel.ERROR
    )
    /**
     * The three separate arguments become one configuration built with config(context), with
     * clientId and redirectUrl set inside its auth block.
     */
    fun init(context: Context, clientId: String, redirectUrl: String)

    @Deprecated(
        message = "Moved to TorlatroSDK",
        replaceWith = ReplaceWith("""TorlatroSDK.start()""", imports = ["com.torlatro.sdk.TorlatroSDK"]),
        level = DeprecationLevel.ERROR
    )
    /**
     * Maps directly to TorlatroSDK.start(); stop below maps the same way to TorlatroSDK.stop().
     */
    fun start()

    @Deprecated(
        message = "Moved to TorlatroSDK",
        replaceWith = ReplaceWith("""TorlatroSDK.stop()""", imports = ["com.torlatro.sdk.TorlatroSDK"]),
        level = DeprecationLevel.ERROR
    )
    fun stop()
}

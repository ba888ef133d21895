/*
 * Runs one sign-in and one sign-out through TorlatroSDK under Robolectric and checks authState and
 * isLoggedIn after each. ServicesHost and SignInService answer the sign-in with a fixed merchant.
 * ActivityHost, with its installed Browser, carries the login between the app and that service.
 * authState values are posted to the main looper, which Robolectric only runs when idled. So
 * waitFor idles it while polling, and tearDown idles it once more before the services are closed.
 */
package com.torlatro.sdk

import android.app.Activity
import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import com.torlatro.android.entities.CurrencyId
import com.torlatro.sdk.core.auth.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.telvonor.driverapp.standin.ActivityHost
import se.telvonor.driverapp.standin.Browser
import se.telvonor.driverapp.standin.ServicesHost
import se.telvonor.driverapp.standin.SignInService

@RunWith(RobolectricTestRunner::class)
class TorlatroSDKAuthStateTest {

    private val services = ServicesHost()
    private val signIn = SignInService(services, SignInService.Merchant())

    @Before
    fun setUp() {
        // Robolectric does not start the manifest's InitializationProvider.
        if (!WorkManager.isInitialized()) {
            // Initialized only once per process, because WorkManager.initialize throws when called
            // a second time.
            WorkManager.initialize(RuntimeEnvironment.getApplication(), androidx.work.Configuration.Builder().build())
        }
    }

    @After
    fun tearDown() {
        // The auth state's last posts must reach the main thread in this test: Robolectric drops what is still queued
        // there, and a LiveData whose post was dropped takes no later one.
        shadowOf(Looper.getMainLooper()).idle()
        services.close()
    }

    /**
     * Polls every 20ms for up to 10 seconds, idling the main looper before each sleep so that
     * posted values land; on timeout it fails with the named condition.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun `the auth state follows the sign-in and the sign-out`() {
        val context = RuntimeEnvironment.getApplication()
        val auth = AuthConfig().apply {
            clientId = "test-client"
            redirectUrl = "telvonor://izettleauth"
        }
        TorlatroSDK.configure(Configuration.build(context, auth, LogConfig()))
        val sdk = TorlatroSDK.getInstance()!!
        val states = mutableListOf<User.AuthState>()
        // observeForever records every posted state, so LoggingIn can still be checked at the end.
        sdk.authState.observeForever { states += it }

        // Another test of the same run may have signed in already.
        if (sdk.isLoggedIn()) sdk.logout()
        waitFor("logged out") { sdk.authState.value == User.AuthState.LoggedOut }
        assertFalse(sdk.isLoggedIn())

        // The browser sign-in: the SDK opens the login page, the browser comes back to the app.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val android = ActivityHost(activity).apply { installBrowser(Browser()) }
        sdk.login(activity, -1)

        // pump runs on each poll, before the state is read.
        waitFor("logged in") { android.pump(); sdk.authState.value is User.AuthState.LoggedIn }
        val info = (sdk.authState.value as User.AuthState.LoggedIn).info
        // The signed-in user must be SignInService's merchant, with SEK as its currency.
        assertEquals(signIn.merchant.userId, info.userId)
        assertEquals(signIn.merchant.organizationId, info.organizationId)
        assertEquals(CurrencyId.SEK, info.currency)
        assertTrue(sdk.isLoggedIn())

        var loggedOut: Result<Boolean>? = null
        // Both the LoggedOut state and the callback result are awaited before the assertions run.
        sdk.logout { loggedOut = it }
        waitFor("logged out again") { sdk.authState.value == User.AuthState.LoggedOut }
        waitFor("the logout result") { loggedOut != null }
        assertEquals(true, loggedOut?.getOrNull())
        assertFalse(sdk.isLoggedIn())
        // LoggingIn shows only as a passing state, so it is checked in the recorded list rather
        // than in the current value.
        assertTrue(states.contains(User.AuthState.LoggingIn))
    }
}

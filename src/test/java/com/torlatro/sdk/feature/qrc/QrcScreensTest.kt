/*
 * Checks the QR-code payment and activation screens by adding test subclasses of their fragments
 * to a Robolectric activity. Each test drives a fragment through its view-state methods and then
 * reads or clicks its views. The subclasses record callbacks such as dismiss and switch changes in
 * fields instead of acting on them. Further tests cover resolving the activation intent, the
 * references builder, and how the socket answers a close from the server. Helpers build fake
 * transaction objects and decode a QR bitmap back to text with ZXing.
 */
package com.torlatro.sdk.feature.qrc

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.qrc.activation.QrcActivationFailureReason
import com.torlatro.sdk.feature.qrc.model.QrcReferencesBuilder
import com.torlatro.sdk.feature.qrc.network.QrcSocket
import com.torlatro.sdk.feature.qrc.network.QrcSocketImpl
import com.torlatro.sdk.feature.qrc.transaction.QrcTransaction
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInfo
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragmentResources
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationPagerContent
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState
import com.torlatro.sdk.feature.qrc.venmo.R
import com.torlatro.sdk.feature.qrc.venmo.ui.activation.VenmoActivationFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.ui.activation.VenmoQrcActivationContainer
import com.torlatro.sdk.feature.qrc.venmo.ui.payment.VenmoCachedQrCodeGenerator
import com.torlatro.sdk.feature.qrc.venmo.ui.payment.venmoFailedFragmentResources
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The QR-code payment and activation screens, inflated in an activity with the second wallet's resources.
 */
@RunWith(RobolectricTestRunner::class)
class QrcScreensTest {

    private fun <F : Fragment> show(fragment: F): F {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup() so it is in place when views are inflated; Material
        // Components views fail to inflate under a theme that is not derived from
        // Theme.MaterialComponents.
        controller.get().setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        // commitNow adds the fragment at once, so its view exists when show returns.
        controller.setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /**
     * Replaces dismissal with a flag the test can read.
     */
    class Failed : FailedFragment() {
        override val fragmentResources = venmoFailedFragmentResources
        var dismissed = false
        override fun onDismissButtonClicked() { dismissed = true }
    }

    @Test
    fun failedScreenTellsTheReasonAndDismisses() {
        val fragment = show(Failed())
        // A network error should pick the no-internet title from the wallet's strings.
        fragment.updateFailedViews(QrcTransactionFailureReason.NetworkError)
        val view = fragment.requireView()
        assertEquals(
            fragment.getString(R.string.venmo_qrc_payment_failed_no_internet_connection_title),
            view.findViewById<TextView>(com.torlatro.sdk.feature.qrc.R.id.qrc_failed_title).text.toString(),
        )
        // Clicking the dismiss button must reach onDismissButtonClicked, which sets the flag
        // checked below.
        view.findViewById<Button>(com.torlatro.sdk.feature.qrc.R.id.qrc_failed_dismiss_button).performClick()
        assertEquals(true, fragment.dismissed)
    }

    class QrCode : QrCodeFragment() {
        override val fragmentResources = QrCodeFragmentResources(R.string.venmo_qrc_payment_ready)
        /**
         * Draws the payload as a QR bitmap at the requested size into the fragment's image view.
         */
        override fun setImageBitmap(state: QrcPaymentViewState.InProgress, size: Int) {
            qrCodeView.setImageBitmap(VenmoCachedQrCodeGenerator(requireContext()).create(state.payload, size))
        }
    }

    @Test
    fun qrCodeScreenShowsACodeOfThePayload() {
        val fragment = show(QrCode())
        val payload = "https://127.0.0.1/qrc/session/42"
        // The info passed here and the one inside the fake transaction are separate objects with
        // different random ids.
        fragment.onInProgress(QrcPaymentViewState.InProgress(payload, info = transactionInfo(), transaction = transaction()))
        val bitmap = (fragment.qrCodeView.drawable as BitmapDrawable).bitmap
        // Decoding the shown bitmap back to the payload proves that onInProgress led to a
        // scannable code of exactly that text.
        assertEquals(payload, decode(bitmap))
    }

    class Activation : ActivationFragment() {
        override val fragmentResources: ActivationFragmentResources = VenmoActivationFragmentResources
        /**
         * No pager pages are needed, because these tests only use the bottom sheet.
         */
        override val activationPagerContent = ActivationPagerContent(emptyList())
        /**
         * A bare TextView is enough as bottom sheet content here.
         */
        override fun onCreateBottomSheetContentView(): View = TextView(requireContext())
        override fun onBottomSheetExpanded() = Unit
        /**
         * Stays null until the switch reports a change.
         */
        var switchedTo: Boolean? = null
        override fun onSwitchChanged(isChecked: Boolean) { switchedTo = isChecked }
        override fun onActivateClicked() = Unit
        override fun onPageChanged(position: Int, isLastPage: Boolean) = Unit
    }

    @Test
    fun activationScreenShowsTheLocationError() {
        val fragment = show(Activation())
        // A failed location fetch should show its own subtitle in the bottom sheet.
        fragment.onNotActivated(QrcActivationFailureReason.LocationFetchFailed)
        val subtitle = fragment.requireView()
            .findViewById<TextView>(com.torlatro.sdk.feature.qrc.R.id.activation_bottom_sheet_content_subtitle)
        assertEquals(fragment.getString(R.string.venmo_qrc_activation_failed_location_fetching), subtitle.text.toString())
    }

    @Test
    fun activatedScreenShowsTheEnableSwitchAndReportsAToggle() {
        val fragment = show(Activation())
        // Passing true marks the screen as activated with the switch checked.
        fragment.onActivated(true)
        val switch = fragment.requireView()
            .findViewById<View>(com.torlatro.sdk.feature.qrc.R.id.activation_bottom_sheet_content_active_switch)
        assertEquals(View.VISIBLE, switch.visibility)
        switch.performClick()
        // The switch starts checked, so one click reports false.
        assertEquals(false, fragment.switchedTo)
    }

    @Test
    fun activationIntentOpensAnActivityOfTheApp() {
        val context = RuntimeEnvironment.getApplication()
        // A non-null result means the intent matches an activity declared in the app's manifest.
        assertNotNull(context.packageManager.resolveActivity(VenmoQrcActivationContainer.newIntent(context), 0))
    }

    @Test
    fun builtReferencesDoNotChangeOnALaterPut() {
        // build() must give a snapshot that later puts on the builder do not reach.
        val builder = QrcReferencesBuilder().put("trip", "1")
        val references = builder.build()
        builder.put("driver", "7")
        assertEquals(mapOf("trip" to "1"), references.toMap())
    }

    @Test
    fun socketAnswersACloseFromTheServer() {
        val closes = mutableListOf<Int>()
        // A fake socket that records the code of each close and accepts every send.
        val webSocket = object : WebSocket {
            override fun request() = Request.Builder().url("http://127.0.0.1/").build()
            override fun queueSize() = 0L
            override fun send(text: String) = true
            override fun send(bytes: ByteString) = true
            override fun close(code: Int, reason: String?) = closes.add(code)
            override fun cancel() = Unit
        }
        // Runs every block at once, scheduled ones included, with their delay ignored, so the
        // socket's reactions happen inside the test call.
        val now = object : EventsLoop {
            override fun post(block: () -> Unit) = block()
            override fun schedule(tag: String, delay: Long, unit: TimeUnit, block: () -> Unit) = block()
            override fun cancel(tag: String) = Unit
        }
        lateinit var listener: WebSocketListener
        // The factory keeps the listener the socket registers, so the test can feed it server
        // events.
        val socket = QrcSocketImpl({ _, it -> listener = it; webSocket }, now, Log["QrcScreensTest"])
        socket.action(QrcSocket.Action.Start("ws://127.0.0.1/qrc"))
        // A 101 response stands for the completed WebSocket handshake.
        listener.onOpen(webSocket, Response.Builder().request(webSocket.request()).protocol(Protocol.HTTP_1_1).code(101).message("").build())
        // The server starts closing with 1001, and the socket must reply with exactly one close of
        // code 1000.
        listener.onClosing(webSocket, 1001, "going away")
        assertEquals(listOf(1000), closes)
    }

    private fun transactionInfo() = object : QrcTransactionInfo {
        override val id: UUID = UUID.randomUUID()
        override val checkout = 1500L.toQrcCheckout()
        override val reference: String? = null
    }

    private fun transaction() = object : QrcTransaction {
        override val info = transactionInfo()
        override fun cancel() = Unit
    }

    /**
     * getPixels fills a row-major ARGB array with a stride of the bitmap width, which is the
     * layout RGBLuminanceSource reads; QRCodeReader throws when it finds no code.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}

package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.qrc.R

/**
 * Shows the QR code for the buyer to scan; until the session has one, a progress indicator.
 */
abstract class QrCodeFragment : Fragment() {

    abstract val fragmentResources: QrCodeFragmentResources

    lateinit var qrCodeView: ImageView
    private lateinit var progress: ProgressBar
    private lateinit var title: TextView

    /**
     * Puts the code for the payload, drawn at the given size in pixels, into [qrCodeView].
     */
    abstract fun setImageBitmap(state: QrcPaymentViewState.InProgress, size: Int)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_qr_code_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        qrCodeView = view.findViewById(R.id.qrc_qr_code_image)
        progress = view.findViewById(R.id.qrc_qr_code_progress)
        title = view.findViewById(R.id.qrc_qr_code_title)
        title.setText(fragmentResources.paymentReady)
    }

    fun onStarting() {
        progress.visibility = View.VISIBLE
        qrCodeView.visibility = View.INVISIBLE
        title.visibility = View.INVISIBLE
    }

    /**
     * The code is drawn as wide as the view; before the view is laid out, the default size is used.
     */
    fun onInProgress(state: QrcPaymentViewState.InProgress) {
        progress.visibility = View.GONE
        qrCodeView.visibility = View.VISIBLE
        title.visibility = View.VISIBLE
        val size = qrCodeView.width.takeIf { it > 0 } ?: resources.getDimensionPixelSize(R.dimen.qrc_qr_code_size)
        setImageBitmap(state, size)
    }
}

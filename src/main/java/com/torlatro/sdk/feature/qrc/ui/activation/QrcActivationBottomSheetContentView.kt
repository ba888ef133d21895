/*
 * A bottom-sheet body that shows an agreement title and an HTML body whose links report clicks as
 * QrcLinkType values. The create factory inflates the view and fills both texts. The body is built
 * with HtmlTextBuilder, with one click action registered per link type tag. Clicks reach whichever
 * Listener is set at click time through setListener. That listener is cleared when its owner's
 * lifecycle ends.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.observer.onDestroyed

class QrcActivationBottomSheetContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    interface Listener {
        fun onLinkClick(type: QrcLinkType)
    }

    /**
     * Read when a link is clicked, not when the text is built, so setListener may be called after
     * create.
     */
    private var listener: Listener? = null

    private lateinit var agreementTitle: TextView
    private lateinit var agreementBody: TextView

    init {
        View.inflate(context, R.layout.qrc_activation_bottom_sheet_content, this)

        agreementTitle = findViewById(R.id.qrc_activation_bottom_sheet_content_agreement_title)
        agreementBody = findViewById(R.id.qrc_activation_bottom_sheet_content_agreement_body)
    }

    private fun initView(
        activationDetailTitle: String,
        activationDetailBody: String
    ) {
        agreementTitle.text = activationDetailTitle

        val color = ContextCompat.getColor(context, R.color.textAction)
        agreementBody.text = HtmlTextBuilder(activationDetailBody, color)
            .apply {
                // Every QrcLinkType is registered by its tag; an anchor whose href matches no tag
                // stays inert.
                QrcLinkType.values().forEach { linkType ->
                    onLinkClick(linkType.tag) {
                        listener?.onLinkClick(linkType)
                    }
                }
            }.build()
        // Without LinkMovementMethod the TextView would not deliver touches to the ClickableSpans.
        agreementBody.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Clears the listener on destruction only if it still holds this block, so a newer one
     * survives.
     */
    fun setListener(owner: LifecycleOwner, block: Listener?) {
        owner.lifecycle.onDestroyed {
            if (listener == block) {
                listener = null
            }
        }

        this.listener = block
    }

    companion object {
        /**
         * This is the only path that runs initView; the view built from XML constructors alone
         * shows no agreement text.
         */
        fun create(
            context: Context,
            activationDetailTitle: String,
            activationDetailBody: String
        ): QrcActivationBottomSheetContentView {
            return QrcActivationBottomSheetContentView(context = context).apply {
                initView(activationDetailTitle, activationDetailBody)
            }
        }
    }
}

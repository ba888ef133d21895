/*
 * Shows a bottom-sheet modal for picking an accessibility mode, high contrast or speech, and
 * reports the pick or a dismissal to the listener given to setListener. newInstance records in the
 * arguments whether Speech is supported, and onViewCreated reads it to either wire the speech row
 * or hide it and adjust the modal height. Every closing path dismisses with state loss allowed,
 * and the selectedAccessibility flag and the clearing of the listener keep a dismissal from being
 * reported after a pick or reported twice.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalsavel.ui.components.modal.ModalTypes
import com.zalsavel.ui.components.modal.OttoModalComponent
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * Bundle key written by newInstance and read in onViewCreated; both sides must use this same key.
 */
private const val ARGUMENT_IS_TALKBACK_AVAILABLE = "is_talkback_available"

class AccessibilityBottomSheet : OttoModalComponent() {

    interface AccessibilityBottomSheetListener {
        fun onDismiss()
        fun onDialogSelectAccessibilityMode(accessibilityModeType: AccessibilityModeType)
    }

    private var listener: AccessibilityBottomSheetListener? = null

    /**
     * Set true once a mode is picked, so a later hidden-state callback does not also send
     * onDismiss.
     */
    private var selectedAccessibility: Boolean = false

    private lateinit var highContrastButton: View
    private lateinit var spokenContentButton: View
    private lateinit var cancelButton: Button

    override fun getModalType(): ModalTypes {
        return ModalTypes.MODAL_BOTTOM_SHEET
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        enableBottomSheetBehavior(false)
        setMergeContentLayout(R.layout.accessibility_selection_layout)
        highContrastButton = view.findViewById(R.id.row_high_contrast)
        spokenContentButton = view.findViewById(R.id.row_speech)
        cancelButton = view.findViewById(R.id.cancel_button)

        highContrastButton.setOnClickListener {
            listener?.onDialogSelectAccessibilityMode(AccessibilityModeType.HighContrast)
            selectedAccessibility = true
            dismissAllowingStateLoss()
        }
        // A missing bundle or key counts as false, so the speech row is hidden unless newInstance
        // recorded that Speech is supported.
        if (arguments?.getBoolean(ARGUMENT_IS_TALKBACK_AVAILABLE) == true) {
            spokenContentButton.setOnClickListener {
                listener?.onDialogSelectAccessibilityMode(AccessibilityModeType.Speech)
                selectedAccessibility = true
                dismissAllowingStateLoss()
            }
        } else {
            spokenContentButton.visibility = View.GONE
            val container = view.findViewById<View>(R.id.dc_container)
            adjustModalHeight(view, container)
        }

        cancelButton.setOnClickListener {
            listener?.onDismiss()
            // Cleared after notifying, so a following STATE_HIDDEN callback cannot call onDismiss
            // a second time.
            listener = null
            dismissAllowingStateLoss()
        }
        addBottomSheetBehaviorCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (!selectedAccessibility) {
                        listener?.onDismiss()
                    }
                    listener = null
                    dismissAllowingStateLoss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        getToolbar()?.setVisibilityVisibleOrGone(false)
    }

    /**
     * Sets the listener for events
     */
    fun setListener(listener: AccessibilityBottomSheetListener?) {
        this.listener = listener
    }

    /**
     * @suppress
     */
    companion object {
        val TAG = "AccessibilityBottomSheet"

        fun newInstance(supported: List<AccessibilityModeType>): AccessibilityBottomSheet {
            val fragment = AccessibilityBottomSheet()
            val args = Bundle()
            // For example, a list holding only HighContrast stores false, and the speech row is
            // then hidden.
            args.putBoolean(ARGUMENT_IS_TALKBACK_AVAILABLE, supported.contains(AccessibilityModeType.Speech))
            fragment.arguments = args

            return fragment
        }
    }
}

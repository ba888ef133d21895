/*
 * Base class for the SDK's dialogs. It applies the dialog theme, the window width and a rounded
 * background, and it collects a single result that subclasses set while the dialog is open. The
 * result starts as Cancel and is published as a fragment result under DIALOG_REQUEST_KEY when the
 * view is destroyed. So the setter that ran last wins, and a dialog dismissed without any setter
 * reports Cancel.
 */
package com.obdatra.sdk.hips.ui.internal.base

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.HipsSdkUi
import com.obdatra.sdk.hips.ui.internal.model.ResultKey

open class BaseDialogFragment : AppCompatDialogFragment() {
    val logger by lazy { HipsSdkUi.instance.logger }

    companion object {
        const val DIALOG_REQUEST_KEY = "Dialog_REQUEST_KEY"
        const val DIALOG_RESULT_KEY = "Dialog_RESULT_KEY"
    }

    /**
     * Each setter below overwrites this value; nothing is sent until onDestroyView.
     */
    var dialogResultKey: ResultKey = ResultKey.Cancel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is built, which is why it is called in onCreate.
        setStyle(
            DialogFragment.STYLE_NO_TITLE,
            R.style.HipsSdkTheme_Dialog,
        )

        val window = dialog?.window
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    override fun onDestroyView() {
        // Need to set fragment result before super call
        setFragmentResult(DIALOG_REQUEST_KEY, bundleOf(DIALOG_RESULT_KEY to dialogResultKey))
        super.onDestroyView()
    }

    fun setResultActivationSuccess(activationToken: String) {
        this.dialogResultKey = ResultKey.ActivationComplete(activationToken)
    }

    fun setResultParamsUpdateSuccess(isSuccessful: Boolean) {
        this.dialogResultKey = ResultKey.ParamsUpdateComplete(isSuccessful)
    }

    fun setResultOk() {
        this.dialogResultKey = ResultKey.Ok
    }

    fun setResultReload() {
        this.dialogResultKey = ResultKey.Reload
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists only once the dialog is created and shown.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // requireContext is valid here because the fragment is attached while its view is being
        // created.
        dialog?.window?.setBackgroundDrawable(
            ContextCompat.getDrawable(requireContext(), R.drawable.hips_ui_dialog_rounded_background),
        )
    }
}

/*
 * Shows OttoSelectOption values in a dialog and reports the chosen ones through an
 * OnDialogItemSelected callback. newInstance packs options, texts and select type into the
 * arguments Bundle, and onViewCreated reads them back before building the toolbar, list and CTA
 * button. Item clicks return from OttoSelectOptionAdapter into onItemClick, which reports the
 * selection according to the select type.
 */
package com.zalsavel.ui.components.select

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.AutoSizeDialogFragment
import com.torlatro.sdk.R

internal class OttoSelectOptionsDialogFragment : AutoSizeDialogFragment(), OttoSelectOptionAdapter.OnItemClicked {

    /**
     * Receives the selection; every call made here leaves withClickEvent at its default of true.
     */
    interface OnDialogItemSelected {
        fun onItemsSelected(options: List<OttoSelectOption>, withClickEvent: Boolean = true)
    }

    companion object {
        private const val EXTRAS_OPTIONS = "EXTRAS_OPTIONS"
        private const val EXTRAS_TITLE = "EXTRAS_TITLE"
        private const val EXTRAS_MULTI_CTA_TITLE = "EXTRAS_MULTI_CTA_TITLE"
        private const val EXTRAS_TYPE = "EXTRAS_TYPE"
        private const val EXTRAS_NAV_ICON_CONTENT_DESCRIPTION = "EXTRAS_NAV_ICON_CONTENT_DESCRIPTION"
        private const val EXTRAS_CTA_CONTENT_DESCRIPTION = "EXTRAS_CTA_CONTENT_DESCRIPTION"

        fun newInstance(
            options: List<OttoSelectOption>,
            title: String?,
            multiSelectCtaText: String?,
            type: OttoSelectType,
            navIconContentDescription: String?,
            ctaContentDescription: String?,
            dialogItemSelected: OnDialogItemSelected
        ): OttoSelectOptionsDialogFragment {
            val fragment = OttoSelectOptionsDialogFragment()
            // The callback is set on the field, not put in the Bundle, so it lives only with this
            // instance; each use of it is a null-safe call.
            fragment.dialogItemSelected = dialogItemSelected
            val arguments = Bundle()
            // Wrapping the list in OttoSelectOptionList lets it be stored as one Parcelable.
            arguments.putParcelable(EXTRAS_OPTIONS, OttoSelectOptionList(options))
            // Null texts are left out; reading a missing key back with getString gives null again.
            if (title != null) {
                arguments.putString(EXTRAS_TITLE, title)
            }
            if (multiSelectCtaText != null) {
                arguments.putString(EXTRAS_MULTI_CTA_TITLE, multiSelectCtaText)
            }
            // Stored by ordinal, not by value, and read back with values()[ordinal]: MULTIPLE goes
            // in as 2 and comes out as MULTIPLE.
            arguments.putInt(EXTRAS_TYPE, type.ordinal)
            if (navIconContentDescription != null) {
                arguments.putString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION, navIconContentDescription)
            }
            if (ctaContentDescription != null) {
                arguments.putString(EXTRAS_CTA_CONTENT_DESCRIPTION, ctaContentDescription)
            }
            fragment.arguments = arguments
            return fragment
        }
    }

    private lateinit var toolbar: Toolbar
    private var title: String? = null
    private var multiSelectCtaText: String? = null
    private var options: List<OttoSelectOption>? = null
    private lateinit var optionsView: RecyclerView
    private var optionAdapter: OttoSelectOptionAdapter? = null
    private lateinit var ctaBtnView: Button
    private var ottoSelectType: OttoSelectType = OttoSelectType.SINGLE
    private var navIconContentDescription: String? = null
    private var ctaContentDescription: String? = null
    private var dialogItemSelected: OnDialogItemSelected? = null

    private fun initUI() {
        initToolbar()
        setOptions(options)
        initMultiCtaButton()
    }

    private fun initMultiCtaButton() {
        // The button is shown only for MULTIPLE with a non-empty text; SINGLE, SINGLE_RADIO_BUTTON
        // or an empty text make it GONE.
        if (ottoSelectType == OttoSelectType.MULTIPLE && !multiSelectCtaText.isNullOrEmpty()) {
            ctaBtnView.visibility = View.VISIBLE
            multiSelectCtaText?.let {
                ctaBtnView.text = it
                ctaBtnView.contentDescription = ctaContentDescription
            }
            // The button only closes the dialog, because onItemClick has already reported each
            // change of selection.
            ctaBtnView.setOnClickListener { dismiss() }
        } else {
            ctaBtnView.visibility = View.GONE
        }
    }

    private fun initToolbar() {
        // With a null or empty title, neither the toolbar title nor the navigation content
        // description is set, but the navigation click below still dismisses.
        if (!title.isNullOrEmpty()) {
            toolbar.title = title
            toolbar.setNavigationContentDescription(navIconContentDescription)
        }
        toolbar.setNavigationOnClickListener { dismiss() }
    }

    private fun setOptions(options: List<OttoSelectOption>?) {
        // With null options no adapter is created or attached, so optionAdapter stays null.
        if (options != null) {
            optionAdapter = OttoSelectOptionAdapter(requireActivity(), options, ottoSelectType, this)
            optionsView.adapter = optionAdapter
        }
    }

    override fun getMergeLayoutRes(): Int {
        return R.layout.dialog_select_options
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The views must be found before initUI runs, since its helpers use these lateinit fields.
        toolbar = view.findViewById(R.id.toolbar)
        optionsView = view.findViewById(R.id.select_list_dialog_options)
        ctaBtnView = view.findViewById(R.id.select_list_dialog_cta_btn)

        // Missing arguments throw IllegalArgumentException rather than showing an empty dialog.
        arguments?.apply {
            options = (getParcelable<Parcelable>(EXTRAS_OPTIONS) as? OttoSelectOptionList)?.selectOptions
            title = getString(EXTRAS_TITLE)
            multiSelectCtaText = getString(EXTRAS_MULTI_CTA_TITLE)
            ottoSelectType = OttoSelectType.values()[getInt(EXTRAS_TYPE)]
            navIconContentDescription = getString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION)
            ctaContentDescription = getString(EXTRAS_CTA_CONTENT_DESCRIPTION)
        } ?: throw IllegalArgumentException("Arguments must be set")

        initUI()
    }

    override fun onItemClick(option: OttoSelectOption, position: Int) {
        when (ottoSelectType) {
            OttoSelectType.SINGLE -> {
                // Single modes report just the clicked option, then close.
                dialogItemSelected?.onItemsSelected(listOf(option))
                dismiss()
            }
            OttoSelectType.SINGLE_RADIO_BUTTON -> {
                dialogItemSelected?.onItemsSelected(listOf(option))
                dismiss()
            }
            OttoSelectType.MULTIPLE -> {
                // Each click reports the adapter's whole current selection, not only the clicked
                // option, and the dialog stays open; without an adapter an empty list is sent.
                dialogItemSelected?.onItemsSelected(optionAdapter?.selectedItems ?: emptyList())
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The window animation depends on screen size: the fade style on large screens, the slide
        // style otherwise.
        if (isLargeScreen()) {
            dialog?.window?.attributes?.windowAnimations = R.style.DialogComponent_Otto_Fade_Animation
        } else {
            dialog?.window?.attributes?.windowAnimations = R.style.DialogComponent_Otto_Slide_Right_Animation
        }
    }
}

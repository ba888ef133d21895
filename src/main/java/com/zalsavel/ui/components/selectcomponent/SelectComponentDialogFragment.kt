/*
 * Shows the adapter's option list in a dialog configured through newInstance, which keeps the two
 * dialog listeners in fields and everything else in the arguments bundle. onCreate reads the
 * bundle back. onCreateView then builds the adapter with this fragment as both of its listeners
 * and sets up the toolbar and the call-to-action button. Single clicks are relayed and close the
 * dialog. Multi selections are relayed on every toggle, and the dialog stays open until the button
 * or the navigation icon dismisses it.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

import com.zalsavel.ui.AutoSizeDialogFragment
import com.torlatro.sdk.R

internal class SelectComponentDialogFragment : AutoSizeDialogFragment(), SelectComponentAdapter.OnSingleItemClicked, SelectComponentAdapter.OnMultipleItemsSelected {

    private var dialogMultipleItemsClickedListener: OnDialogMultipleItemsSelected? = null
    private var dialogSingleItemClickedListener: OnDialogSingleItemClicked? = null

    private var options: SelectOptionList? = null
    private var type = SelectComponent.Type.SINGLE
    private var titleResId: Int? = null
    private var multiSelectCtaTitleResId: Int? = null
    private var navIconContentDescription: String? = null
    private var ctaContentDescription: String? = null

    /**
     * Finds the toolbar child TextView whose text equals the title and gives it the semibold font,
     * stopping at the first match. It runs after setTitle so that the title text is there to
     * match.
     */
    private fun changeToolbarFont(toolbar: Toolbar) {
        for (i in 0 until toolbar.childCount) {
            val view = toolbar.getChildAt(i)
            if (view is TextView && view.text == toolbar.title) {
                view.typeface = ResourcesCompat.getFont(toolbar.context, R.font.zen_semibold)
                break
            }
        }
    }

    private fun initMultiCtaButton(ctaButton: Button) {
        // Bundle.getInt yields 0 for a missing key, so a null multiSelectCtaTitle passed to
        // newInstance arrives here as 0 and hides the button even in MULTI mode. The button only
        // dismisses, because selections were already reported on each toggle.
        if (type != SelectComponent.Type.MULTI || multiSelectCtaTitleResId == 0) {
            ctaButton.visibility = View.GONE
        } else {
            ctaButton.visibility = View.VISIBLE
            multiSelectCtaTitleResId?.let {
                ctaButton.text = getString(it)
                ctaButton.contentDescription = ctaContentDescription
            }

            ctaButton.setOnClickListener { dismiss() }
        }
    }

    private fun initToolbar(root: View) {
        val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        // A null title is read back as 0, which skips the title, its font and the navigation
        // description; the navigation click still dismisses.
        if (titleResId != null && titleResId != 0) {
            titleResId?.let {
                toolbar.setTitle(it)
                toolbar.setNavigationContentDescription(navIconContentDescription)
                changeToolbarFont(toolbar)
            }
        }
        toolbar.setNavigationOnClickListener { dismiss() }

    }

    override fun getMergeLayoutRes() = R.layout.select_list_dialog

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sets the dialog window's animation style: fade on large screens, slide otherwise.
        val isLargeScreen = isLargeScreen()
        val windowParams = dialog?.window?.attributes
        if (isLargeScreen) {
            windowParams?.windowAnimations = R.style.DialogComponent_Otto_Fade_Animation
        } else {
            windowParams?.windowAnimations = R.style.DialogComponent_Otto_Slide_Right_Animation
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The type is read back by ordinal, so its meaning depends on the enum order. A missing
        // type key reads as 0, the first constant.
        arguments?.let { args ->
            options = args.getParcelable(EXTRAS_OPTIONS)
            titleResId = args.getInt(EXTRAS_TITLE)
            multiSelectCtaTitleResId = args.getInt(EXTRAS_MULTI_CTA_TITLE)
            type = SelectComponent.Type.values()[args.getInt(EXTRAS_TYPE)]

            navIconContentDescription = args.getString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION)
            ctaContentDescription = args.getString(EXTRAS_CTA_CONTENT_DESCRIPTION)
        } ?: run {
            throw IllegalArgumentException("Arguments must be set")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflating with attachToRoot true returns the root itself, so view and root are the same
        // LinearLayout.
        val root = LinearLayout(activity)

        val view = inflater.inflate(getMergeLayoutRes(), root, true)

        val listView = view.findViewById<ListView>(R.id.select_list_dialog_listview)
        val ctaButton = view.findViewById<Button>(R.id.select_list_dialog_cta)

        // The adapter changes the state fields of the SelectOption objects held in options. A null
        // options value throws here.
        options?.let {
            val adapter = SelectComponentAdapter(requireContext(), it.selectOptions, this, type, this)
            listView.adapter = adapter
        } ?: throw IllegalArgumentException("SelectOptions must be set to populate dialog")

        initToolbar(view)
        initMultiCtaButton(ctaButton)
        return root
    }

    override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) {
        dialogMultipleItemsClickedListener?.dialogMultipleItemsSelected(selectedOptions)
    }

    /**
     * The click is relayed before dismissing, so the listener runs while the dialog is still
     * shown.
     */
    override fun onSingleItemClicked(option: SelectOption, position: Int) {
        dialogSingleItemClickedListener?.dialogSingleItemClicked(option, position)
        dismiss()
    }

    /**
     * Extends the adapter interface, so an implementer also provides onMultipleItemsSelected.
     */
    interface OnDialogMultipleItemsSelected : SelectComponentAdapter.OnMultipleItemsSelected {
        fun dialogMultipleItemsSelected(selectedOptions: List<SelectOption>)
    }

    interface OnDialogSingleItemClicked : SelectComponentAdapter.OnSingleItemClicked {
        fun dialogSingleItemClicked(option: SelectOption, position: Int)
    }

    companion object {
        private const val EXTRAS_OPTIONS = "EXTRAS_OPTIONS"
        private const val EXTRAS_TITLE = "EXTRAS_TITLE"
        private const val EXTRAS_MULTI_CTA_TITLE = "EXTRAS_MULTI_CTA_TITLE"
        private const val EXTRAS_TYPE = "EXTRAS_TYPE"
        private const val EXTRAS_NAV_ICON_CONTENT_DESCRIPTION = "EXTRAS_NAV_ICON_CONTENT_DESCRIPTION"
        private const val EXTRAS_CTA_CONTENT_DESCRIPTION = "EXTRAS_CTA_CONTENT_DESCRIPTION"

        /**
         * Listeners go straight onto the instance. Optional titles and descriptions enter the
         * bundle only when non-null, and the type is stored as its ordinal.
         */
        fun newInstance(options: SelectOptionList,
                        @StringRes title: Int?,
                        @StringRes multiSelectCtaTitle: Int?,
                        type: SelectComponent.Type,
                        navIconContentDescription: String?,
                        ctaContentDescription: String?,
                        onDialogSingleItemClicked: OnDialogSingleItemClicked,
                        onDialogMultipleItemsSelected: OnDialogMultipleItemsSelected): SelectComponentDialogFragment {
            val fragment = SelectComponentDialogFragment()
            fragment.dialogMultipleItemsClickedListener = onDialogMultipleItemsSelected
            fragment.dialogSingleItemClickedListener = onDialogSingleItemClicked

            val bundle = Bundle().apply {
                putParcelable(EXTRAS_OPTIONS, options)
                title?.let { putInt(EXTRAS_TITLE, it) }
                multiSelectCtaTitle?.let { putInt(EXTRAS_MULTI_CTA_TITLE, it) }
                putInt(EXTRAS_TYPE, type.ordinal)
                navIconContentDescription?.let { putString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION, it) }
                ctaContentDescription?.let { putString(EXTRAS_CTA_CONTENT_DESCRIPTION, it) }
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}

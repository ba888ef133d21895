/*
 * Base screen that lists dev-mode cases as tappable rows. onViewCreated finds the container in the
 * inflated layout and then calls showCases, where a subclass can call addCaseView for each case.
 * Each addCaseView call appends two children: a row showing the case's label with a trailing
 * arrow, and then a thin divider view.
 */
package com.torlatro.sdk.core.devmode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.zalsavel.ui.components.listitem.ListItemTypes
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.torlatro.sdk.R

abstract class DevModeSelectionFragment : Fragment() {
	private lateinit var container: ViewGroup

	/**
	 * Needs container to be initialized, so it must run after onViewCreated has bound it. It does
	 * nothing if the fragment currently has no context.
	 */
	fun addCaseView(devModeCase: DevModeCase, onClicked: () -> Unit) {
		val context = context ?: return
		container.addView(/* child = */ OttoListItemComponent(context).apply {
			setTrailingIconDrawable(R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m)
			setTrailingPrimaryTexAppearance(R.style.TextAppearance_Otto_RegularSecondary)
			setListItemType(ListItemTypes.INTERACTIVE)
			setLeadingPrimaryText(context.getString(devModeCase.nameResId))
			contentDescription = context.getString(devModeCase.nameResId)
			setOnClickListener { onClicked() }
		})
		container.addView(/* child = */ View(context).apply {
			// Full-width divider whose height comes from the default_divider_height dimension.
			layoutParams = LinearLayout.LayoutParams(
				/* width = */ MATCH_PARENT,
				/* height = */ resources.getDimensionPixelSize(R.dimen.default_divider_height),
			)
			setBackgroundResource(R.drawable.list_item_divider_inset_left_long)
		})
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
		inflater.inflate(R.layout.dev_mode_selection_fragment, container, false)

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		container = view.findViewById(R.id.dev_mode_selection_container)
		showCases()
	}

	abstract fun showCases()
}

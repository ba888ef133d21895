/*
 * Shows a fixed list of options in a RecyclerView and changes each option's state when its row is
 * tapped. onCreateViewHolder picks the row layout from selectType: a radio button or checkbox
 * control for SINGLE_RADIO_BUTTON and MULTIPLE, and a plain list item for SINGLE. onBindViewHolder
 * draws a row from its option's state and attaches a click handler. That handler calls
 * optionClicked, which updates the states and then reports the option and its index to the
 * optional listener.
 */
package com.zalsavel.ui.components.select

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.zalsavel.ui.components.select.OttoSelectOptionState.DEFAULT
import com.zalsavel.ui.components.select.OttoSelectOptionState.DISABLED
import com.zalsavel.ui.components.select.OttoSelectOptionState.SELECTED
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.sdk.R

open class OttoSelectOptionAdapter(
    val context: Context,
    val options: List<OttoSelectOption>,
    val selectType: OttoSelectType = OttoSelectType.SINGLE,
    private var itemClickListener: OnItemClicked? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return options.size
    }

    /**
     * Reads the current states, so it reflects every click handled so far.
     */
    fun getSelectedItems(): List<OttoSelectOption> {
        return options.filter {
            it.state == SELECTED
        }
    }

    /**
     * Nothing here notifies the adapter, so rows that are already bound only change their look
     * when they are bound again.
     */
    private fun optionClicked(option: OttoSelectOption) {
        // The index is taken before the state changes, because indexOf uses data-class equality,
        // which includes the state. It is -1 if the option is not in the list.
        val index = options.indexOf(option)

        when (selectType) {
            OttoSelectType.MULTIPLE -> {
                if (option.state == SELECTED) {
                    option.state = DEFAULT
                } else {
                    option.state = SELECTED
                }
            }
            else -> {
                option.state = SELECTED
                options.filterNot { it.uuid == option.uuid }.apply {
                    this.filter { it.state == SELECTED }.apply {
                        forEach {
                            it.state = DEFAULT
                        }
                    }
                }
            }
        }
        itemClickListener?.onItemClick(option, index)
    }

    class SelectOptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val listItemView: OttoListItemComponent = view.findViewById(R.id.list_item_option)
    }

    interface OnItemClicked {
        fun onItemClick(option: OttoSelectOption, position: Int)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val option = options[position]
        // The cast holds because onCreateViewHolder only ever returns SelectOptionViewHolder.
        val viewHolder = holder as SelectOptionViewHolder

        viewHolder.listItemView.apply {
            setAllDuplicateParentStates(true)
            when (selectType) {
                // The custom view is a SelectControlComponent only because onCreateViewHolder
                // inflated the radio button or checkbox layout for these two types.
                OttoSelectType.SINGLE_RADIO_BUTTON, OttoSelectType.MULTIPLE -> {
                    (this.getLeadingPrimaryCustomView() as SelectControlComponent).apply {
                        this.setDuplicateParentStateEnabled(true)
                        setLabelText(option.name)
                        setHintText(option.description)
                        // The control itself takes no clicks, so a tap anywhere on the row goes to
                        // the row's listener below.
                        isClickable = false
                        isChecked = option.state == SELECTED
                        viewHolder.listItemView.isEnabled = option.state != DISABLED
                        viewHolder.listItemView.setOnClickListener {
                            // The control is flipped right away for visual feedback, and the
                            // option's state is then changed by optionClicked.
                            this.isChecked = !this.isChecked
                            optionClicked(option)
                        }
                    }
                }
                // In SINGLE mode the selection is shown by bold text, the row's selected state and
                // a trailing tick, not by a control.
                OttoSelectType.SINGLE -> {
                    setLeadingPrimaryText(option.name)
                    setLeadingSecondaryText(option.description)

                    leadingPrimaryTextView.typeface = if (option.state == SELECTED) {
                        Typeface.create(leadingPrimaryTextView.typeface, Typeface.BOLD)
                    } else Typeface.create(leadingPrimaryTextView.typeface, Typeface.NORMAL)

                    // 0 hides the icon that a recycled row kept from an option with an icon.
                    setLeadingIconDrawable(option.iconResId ?: 0)
                    // These are color state lists, so the colors follow the row's selected and
                    // enabled flags that are set further down.
                    val primaryTextColor = ResourcesCompat.getColorStateList(
                        resources,
                        R.color.select_list_item_selector,
                        context.theme
                    )

                    val secondaryTextColor = ResourcesCompat.getColorStateList(
                        resources,
                        R.color.select_list_item_secondary_selector,
                        context.theme
                    )

                    setLeadingIconTint(primaryTextColor)
                    setLeadingPrimaryTextColor(primaryTextColor)
                    setLeadingSecondaryTextColor(secondaryTextColor)

                    setTrailingIconDrawable(R.drawable.otto_icon_simpleandarrows_tick_m)

                    // Each flag is set on every bind, so a recycled row does not keep the previous
                    // option's look.
                    isSelected = option.state == SELECTED
                    isEnabled = option.state != DISABLED

                    // The tick is shown only for the selected option and is gone for all others.
                    trailingIconView.setVisibilityVisibleOrGone(isSelected)

                    setOnClickListener {
                        optionClicked(option)
                    }
                }
                else -> {
                    // no op
                }
            }
        }
    }

    /**
     * viewType is ignored, since every row in one adapter uses the same selectType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_select_option, parent, false)
        // These casts require the root of list_item_select_option to be an OttoListItemComponent.
        when (selectType) {
            OttoSelectType.SINGLE_RADIO_BUTTON -> {
                (view as OttoListItemComponent).setLeadingPrimaryCustomLayout(R.layout.list_item_select_option_radiobutton)
            }
            OttoSelectType.MULTIPLE -> {
                (view as OttoListItemComponent).setLeadingPrimaryCustomLayout(R.layout.list_item_select_option_checkbox)
            }
            else -> {
                // no op
            }
        }
        return SelectOptionViewHolder(view)
    }
}

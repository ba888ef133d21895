/*
 * Feeds a RecyclerView with one row per action panel option, plus an optional header row first and
 * footer row last that subclasses switch on by overriding the has-view, layout, holder and bind
 * hooks. Adapter positions are mapped to option indices by subtracting the header slot, and each
 * position is given a view type. Item rows are inflated from a fixed layout and styled from each
 * option's label, icon and destructive flag. Taps are forwarded to the current OnItemClicked
 * listener, which can be supplied in the constructor or replaced later.
 */
package com.zalsavel.ui.components.actionpanel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.components.listitem.ListItemTypes
import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.torlatro.sdk.R

open class OttoActionPanelOptionAdapter(
    val context: Context,
    val options: List<OttoActionPanelOption>,
    private var itemClickListener: OnItemClicked? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var TYPE_HEADER = 0
    private val grid3x =
        context.resources.getDimensionPixelSize(R.dimen.grid_3x)
    private val TYPE_ITEM = 1
    private val TYPE_FOOTER = 2

    open fun hasHeaderView(): Boolean {
        return false
    }

    open fun hasFooterView(): Boolean {
        return false
    }

    private fun getItemPosition(position: Int): Int {
        return if (hasHeaderView()) position - 1 else position
    }

    /**
     * With a header, a footer and three options the count is 5: position 0 is the header, position
     * 4 is the footer, and positions 1 to 3 map to options 0 to 2.
     */
    override fun getItemCount(): Int {
        return options.size + (if (hasHeaderView()) 1 else 0) + (if (hasFooterView()) 1 else 0)
    }

    /**
     * The header is checked before the footer, so with both enabled and no options the count is 2,
     * giving position 0 the header and position 1 the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return if (hasHeaderView() && position == 0) {
            TYPE_HEADER
        } else if (hasFooterView() && position == itemCount - 1) {
            TYPE_FOOTER
        } else {
            TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_HEADER -> onBindHeaderViewHolder(holder, position)
            TYPE_FOOTER -> onBindFooterViewHolder(holder, position)
            TYPE_ITEM -> {
                val actionPanelOption = options[getItemPosition(position)]

                with((holder as ViewHolder).listItemView) {
                    setListItemType(ListItemTypes.INTERACTIVE)
                    setLeadingPrimaryText(actionPanelOption.optionLabel)
                    // Horizontal padding is always set to grid_3x
                    setPadding(grid3x, paddingTop, grid3x, paddingBottom)
                    // Options without an icon get a right-arrow drawable with the secondary tint,
                    // while a supplied icon gets the default tint; destructive options use the
                    // error colour in both cases.
                    if (actionPanelOption.optionIconResId == null) {
                        setTrailingIconDrawable(R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m)
                        setTrailingIconTint(
                            ResourcesCompat.getColor(
                                resources,
                                if (actionPanelOption.optionIsDestructive) R.color.iconErrorSmall else R.color.iconSecondary,
                                context.theme
                            )
                        )
                    } else {
                        setTrailingIconDrawable(actionPanelOption.optionIconResId)
                        setTrailingIconTint(
                            ResourcesCompat.getColor(
                                resources,
                                if (actionPanelOption.optionIsDestructive) R.color.iconErrorSmall else R.color.iconDefault,
                                context.theme
                            )
                        )
                    }
                    setGroupContentDescription(actionPanelOption.optionContentDescription)
                    setLeadingPrimaryTextColor(
                        ResourcesCompat.getColor(
                            resources,
                            if (actionPanelOption.optionIsDestructive) R.color.textError else R.color.textDefault,
                            context.theme
                        )
                    )

                    // The listener field is read at click time, so a listener set after binding
                    // still receives clicks, and taps do nothing while it is null. The position
                    // passed on is the adapter position, which includes the header slot, not the
                    // option index.
                    setOnClickListener {
                        itemClickListener?.run {
                            onItemClick(actionPanelOption, position)
                        }
                    }
                }
            }
        }
    }

    /**
     * Header and footer rows need both a layout and a holder from the subclass hooks. If either is
     * null, or the view type is unknown, an IllegalArgumentException is thrown.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> getHeaderViewLayout()?.let {
                getHeaderViewHolder(
                    LayoutInflater.from(parent.context).inflate(it, parent, false)
                )
            }
            TYPE_ITEM -> ViewHolder(
                LayoutInflater.from(
                    parent.context
                ).inflate(R.layout.list_item_action_panel_option, parent, false)
            )
            TYPE_FOOTER -> getFooterViewLayout()?.let {
                getFooterViewHolder(LayoutInflater.from(parent.context).inflate(it, parent, false))
            }
            else -> null
        } ?: throw IllegalArgumentException("The view does not have a ViewHolder. You cannot pass arbitrary views to this method, they should be created by the Adapter")
    }

    fun setOnItemClickListener(itemClickListener: OnItemClicked) {
        this.itemClickListener = itemClickListener
    }

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder? = null
    open fun getHeaderViewLayout(): Int? = null
    open fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
    open fun getFooterViewHolder(view: View): RecyclerView.ViewHolder? = null
    open fun getFooterViewLayout(): Int? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The inflated layout must contain an OttoListItemComponent with the id list_item_option.
         */
        val listItemView: OttoListItemComponent = view.findViewById(R.id.list_item_option)
    }

    interface OnItemClicked {
        fun onItemClick(option: OttoActionPanelOption, position: Int)
    }
}

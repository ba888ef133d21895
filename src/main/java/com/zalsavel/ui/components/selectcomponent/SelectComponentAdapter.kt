/*
 * Backs a selectable list of SelectOption rows in one of three modes: SINGLE, SINGLE_RADIOBUTTON
 * or MULTI. getView binds each row through a cached ViewHolder and gives it a click listener that
 * calls optionClicked. optionClicked changes the option's state and reports to one of the two
 * listener interfaces. Selection state lives on the SelectOption objects themselves, so
 * getSelectedItems, isEnabled and the row bindings all read the same list.
 */
package com.zalsavel.ui.components.selectcomponent

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.ImageView
import android.widget.TextView

import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.torlatro.sdk.R

internal class SelectComponentAdapter(context: Context, private var options: List<SelectOption>, private val singleItemListener: OnSingleItemClicked, private val type: SelectComponent.Type, private val multiItemListener: OnMultipleItemsSelected) : ArrayAdapter<SelectOption>(context, R.layout.select_list_item) {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Filtering never narrows the list. performFiltering returns empty results and publishResults
     * only invalidates the data set, so every option stays in place. A chosen result is turned
     * into text by its name.
     */
    private val noFilter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            return FilterResults()
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            notifyDataSetInvalidated()
        }

        override fun convertResultToString(result: Any): CharSequence {
            return (result as SelectOption).name
        }
    }

    /**
     * Updates state and notifies listener based on the select type in use
     */
    private fun optionClicked(clickedOption: SelectOption) {
        // Radio mode always selects the clicked option, while SINGLE and MULTI toggle it. So
        // clicking a selected SINGLE row sets it back to DEFAULT before the listener sees it.
        if (type == SelectComponent.Type.SINGLE_RADIOBUTTON) {
            clickedOption.state = SelectOptionState.SELECTED
        } else {
            if (clickedOption.state == SelectOptionState.SELECTED) {
                clickedOption.state = SelectOptionState.DEFAULT
            } else {
                clickedOption.state = SelectOptionState.SELECTED
            }
        }

        // MULTI reports the whole selected set after the change and redraws; with A selected and B
        // default, clicking A sends an empty list. The other modes report first and deselect
        // afterwards: with A selected in radio mode, clicking B passes (B, 1) while A is still
        // SELECTED, and only then sets A to DEFAULT by uuid.
        if (type == SelectComponent.Type.MULTI) {
            multiItemListener.onMultipleItemsSelected(getSelectedItems())
            notifyDataSetChanged()
        } else {
            singleItemListener.onSingleItemClicked(clickedOption, options.indexOf(clickedOption))


            // Deselect all options except the clicked option
            val unselectThese = options.filterNot { it.uuid == clickedOption.uuid }
            unselectThese.forEach {
                if (it.state == SelectOptionState.SELECTED) {
                    it.state = SelectOptionState.DEFAULT
                }
            }
        }
    }

    private fun populateRowView(option: SelectOption, viewHolder: ViewHolder) {
        viewHolder.textView.text = option.name
        if (option.state == SelectOptionState.SELECTED) {
            // Rows are recycled, so the weight is set in both branches. Deriving NORMAL from the
            // current typeface clears bold left by a previously selected option.
            val fontToSet = Typeface.create(viewHolder.textView.typeface, Typeface.BOLD)
            viewHolder.textView.typeface = fontToSet
        } else {
            val fontToSet = Typeface.create(viewHolder.textView.typeface, Typeface.NORMAL)
            viewHolder.textView.typeface = fontToSet
        }

        // The description and icon are hidden when absent rather than left alone, so a reused row
        // does not keep another option's text or image.
        option.description?.let {
            viewHolder.descriptionView.text = it
            viewHolder.descriptionView.visibility = View.VISIBLE
        } ?: run {
            viewHolder.descriptionView.visibility = View.GONE
        }

        when (type) {
            SelectComponent.Type.SINGLE -> {
                val iconResId = option.iconResId
                if (iconResId != null) {
                    viewHolder.imageView.setImageResource(iconResId)
                    viewHolder.imageView.contentDescription = option.name
                    viewHolder.imageView.visibility = View.VISIBLE
                } else {
                    viewHolder.imageView.visibility = View.GONE
                }
            }
            SelectComponent.Type.SINGLE_RADIOBUTTON -> {
                viewHolder.radioButton.isChecked = option.state == SelectOptionState.SELECTED
                viewHolder.radioButton.visibility = View.VISIBLE
                viewHolder.radioButton.setDefaultContentDescription(option.name)
            }
            SelectComponent.Type.MULTI -> {
                viewHolder.checkBox.isChecked = option.state == SelectOptionState.SELECTED
                viewHolder.checkBox.visibility = View.VISIBLE
                viewHolder.checkBox.setDefaultContentDescription(option.name)
            }
        }
    }

    /**
     * Returns false as soon as any option is DISABLED, so the list asks isEnabled for each
     * position.
     */
    override fun areAllItemsEnabled(): Boolean {
        return options.none { it.state == SelectOptionState.DISABLED }
    }

    override fun getCount(): Int {
        return options.size
    }

    /**
     * Inflates a new row on every call and sets only the name and enabled flag, without the holder
     * tag or selection styling used by getView.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val convertView = layoutInflater.inflate(R.layout.select_list_item, parent, false)
        val viewHolder = ViewHolder(convertView)
        val option = options[position]
        viewHolder.textView.text = option.name
        convertView.isEnabled = option.state != SelectOptionState.DISABLED
        return convertView
    }

    override fun getFilter(): Filter {
        return noFilter
    }

    /**
     * Will return all selected options.
     */
    fun getSelectedItems(): List<SelectOption> {
        return options.filter { it.state == SelectOptionState.SELECTED }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val option = options[position]

        val viewHolder: ViewHolder
        val rowView: View

        // The first bind stores the ViewHolder in the row's tag, so reused rows skip the view
        // lookups.
        if (convertView == null) {
            rowView = layoutInflater.inflate(R.layout.select_list_item, parent, false)
            viewHolder = ViewHolder(rowView)

            rowView.tag = viewHolder
        } else {
            rowView = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        // Flags and the click listener are reset on every bind because a recycled row may have
        // shown a different option.
        rowView.isSelected = option.state == SelectOptionState.SELECTED
        rowView.isEnabled = option.state != SelectOptionState.DISABLED
        rowView.setOnClickListener { optionClicked(option) }

        populateRowView(option, viewHolder)

        return rowView
    }

    override fun isEnabled(position: Int): Boolean {
        return options[position].state != SelectOptionState.DISABLED
    }

    override fun getItem(position: Int): SelectOption {
        return options[position]
    }

    inner class ViewHolder(convertView: View) {
        val textView: TextView = convertView.findViewById(R.id.select_item_text)
        val descriptionView: TextView = convertView.findViewById(R.id.select_item_description)
        val imageView: ImageView = convertView.findViewById(R.id.select_item_icon)
        val checkBox: SelectControlComponent = convertView.findViewById(R.id.select_item_checkbox)
        val radioButton: SelectControlComponent = convertView.findViewById(R.id.select_item_radiobutton)
    }

    /**
     * Receives the complete selected list after each MULTI toggle.
     */
    interface OnMultipleItemsSelected {
        fun onMultipleItemsSelected(selectedOptions: List<SelectOption>)
    }

    /**
     * Receives the clicked option and its index in options for SINGLE and SINGLE_RADIOBUTTON
     * clicks.
     */
    interface OnSingleItemClicked {
        fun onSingleItemClicked(option: SelectOption, position: Int)
    }
}

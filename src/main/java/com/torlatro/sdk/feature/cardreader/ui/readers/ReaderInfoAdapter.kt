/*
 * Shows a card reader's details as a RecyclerView list with three row kinds: a labelled value, a
 * reader summary and an update-progress row. Callers replace the whole list through update.
 * getItemViewType reads the viewType carried by each sealed ItemType, onCreateViewHolder inflates
 * the layout for that type, and onBindViewHolder casts the item to the subtype its holder expects.
 * Both reader rows can show a forget button, which passes that row's CardReaderState to the
 * onForgetReader callback given at construction.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.torlatro.sdk.commons.accessibility.setContentDescriptionForNumberAsDigits
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.ui.R

internal class ReaderInfoAdapter(
    private val inflater: LayoutInflater,
    private val onForgetReader: (CardReaderState) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Setting this directly does not notify the RecyclerView, so visible rows keep their old
     * content; update assigns the list and notifies in one step.
     */
    var items: List<ItemType> = emptyList()

    /**
     * Each subclass fixes its view type through the constructor. That mapping must stay in step
     * with onCreateViewHolder and the casts in onBindViewHolder, or binding fails with a
     * ClassCastException.
     */
    sealed class ItemType(val viewType: Int) {
        class DetailText(@param:StringRes val title: Int, val description: String) :
            ItemType(VIEW_TYPE_DETAIL_TEXT)

        class InfoPresentation(
            @param:DrawableRes val readerImage: Int, val readerName: String, val showForgetReaderButton: Boolean, val reader: CardReaderState,
            val connected: Boolean
        ) :
            ItemType(VIEW_TYPE_INFO_PRESENTATION)

        // A progress of -1 makes the bar indeterminate. A null description hides the description
        // text.
        class Updating(val progress: Int, val progressTitle: String, @param:ColorRes val progressColor: Int, @param:DrawableRes val readerImage: Int, @param:StringRes val description: Int?, val readerName: String, val showForgetReaderButton: Boolean, val reader: CardReaderState) :
            ItemType(VIEW_TYPE_UPDATING)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder type was chosen from the same item's viewType, so each cast matches. The when
        // has no else branch, so a holder of any other type is left unbound.
        when (holder) {
            is DetailTextViewHolder -> holder.bind(items[position] as ItemType.DetailText)
            is ReaderInfoPresentationViewHolder -> holder.bind(items[position] as ItemType.InfoPresentation, onForgetReader)
            is UpdatingViewHolder -> holder.bind(items[position] as ItemType.Updating, onForgetReader)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // An unknown viewType throws an AssertionError instead of returning a blank row.
        return when (viewType) {
            VIEW_TYPE_DETAIL_TEXT -> DetailTextViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_detail_text, parent, false))
            VIEW_TYPE_INFO_PRESENTATION -> ReaderInfoPresentationViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_info_presentation, parent, false))
            VIEW_TYPE_UPDATING -> UpdatingViewHolder(inflater.inflate(R.layout.pairing_fragment_reader_info_item_updating, parent, false))
            else -> throw AssertionError()
        }
    }

    fun update(items: List<ItemType>) {
        this.items = items
        // Every row is rebound, with no diffing, so no per-row change animations run.
        notifyDataSetChanged()
    }

    internal class DetailTextViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        private val detailTextItemComponent: OttoListItemComponent = view.findViewById(R.id.pairing_reader_info_detail_text)

        fun bind(text: ItemType.DetailText) {
            with(detailTextItemComponent) {
                setLeadingPrimaryText(view.context.getString(text.title))
                setTrailingPrimaryText(text.description)
                // The trailing text gets its content description from the same description string
                // through the accessibility helper.
                trailingPrimaryTextView.setContentDescriptionForNumberAsDigits(text.description)
            }
        }
    }

    internal class ReaderInfoPresentationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImage: ImageView = view.findViewById(R.id.pairing_reader_info_reader_image)
        private val readerName: TextView = view.findViewById(R.id.pairing_reader_info_card_reader_name)
        private val readerUpToDateText: TextView = view.findViewById(R.id.pairing_reader_info_up_to_date_description)
        private val readerUpToDateIcon: ImageView = view.findViewById(R.id.pairing_reader_info_up_to_date_image)
        val button: Button = view.findViewById(R.id.pairing_reader_info_forget_button)

        /**
         * Holders are recycled, so every view state is set on each bind to avoid showing values
         * from an earlier item.
         */
        fun bind(presentation: ItemType.InfoPresentation, onForgetReader: (CardReaderState) -> Unit) {
            with(button) {
                setAccessibleTouchTarget()
            }
            readerImage.setImageResource(presentation.readerImage)
            readerName.text = presentation.readerName
            // The up-to-date text and its icon are shown or hidden together, based only on the
            // connected flag.
            readerUpToDateText.visibility = if (presentation.connected) View.VISIBLE else View.GONE
            readerUpToDateIcon.visibility = if (presentation.connected) View.VISIBLE else View.GONE
            // When the button is hidden, the listener from an earlier bind stays attached, but a
            // GONE button cannot be clicked.
            if (presentation.showForgetReaderButton) {
                button.visibility = View.VISIBLE
                button.setOnClickListener {
                    onForgetReader(presentation.reader)
                }
            } else {
                button.visibility = View.GONE
            }
        }
    }

    internal class UpdatingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImage: ImageView = view.findViewById<ImageView>(R.id.pairing_reader_info_updating_reader_image)
        private val readerName: TextView = view.findViewById(R.id.pairing_reader_info_card_reader_name)
        private val progressTitle: TextView = view.findViewById(R.id.pairing_reader_info_updating_progress_title)
        private val progressBar: ProgressBar = view.findViewById(R.id.pairing_reader_info_updating_progress)
        private val description: TextView = view.findViewById(R.id.pairing_reader_info_updating_description)
        val button: Button = view.findViewById(R.id.pairing_reader_info_forget_button)

        /**
         * Updates the same views on every call, so the row can be rebound repeatedly as progress
         * changes.
         */
        fun bind(updating: ItemType.Updating, onForgetReader: (CardReaderState) -> Unit) {
            with(button) {
                setAccessibleTouchTarget()
            }
            readerImage.setImageResource(updating.readerImage)
            readerName.text = updating.readerName
            progressTitle.text = updating.progressTitle
            // setTint skips the work when the color resource is unchanged, so frequent progress
            // rebinds do not re-resolve and reapply the color.
            setTint(progressBar, updating.progressColor)
            if (updating.showForgetReaderButton) {
                button.visibility = View.VISIBLE
                button.setOnClickListener {
                    onForgetReader(updating.reader)
                }
            } else {
                button.visibility = View.GONE
            }
            // A progress of -1 means the progress is indeterminate
            if (updating.progress != -1) {
                // A determinate value is written on every bind. For example, 40 gives a
                // determinate bar at 40.
                progressBar.isIndeterminate = false
                progressBar.progress = updating.progress
            } else if (!progressBar.isIndeterminate) {
                progressBar.isIndeterminate = true
            }
            // The view is hidden explicitly when the value is null, because a recycled holder may
            // still show an earlier description.
            if (updating.description != null) {
                description.setText(updating.description)
                description.visibility = View.VISIBLE
            } else {
                description.visibility = View.GONE
            }
        }

        /**
         * The last color resource id applied is stored as a tag on the bar, so the cache lasts
         * across binds of the same recycled view.
         */
        private fun setTint(bar: ProgressBar, @ColorRes colorResId: Int) {
            val currentTint: Int? = bar.getTag(R.id.progress_bar_tint_color) as? Int
            if (currentTint == colorResId) {
                return
            }
            // The color resource is turned into an actual color using the bar's context.
            val color = ContextCompat.getColor(bar.context, colorResId)
            val progressDrawable = DrawableCompat.wrap(bar.progressDrawable)
            val indeterminateDrawable = DrawableCompat.wrap(bar.indeterminateDrawable)
            // Both the determinate and the indeterminate drawables get the tint, so the color
            // shows in either mode.
            DrawableCompat.setTint(progressDrawable, color)
            DrawableCompat.setTint(indeterminateDrawable, color)
            // The tag is recorded only after tinting, so the early return happens only once a
            // color has actually been applied.
            bar.setTag(R.id.progress_bar_tint_color, colorResId)
        }

    }

}

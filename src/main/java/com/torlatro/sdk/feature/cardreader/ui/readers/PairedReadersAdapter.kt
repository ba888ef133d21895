/*
 * Feeds a RecyclerView a header row followed by one row per paired reader, and each row is drawn
 * from a ReaderInfo that has already been computed. Position 0 always gets the header view type,
 * and any later position p binds readersInfo[p - 1]. The list is replaced as a whole, either
 * through update or by assigning readersInfo and then notifying. ReaderViewHolder.bind copies
 * text, colors and drawables into the row, hides each optional icon whose value is null, starts
 * the update animation, and passes the reader's tag to the click callback.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.commons.accessibility.setContentDescriptionForNumberAsDigits
import com.torlatro.sdk.feature.cardreader.ui.R

/**
 * onReaderInfoClick receives the tag of the tapped reader, not its position, so the caller never
 * has to account for the header offset.
 */
class PairedReadersAdapter(
    private val inflater: LayoutInflater,
    private val onReaderInfoClick: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning this directly does not refresh the list; the caller must notify the adapter
     * afterwards, as update does.
     */
    var readersInfo: List<ReaderInfo> = emptyList()

    // One extra item for the header row
    override fun getItemCount() = readersInfo.size + 1

    // 0 is the header view type, 1 the reader view type
    override fun getItemViewType(position: Int) = when (position) {
        0 -> 0
        else -> 1
    }

    /**
     * Header holders need no binding. A reader row subtracts the header offset, so position 1
     * binds readersInfo[0].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ReaderViewHolder -> holder.bind(
                info = readersInfo[position - 1],
                onClick = onReaderInfoClick
            )
        }
    }

    /**
     * Only the two types returned by getItemViewType reach here; any other value throws
     * AssertionError.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder = when (viewType) {
        0 -> HeaderViewHolder(
            inflater.inflate(
                R.layout.pairing_fragment_paired_readers_item_header,
                parent,
                false
            )
        )
        1 -> ReaderViewHolder(
            inflater.inflate(
                R.layout.pairing_fragment_paired_readers_item,
                parent,
                false
            )
        )
        else -> throw AssertionError()
    }

    /**
     * Every row is redrawn because there is no diffing, so animations and scroll-dependent state
     * rebind each time.
     */
    fun update(readersInfo: List<ReaderInfo>) {
        this.readersInfo = readersInfo
        notifyDataSetChanged()
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class ReaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val readerImage = view.findViewById<ImageView>(R.id.pairing_paired_item_reader_image)
        private val readerName = view.findViewById<TextView>(R.id.pairing_paired_item_reader_name)

        private val connectionState =
            view.findViewById<TextView>(R.id.pairing_paired_item_connection_state)

        private val batteryLevel =
            view.findViewById<ImageView>(R.id.pairing_paired_item_battery_level)

        private val connectionType =
            view.findViewById<ImageView>(R.id.pairing_paired_item_connection_type)

        private val updateStateImage =
            view.findViewById<ImageView>(R.id.pairing_paired_item_update_state_image)

        fun bind(
            info: ReaderInfo,
            onClick: (String) -> Unit
        ) {
            // The listener is set again on every bind so that a recycled row reports the tag of
            // the reader it now shows.
            itemView.setOnClickListener { onClick.invoke(info.tag) }

            readerImage.setImageResource(info.readerImage)

            readerImage.contentDescription =
                readerImage.context.getString(info.readerModelName)

            // Only the exact prefix "zalsaVel " with its trailing space is removed. Any other name
            // is shown unchanged.
            val trimmedReaderName = info.readerName.removePrefix("zalsaVel ")
            readerName.text = trimmedReaderName

            // The accessibility text is built from the same trimmed name, so the spoken name
            // matches the visible one.
            readerName.setContentDescriptionForNumberAsDigits(trimmedReaderName)

            connectionState.setText(info.connectionStateDescription)
            connectionState.setTextColor(info.connectionStateTextColor)

            // The description is assigned even when it is null, which clears one left behind by
            // the reader this recycled row showed before.
            batteryLevel.contentDescription = info.batteryStateContentDescription

            // Visibility is set in both branches because holders are reused; otherwise a reader
            // with no battery icon could show the previous reader's icon.
            info.batteryLevelImage?.let {
                batteryLevel.setImageResource(it)
                batteryLevel.visibility = View.VISIBLE
            } ?: run {
                batteryLevel.visibility = View.GONE
            }

            info.connectionTypeImage?.let {
                connectionType.setImageResource(it)
                connectionType.visibility = View.VISIBLE
            } ?: run {
                connectionType.visibility = View.GONE
            }

            // The fragment passes one shared drawable to every row that shows an update, so it is
            // started only when not already running, which keeps rebinding from restarting the
            // animation.
            info.updateStateImage?.let {
                updateStateImage.setImageDrawable(it)
                updateStateImage.visibility = View.VISIBLE
                if (!it.isRunning) {
                    it.start()
                }
            } ?: run {
                updateStateImage.visibility = View.GONE
            }
        }
    }

    /**
     * Equality on this data class lets the fragment skip redraws when nothing changed. A null
     * image field hides that icon, and a null battery description clears the accessibility text.
     */
    data class ReaderInfo(
        val tag: String,
        val readerName: String,
        @DrawableRes val readerImage: Int,
        @StringRes val readerModelName: Int,
        @ColorInt val connectionStateTextColor: Int,
        @StringRes val connectionStateDescription: Int,
        @DrawableRes val connectionTypeImage: Int?,
        @DrawableRes val batteryLevelImage: Int?,
        val updateStateImage: AnimatedVectorDrawableCompat?,
        val batteryStateContentDescription: String?
    )
}

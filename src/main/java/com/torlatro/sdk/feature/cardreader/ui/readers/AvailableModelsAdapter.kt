/*
 * Builds the list of reader models shown during pairing: a header row, one row per reader, and a
 * buy-reader button at the end. Each position maps to one of three view types. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills reader rows from readersInfo, shifted
 * by one to skip the header. Click handling travels with the data: the buy callback comes from the
 * constructor, and each ReaderInfo carries its own model callback. The list should be replaced
 * through update, because assigning readersInfo alone does not redraw the rows.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.R

internal class AvailableModelsAdapter(val inflater: LayoutInflater, val onBuyReaderClick: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var readersInfo: List<ReaderInfo> = emptyList()

    /**
     * The extra two rows are the header and the button, so an empty list still shows two rows:
     * header at 0 and button at 1.
     */
    override fun getItemCount(): Int = readersInfo.size + 2

    // 0: header, 1: buy button after the last reader, 2: reader item
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> 0
        // With three readers, positions 1 to 3 are readers and position 4 is the button.
        readersInfo.size + 1 -> 1
        else -> 2
    }

    /**
     * The position - 1 offset skips the header, so position 1 binds readersInfo[0]. The header has
     * nothing to bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = when (holder) {
        is ReaderViewHolder -> holder.bind(readersInfo[position - 1])
        is ButtonViewHolder -> holder.bind(onBuyReaderClick)
        else -> Unit
    }

    /**
     * Only types 0 to 2 come from getItemViewType, and any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> HeaderViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item_header, parent, false))
        1 -> ButtonViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item_buy_button, parent, false))
        2 -> ReaderViewHolder(inflater.inflate(R.layout.pairing_fragment_available_models_item, parent, false))
        else -> throw AssertionError()
    }

    /**
     * A null detectedReaders means no reader of this model is detected, and the row shows the
     * connection type instead.
     */
    class ReaderInfo(
        val readerModel: ReaderModel,
        val onClick: (model: ReaderModel) -> Unit,
        @DrawableRes val readerImage: Int,
        @StringRes val readerModelName: Int,
        @StringRes val connectionTypeName: Int,
        val detectedReaders: String?,
        val detectedReadersDrawable: AnimatedVectorDrawableCompat?,
    )

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val button: Button = view.findViewById(R.id.pairing_available_reader_buy_reader_button)

        fun bind(onBuyReaderClick: () -> Unit) {
            button.setOnClickListener { onBuyReaderClick() }
        }
    }

    class ReaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val readerImage: ImageView = view.findViewById(R.id.pairing_available_models_item_reader_image)
        val readerModelName: TextView = view.findViewById(R.id.pairing_available_models_item_reader_model_name)
        val connectionTypeName: TextView = view.findViewById(R.id.pairing_available_models_item_connection_type_name)
        val readerDetected: TextView = view.findViewById(R.id.pairing_available_models_item_reader_detected)

        fun bind(info: ReaderInfo) {
            // The listener is set again on every bind because holders are recycled across
            // positions.
            itemView.setOnClickListener { info.onClick(info.readerModel) }

            readerImage.setImageResource(info.readerImage)
            readerModelName.setText(info.readerModelName)
            connectionTypeName.setText(info.connectionTypeName)

            // The detected label takes the connection type's place. INVISIBLE rather than GONE
            // keeps the row's layout from shifting.
            if (info.detectedReaders != null) {
                readerDetected.text = info.detectedReaders
                readerDetected.visibility = View.VISIBLE
                connectionTypeName.visibility = View.INVISIBLE
                readerDetected.setCompoundDrawablesWithIntrinsicBounds(info.detectedReadersDrawable, null, null, null)
                // The animation starts only if it is not already running, so rebinding a row does
                // not restart it.
                info.detectedReadersDrawable?.run {
                    (if (!isRunning) this else null)?.start()
                }
            } else {
                // Both views are reset here, because a recycled holder may still show a previous
                // row's detected state.
                readerDetected.visibility = View.INVISIBLE
                connectionTypeName.visibility = View.VISIBLE
            }
        }
    }

    fun update(readersInfo: List<ReaderInfo>) {
        this.readersInfo = readersInfo
        // Every row is rebound without diffing, including the header and the button.
        notifyDataSetChanged()
    }
}

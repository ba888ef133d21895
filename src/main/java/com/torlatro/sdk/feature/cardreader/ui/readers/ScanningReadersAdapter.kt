/*
 * Backs the scanning list: position 0 is a header, the last position is an invisible footer, and
 * the readers sit between them. Callers stage a list in scheduledUpdate, then call postUpdate,
 * which diffs the shown list against it by address and swaps it in. Rows whose address was not
 * shown before are flagged, so their view holder plays an appear transition on first bind.
 * onBindViewHolder clears the flag after that bind, so each new row animates only once.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.torlatro.sdk.commons.accessibility.setContentDescriptionForNumberAsDigits
import com.torlatro.sdk.feature.cardreader.ui.R

internal class ScanningReadersAdapter(private val inflater: LayoutInflater) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The staged list becomes visible only on the next postUpdate and stays held afterwards, so a
     * later postUpdate without a new list finds no changes.
     */
    var scheduledUpdate = emptyList<ReaderInfo>()
    /**
     * Shown rows without header and footer; a reader's adapter position is its index plus one.
     */
    private var readers: List<ReaderInfo> = emptyList()

    @SuppressLint("SwitchIntDef")
    override fun getItemViewType(position: Int) = when (position) {
        0 -> VIEW_TYPE_HEADER
        itemCount - 1 -> VIEW_TYPE_FOOTER
        else -> VIEW_TYPE_READER
    }

    fun postUpdate() {
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            // Both diffed lists include the header at index 0 but not the footer, so diff
            // positions match adapter positions and new rows land before the footer. Example:
            // shown [A] and staged [A, B] give sizes 2 and 3, B is inserted at position 2 and the
            // footer moves from 2 to 3.
            override fun getOldListSize(): Int = readers.size + 1

            override fun getNewListSize(): Int = scheduledUpdate.size + 1

            // The header matches only the header, and readers match by address.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when {
                oldItemPosition == 0 && newItemPosition == 0 -> true
                oldItemPosition != 0 && newItemPosition == 0 -> false
                oldItemPosition == 0 && newItemPosition != 0 -> false
                else -> readers[oldItemPosition - 1].address == scheduledUpdate[newItemPosition - 1].address
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when {
                oldItemPosition == 0 && newItemPosition == 0 -> true
                oldItemPosition != 0 && newItemPosition == 0 -> false
                oldItemPosition == 0 && newItemPosition != 0 -> false
                else -> readers[oldItemPosition - 1].address == scheduledUpdate[newItemPosition - 1].address
            }
        })

        // Readers that were not in the previous list are marked to animate in
        readers = scheduledUpdate.map { reader ->
            reader.takeUnless { readers.any { it.address == reader.address } }?.copy(animate = true) ?: reader
        }
        // Dispatched after readers is replaced, because the diff above was computed from the old
        // list while the binds it triggers must read the new one.
        result.dispatchUpdatesTo(this)
    }

    fun scheduleUpdate(scheduledUpdate: List<ReaderInfo>) = apply {
        this.scheduledUpdate = scheduledUpdate
    }

    /**
     * Two extra positions hold the header and the footer.
     */
    override fun getItemCount(): Int = readers.size + 2

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Footer and reader rows inflate the same item layout; any other view type throws
        // AssertionError.
        return when (viewType) {
            VIEW_TYPE_HEADER -> HeaderViewHolder(inflater.inflate(
                    R.layout.pairing_fragment_scanning_item_header, parent, false))

            VIEW_TYPE_FOOTER -> FooterViewHolder(inflater.inflate(
                    R.layout.pairing_fragment_scanning_item, parent, false))

            VIEW_TYPE_READER -> ReaderViewHolder(inflater.inflate(
                    R.layout.pairing_fragment_scanning_item, parent, false))

            else -> throw AssertionError()
        }
    }

    /**
     * Header and footer have nothing to bind; only reader rows read from readers.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? ReaderViewHolder)?.let { viewHolder ->
            // Position 0 is the header
            val readerInfo = readers[position - 1]
            viewHolder.bind(readerInfo, readerInfo.animate)

            // The flag is cleared after the first bind, so rebinding the row, as when it scrolls
            // back into view, shows it at once instead of replaying the transition.
            if (readerInfo.animate) {
                readers = readers.toMutableList().apply {
                    set(position - 1, readerInfo.copy(animate = false))
                }
            }
        }
    }

    internal class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    @SuppressLint("ClickableViewAccessibility")
    internal class ReaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val readerImage = view.findViewById<ImageView>(R.id.pairing_scanning_item_reader_image)
        private val readerName = view.findViewById<TextView>(R.id.pairing_scanning_item_reader_name)
        private val animatedBackground = view.findViewById<View>(R.id.pairing_scanning_item_animated_background)
        private val container = view.findViewById<ViewGroup>(R.id.pairing_scanning_item_container)

        /**
         * Inflated once per holder and reused for every bind.
         */
        private val transition: Transition = TransitionInflater.from(view.context).inflateTransition(R.transition.pairing_scanning_list_item_animation)!!

        /**
         * Any transition still running in the container is ended first, so a recycled holder does
         * not carry one over from its previous row. For a new row the container starts hidden and
         * is shown on the next animation frame inside a delayed transition, which animates the
         * change to visible.
         */
        fun bind(info: ReaderInfo, animate: Boolean) {
            TransitionManager.endTransitions(container)
            if (animate) {
                container.visibility = View.INVISIBLE
                container.postOnAnimation {
                    TransitionManager.beginDelayedTransition(container, transition)
                    container.visibility = View.VISIBLE
                }
            } else {
                container.visibility = View.VISIBLE
            }

            ViewCompat.setTransitionName(readerImage, info.readerImageTransitionName)
            ViewCompat.setTransitionName(animatedBackground, info.backgroundTransitionName)

            // The listener captures this row's info, so each rebind replaces it with the new row's
            // address.
            itemView.setOnClickListener { info.onClick(info.address) }
            readerImage.setImageResource(info.readerImage)
            readerImage.contentDescription = readerImage.context.getString(info.readerModelName)
            readerName.text = info.code
            readerName.setContentDescriptionForNumberAsDigits(info.code)
        }
    }

    internal class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // The footer inflates the reader layout but stays INVISIBLE, so it takes one row's
            // space at the end of the list without showing anything.
            view.visibility = View.INVISIBLE
        }
    }

    /**
     * animate is set by postUpdate for new addresses and cleared in onBindViewHolder, each time
     * through copy, so the other fields stay the same.
     */
    internal data class ReaderInfo(
        val onClick: (address: String) -> Unit,
        val address: String,
        val code: String,
        val readerImageTransitionName: String,
        val backgroundTransitionName: String,
        val readerImage: Int,
        val readerModelName: Int,
        var animate: Boolean = false
    )
}

private const val VIEW_TYPE_HEADER = 0
private const val VIEW_TYPE_FOOTER = 1
private const val VIEW_TYPE_READER = 2

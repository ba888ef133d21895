/*
 * Shows the bonded terminals in a RecyclerView and reports taps as a stream of TerminalDevice.
 * ListAdapter diffs each submitted list with DeviceListDiffCallBack. View holders bind the name,
 * the address and a default marker, and each tap pushes the bound device into deviceSubject, which
 * callers read through observable.
 */
package com.obdatra.sdk.hips.ui.internal.view.selectdevice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.hips.ui.databinding.ListItemHipsSdkDeviceListBinding
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

class HipsUiSelectDeviceListAdapter : ListAdapter<
    HipsUiSelectDeviceListAdapter.SelectDeviceListModel,
    HipsUiSelectDeviceListAdapter.DeviceListViewHolder>(DeviceListDiffCallBack()) {

    data class SelectDeviceListModel(
        val terminalDevice: TerminalDevice,
        val isDefault: Boolean
    )

    private val deviceSubject = PublishSubject.create<TerminalDevice>()

    /**
     * It is exposed as a plain Observable, so callers can subscribe but not push. A PublishSubject
     * delivers only the taps made after subscription.
     */
    val observable: Observable<TerminalDevice> = deviceSubject

    class DeviceListDiffCallBack : DiffUtil.ItemCallback<SelectDeviceListModel>() {
        override fun areItemsTheSame(oldItem: SelectDeviceListModel, newItem: SelectDeviceListModel): Boolean {
            // Only the class of the two models is compared, not any field, so any two models count
            // as the same item and changes are decided by areContentsTheSame.
            return oldItem::class == newItem::class
        }
        /**
         * The whole model is compared, so a different device at the same position is rebound.
         */
        override fun areContentsTheSame(oldItem: SelectDeviceListModel, newItem: SelectDeviceListModel): Boolean {
            return oldItem == newItem
        }
    }

    inner class DeviceListViewHolder(
        private val binding: ListItemHipsSdkDeviceListBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(model: SelectDeviceListModel) {
            binding.deviceName.text = model.terminalDevice.name
            binding.deviceAddress.text = model.terminalDevice.address
            binding.deviceIsDefault.visibility = if (model.isDefault) View.VISIBLE else View.GONE
            // The listener is replaced on each bind, so a recycled holder reports the device it
            // currently shows.
            itemView.setOnClickListener { deviceSubject.onNext(model.terminalDevice) }
        }
    }

    override fun onBindViewHolder(holder: DeviceListViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListViewHolder {
        val binding = ListItemHipsSdkDeviceListBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        // The binding is inflated with attachToParent false because RecyclerView adds the item
        // view itself.
        return DeviceListViewHolder(binding)
    }
}

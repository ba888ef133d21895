/*
 * Collects empty-shift progress snapshots: stores the item count, rebuilds
 * digitax.emptyShiftString with one line per item, marks each item cleared, and hands the snapshot
 * back through lastProgressUpdate.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.model.EmptyShiftProgress
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class EmptyShiftCollector(
    private val digitax: taxDigitax,
    private val lastProgressUpdate: Ref.ObjectRef<EmptyShiftProgress?>
) : FlowCollector<EmptyShiftProgress> {
    override suspend fun emit(value: EmptyShiftProgress) {
        val allItems = value.items
        digitax.emptyShiftCount = allItems.size
        digitax.emptyShiftString = ""
        for (item in allItems) {
            var text = ""
            // A failed item gets its stack trace appended after the driver ID.
            item.exception?.apply {
                text = "/" + this.stackTraceToString()
            }
            item.markAsCleared = true
            digitax.emptyShiftString = digitax.emptyShiftString + "->" + item.data.id + ":" + item.state.name + "/" + (item.data.model?.driverID ?: "") + text + "\\r\\n"
            // Logs the whole string built so far after each item, so earlier lines are logged
            // again.
            digitax.printlog("" + digitax.emptyShiftString)
        }
        lastProgressUpdate.element = value
    }
}

/*
 * Collects single empty-shift items, replacing digitax.emptyShiftString with one line for that
 * item and logging it.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.model.EmptyShiftProgress
import kotlinx.coroutines.flow.FlowCollector

internal class EmptyShiftBucketCollector(private val digitax: taxDigitax) : FlowCollector<EmptyShiftProgress.Item> {
    override suspend fun emit(value: EmptyShiftProgress.Item) {
        // A null model leaves the driver ID empty, so the line ends in "/" then the literal \r\n
        // characters.
        digitax.emptyShiftString =
            "->" + value.data.id + ":" + value.state.name + "/" + (value.data.model?.driverID
                ?: "") + "\\r\\n"
        digitax.printlog("" + digitax.emptyShiftString)
    }
}

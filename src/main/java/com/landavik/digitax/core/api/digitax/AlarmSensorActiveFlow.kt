package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Internal
 *
 * A [Flow] which transforms the internal [MeterStatusExtended] flow into a [Boolean] flow with `true`
 * if the alarmSensor status is set to [MeterStatusExtended.AlarmSensor.Active]
 */
internal class AlarmSensorActiveFlow(
    private val source: Flow<MeterStatusExtended>
) : Flow<Boolean> {
    /**
     * Each collect re-collects source and emits one Boolean per status, even repeats of the same
     * value.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect {
            collector.emit(it.alarmSensor.isActive)
        }
    }
}

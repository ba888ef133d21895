package com.torlatro.sdk.analytics

import android.content.Context
import com.torlatro.sdk.commons.util.Log
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Collects the SDK's analytics events. Each adapter turns the events it knows into a JSON record;
 * the records wait in a queue until [flush] hands them out, at most once per interval.
 */
class Analytics private constructor(
    private val adapters: List<Adapter>,
    internal val intervalMillis: Long,
    internal val allowRoaming: Boolean,
    internal val debug: Boolean,
) {

    /**
     * An event of one analytics backend.
     */
    interface Event

    /**
     * Turns the events of one backend into records; events of other backends give null.
     */
    interface Adapter {
        val name: String

        fun toRecord(event: Event): JSONObject?
    }

    private val pending = ArrayDeque<Pair<String, JSONObject>>()

    fun dispatch(event: Event) {
        adapters.forEach { adapter ->
            adapter.toRecord(event)?.let { record ->
                synchronized(pending) { pending.addLast(adapter.name to record) }
                if (debug) logger.d("${adapter.name} <- $record")
            }
        }
    }

    /**
     * Takes every queued record, oldest first, and empties the queue.
     */
    fun flush(): List<Pair<String, JSONObject>> = synchronized(pending) {
        pending.toList().also { pending.clear() }
    }

    class Builder(private val context: Context, private val debug: Boolean) {
        private val adapters = mutableListOf<Adapter>()
        private var intervalMillis: Long = TimeUnit.HOURS.toMillis(1)
        private var allowRoaming = false

        fun adapter(adapter: Adapter) = apply { adapters += adapter }

        fun interval(value: Long, unit: TimeUnit) = apply { intervalMillis = unit.toMillis(value) }

        fun allowRoaming() = apply { allowRoaming = true }

        fun build(): Analytics = Analytics(adapters.toList(), intervalMillis, allowRoaming, debug)
    }

    private companion object {
        val logger: Log by lazy { Log.get("Analytics") }
    }
}

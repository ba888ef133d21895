/*
 * Event categories; eventName is sent as the eventName tag value.
 */
package com.landavik.digitax.core.api.digitax.event

enum class EventLoggerType(val eventName: String) {
    Lifecycle("LIFECYCLE"),
    Connection("CONNECTION"),
    Action("ACTION"),
    Error("ERROR"),
}

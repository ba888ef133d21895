/*
 * Keys for event tags; tagName is the string key used in the tag map and in the sent JSON.
 */
package com.landavik.digitax.core.api.digitax.event

enum class EventLoggerTag(val tagName: String) {
    ClientName("clientName"),
    ConnectionName("connectionName"),
    ConnectionAddress("connectionAddress"),
    DeviceId("deviceId"),
    RegNum("regNum"),
    Taximeter("taximeterType"),
    EventName("eventName"),
}

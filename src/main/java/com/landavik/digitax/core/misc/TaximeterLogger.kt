package com.landavik.digitax.core.misc

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class TaximeterLogger : BaseLogger {

  var logProtocol = false

  /**
   * Buffers up to 500 records for slow collectors. With no replay, records emitted while nothing
   * collects are lost.
   */
  private val _logs = MutableSharedFlow<LoggerRecord>(extraBufferCapacity = 500)
  val logs = _logs.asSharedFlow()

  override var currentLogLevel: Logger.Level = Logger.Level.Debug

  var customLogger: BaseLogger? = null

  override fun log(logLevel: Logger.Level, tag: String, str: String) {
    // Protocol messages are dropped unless protocol logging is enabled
    if (!logProtocol && tag == "Protocol") {
      return
    }
    if (shouldLog(logLevel)) {
      // Records go to the custom logger if one is set, otherwise to the logs flow
      customLogger?.log(logLevel, tag, str) ?: run {
        // tryEmit never suspends; it drops the record and returns false once all 500 buffer slots
        // are full.
        _logs.tryEmit(LoggerRecord(logLevel, tag, str))
      }
    }
  }

}

/*
 * Exposes two extension calls to callers that use callbacks instead of suspend functions, running
 * each body through a scope owned by this wrapper.
 */
package com.landavik.sdk

import com.landavik.digitax.core.service.DigitaxSetupService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

@Suppress("unused")
class DigitaxTaximeterExtensionJavaWrapper(private val digitaxTaximeterExtension: DigitaxTaximeterExtension) {

    /**
     * Has its own Job on the Default dispatcher; nothing shown here cancels it.
     */
    private val scope = CoroutineScope(Job() + Dispatchers.Default)

    @Throws(DigitaxSetupService.SetupException::class)
    fun setupTariffs(
        progdatesData: ByteArray,
        tariffData: ByteArray,
        callback: TaximeterCallback<Unit>,
    ) {
        scope.runCoroutineWithCallback(callback) {
            // Only two arguments are passed, so forceReload and skipActiveShiftCheck take the
            // interface's defaults.
            digitaxTaximeterExtension.setupTariffs(progdatesData, tariffData)
        }
    }

    fun getTariffsChecksum(callback: TaximeterCallback<Int>) {
        scope.runCoroutineWithCallback(callback) {
            digitaxTaximeterExtension.getTariffsChecksum()
        }
    }
}

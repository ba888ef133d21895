/*
 * Room DAO for terminal_settings rows selected by terminal MAC address, with a one-shot read, an
 * observable read and a delete.
 */
package com.obdatra.sdk.core.internal.database.dao

import androidx.room.Dao
import androidx.room.Query
import com.obdatra.sdk.core.internal.model.TerminalSettingsLocal
import io.reactivex.rxjava3.core.Observable

@Dao
abstract class TerminalSettingsDao : BaseDao<TerminalSettingsLocal>() {

    /**
     * Room emits the row again each time the table changes.
     */
    @Query("SELECT * FROM terminal_settings WHERE terminalMacAddress = :terminalMacAddress")
    abstract fun getSettingsObservable(terminalMacAddress: String): Observable<TerminalSettingsLocal>

    @Query("SELECT * FROM terminal_settings WHERE terminalMacAddress = :terminalMacAddress")
    abstract fun getSettings(terminalMacAddress: String): TerminalSettingsLocal?

    fun deleteSettings(terminalMacAddress: String) {
        // Looks the row up first because delete needs the entity, so an address with no row does
        // nothing.
        getSettings(terminalMacAddress)?.let(this::delete)
    }
}

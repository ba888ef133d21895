/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.api.objects;

/** Battery level in percent and charging state, as the terminal reports them. */
public class BatteryData {
    public enum ChargingStatus {
        OnBattery(0), Charging(1), Charged(2);

        public final byte value;

        ChargingStatus(int value) {
            this.value = (byte) value;
        }

        public static ChargingStatus of(int value) {
            for (ChargingStatus status : values()) if (status.value == value) return status;
            return OnBattery;
        }
    }

    public final int mBatteryLevel;
    public final ChargingStatus mChargingStatus;

    public BatteryData(int batteryLevel, ChargingStatus chargingStatus) {
        this.mBatteryLevel = batteryLevel;
        this.mChargingStatus = chargingStatus;
    }
}

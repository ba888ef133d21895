/*
 * Describes how to scan for one BLE reader model: a low-energy scanner filtered to a single
 * service UUID, a power-on test read from the advert's manufacturer data, and a model test that
 * accepts every result.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing;

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult;
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings;
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel;
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.AdvertData;
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderPowerState;

import java.util.UUID;

public final class BleReaderScannerConfiguration implements ReaderScannerConfiguration {

    public final ReaderModel readerModel;
    public final ScannerSettings scannerSettings;

    public BleReaderScannerConfiguration(final ReaderModel readerModel, UUID service) {
        this.readerModel = readerModel;
        // The settings are built once here, so each getScannerSettings call returns the same
        // object.
        scannerSettings = new ScannerSettings.Builder(ScannerType.LowEnergy).service(service).build();
    }

    @Override
    public ReaderModel getReaderModel() {
        return readerModel;
    }

    @Override
    public ScannerSettings getScannerSettings() {
        return scannerSettings;
    }

    @Override
    public boolean isPowerOn(ScanResult scanResult) {
        final AdvertData data = AdvertData.Companion.wrap(scanResult.getManufacturerData());
        // If wrap yields null, the comparison becomes null == PowerOn and counts as powered off
        // instead of throwing.
        return (data != null ? data.getPowerState() : null) == ReaderPowerState.PowerOn;
    }

    @Override
    public boolean isDesiredModel(ScanResult scanResult) {
        // Model selection here relies only on the service UUID filter set in the constructor.
        return true;
    }

}

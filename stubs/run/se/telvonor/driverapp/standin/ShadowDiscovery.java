// Robolectric shadow of the phone's Bluetooth adapter for the runs (set for all of them in robolectric.properties):
// Robolectric's own shadow only marks a discovery as running. On a phone the devices in range answer the inquiry and
// the adapter reports each of them (ACTION_FOUND with its name, class and signal strength); here a device's stand-in
// puts it in range (inRange), and each discovery reports the devices in range.
package se.telvonor.driverapp.standin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothAdapter.class)
public class ShadowDiscovery extends ShadowBluetoothAdapter {
    private static final List<BluetoothDevice> inRange = new ArrayList<>();
    private static Application app;

    /** The device is in range of the phone (a run's new app starts with none in range). */
    public static synchronized void inRange(BluetoothDevice device) {
        if (app != RuntimeEnvironment.getApplication()) {
            inRange.clear();
            app = RuntimeEnvironment.getApplication();
        }
        inRange.add(device);
    }

    private static synchronized List<BluetoothDevice> devicesInRange() {
        return app == RuntimeEnvironment.getApplication() ? new ArrayList<>(inRange) : List.of();
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        for (BluetoothDevice device : devicesInRange()) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                    .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass())
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        }
        return started;
    }
}

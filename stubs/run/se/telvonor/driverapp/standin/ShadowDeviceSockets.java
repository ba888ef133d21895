// Robolectric shadow of a Bluetooth device for the runs (set for all of them in robolectric.properties): Robolectric's
// own shadow hands every device one and the same RFCOMM socket (a single static one), so with stand-ins of several
// devices (taximeter, card terminal, card reader) all of them would read the phone's bytes from one pipe and answer into
// it. On a phone each device is a link of its own: here each device address has its own socket, the one that its
// stand-in serves and the app connects (by address, as an SDK may keep a device object from an earlier test; a test's
// new app starts with none); once it has been closed, the next call hands out a fresh one, as the device accepts a new
// connection.
package se.telvonor.driverapp.standin;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowDeviceSockets extends ShadowBluetoothDevice {
    private static final Map<String, BluetoothSocket> sockets = new HashMap<>();
    private static Application app;
    @RealObject private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        ReflectionHelpers.callInstanceMethod(ShadowBluetoothDevice.class, this, "checkForBluetoothConnectPermission");
        synchronized (sockets) {
            if (app != RuntimeEnvironment.getApplication()) {
                sockets.clear();
                app = RuntimeEnvironment.getApplication();
            }
            BluetoothSocket socket = sockets.get(device.getAddress());
            Object state = socket == null ? null : ReflectionHelpers.getField(Shadow.extract(socket), "state");
            if (socket == null || "CLOSED".equals(String.valueOf(state))) {
                socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                        ClassParameter.from(BluetoothDevice.class, device));
                sockets.put(device.getAddress(), socket);
            }
            return socket;
        }
    }
}

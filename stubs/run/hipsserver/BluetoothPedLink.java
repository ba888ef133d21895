/*
 * Test-scope glue that puts the card terminal stand-in (PedStandIn) behind a bonded Bluetooth
 * device under Robolectric: it serves every RFCOMM socket the app opens to the device, over the
 * shadow socket's streams; after the app closes a socket, the device hands out a fresh one (see
 * ShadowDeviceSockets), and the link serves that one next.
 */
package hipsserver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obdatra.sdk.android.terminal.standin.PedStandIn;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothPedLink implements AutoCloseable {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final PedStandIn ped;
    private final BluetoothDevice device;
    private final Thread thread;
    private volatile boolean running = true;

    public BluetoothPedLink(PedStandIn ped, BluetoothDevice device) {
        this.ped = ped;
        this.device = device;
        thread = new Thread(this::run, "ped-link");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        try {
            while (running) {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                while (running && !socket.isConnected()) Thread.sleep(10);
                if (!running) return;
                ShadowBluetoothSocket shadow = Shadow.extract(socket);
                serve(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            }
        } catch (InterruptedException | IOException e) {
            // the link ends with the test
        }
    }

    /** Reads request lines while the socket is open and has the stand-in answer each. */
    private void serve(BluetoothSocket socket, InputStream requests, OutputStream answers) throws InterruptedException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (running && socket.isConnected()) {
            try {
                if (requests.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int b = requests.read();
                if (b == '\n') {
                    ped.handle(line.toString(StandardCharsets.UTF_8), answers);
                    line.reset();
                } else if (b >= 0) {
                    line.write(b);
                }
            } catch (IOException e) {
                // A pipe whose other end's thread has ended: the next write revives it.
                Thread.sleep(5);
            }
        }
    }

    @Override
    public void close() {
        running = false;
        thread.interrupt();
    }
}

// Stand-in of the driver's phone as the card reader jobs find it, for runs and tests under Robolectric: the card reader's
// sign-in service and payment backend on 127.0.0.1 (ServicesHost), the card reader paired before (CardReader) or, with
// none paired, switched on nearby, Wi-Fi and location switched on, and the permissions the driver has granted. Made ready
// before MainActivity starts; closing it stops the reader and the services. terminalPaired bonds the card terminal and
// serves it; terminalChosenAndActivated leaves it as its settings screen does.
package se.telvonor.driverapp.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.obdatra.sdk.android.terminal.standin.PedStandIn;

import hipsserver.BluetoothPedLink;
import hipsserver.HipsServer;

import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class DriversPhone implements AutoCloseable {
    /**
     * The card reader SDK is configured once in a process (a second configure is ignored), with the application of the
     * first init; what the driver has granted and switched on holds on it as on the phone of a later run, and the
     * reader was paired with it.
     */
    private static Application sdkApplication;

    public final ServicesHost services;
    public final PaymentBackend backend;
    public final CardReader reader;

    private DriversPhone(ServicesHost services, PaymentBackend backend, CardReader reader) {
        this.services = services;
        this.backend = backend;
        this.reader = reader;
    }

    /**
     * The phone with the card reader paired (or, if not [paired], switched on in range and paired with none), its sign-in
     * and payment backend running, Wi-Fi and location on.
     */
    public static DriversPhone cardReaderReady(Application phone, boolean paired) throws IOException {
        AndroidKeyStoreStandIn.install();
        ServicesHost services = new ServicesHost();
        PaymentBackend backend = new PaymentBackend(services, new SignInService(services, new SignInService.Merchant()));
        if (sdkApplication == null) sdkApplication = phone;
        for (Application app : new LinkedHashSet<>(List.of(phone, sdkApplication))) {
            ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        }
        CardReader reader = new CardReader(new CardReader.Card("4761739001010010", "A0000000031010", "VISA CREDIT", "TEST/CARDHOLDER"));
        if (paired) reader.pairWith(sdkApplication);
        else reader.inRange(sdkApplication);
        return new DriversPhone(services, backend, reader);
    }

    /** Bluetooth on and the card terminal at [address] bonded, [ped] answering it with a card on it; closing the link stops it. */
    public static BluetoothPedLink terminalPaired(String address, PedStandIn ped) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice terminal = adapter.getRemoteDevice(address);
        shadowOf(terminal).setName("PED-M010 0001");
        shadowOf(terminal).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(terminal));
        ped.card = new PedStandIn.Card("4761739001010119", "2512", "201", "TEST/CARDHOLDER", "VISA CREDIT", "A0000000031010");
        return new BluetoothPedLink(ped, terminal);
    }

    /** The card terminal at [address] as its settings screen leaves it: chosen as the default one and activated at the server. */
    public static void terminalChosenAndActivated(HipsServer server, String address) throws IOException, JSONException {
        server.confirmActivations = true;
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "tms/activation").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write("{}".getBytes());
        String token = new JSONObject(new String(c.getInputStream().readAllBytes())).getString("activation_token");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("KEY_STORED_DEVICE_ADDRESS", address)
                .putString("KEY_STORED_TERMINAL_TOKEN_" + address.replace(":", ""), token).commit();
    }

    @Override
    public void close() {
        reader.close();
        services.close();
    }
}

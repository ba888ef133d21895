/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.api.executor;

import com.obdatra.sdk.android.terminal.miura.MpiClient;
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiBatteryStatusListener;
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiGetConfigListener;
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiGetSoftwareInfoListener;
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiGetSystemClockListener;
import com.obdatra.sdk.android.terminal.miura.api.listener.ApiP2PEStatusListener;
import com.obdatra.sdk.android.terminal.miura.api.objects.BatteryData;
import com.obdatra.sdk.android.terminal.miura.api.objects.P2PEStatus;
import com.obdatra.sdk.android.terminal.miura.api.objects.SoftwareInfo;
import com.obdatra.sdk.android.terminal.miura.comms.Connector;
import com.obdatra.sdk.android.terminal.miura.comms.MpiProtocolSession;
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType;
import com.obdatra.sdk.android.terminal.miura.enums.ResetDeviceType;
import com.obdatra.sdk.android.terminal.miura.events.ConnectionInfo;
import com.obdatra.sdk.android.terminal.miura.events.MpiEvents;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

/**
 * The single manager of the terminal connection: openSession() connects the connector and raises
 * Connected, closeSession() disconnects it and raises Disconnected. The get* calls run on a thread
 * of their own and answer their listener.
 */
public class MiuraManager {
    private static final MiuraManager INSTANCE = new MiuraManager();

    public final MpiEvents mpiEvents = new MpiEvents();
    private Connector connector;
    private MpiProtocolSession session;
    private MpiClient mpiClient;

    public static MiuraManager getInstance() {
        return INSTANCE;
    }

    public Connector getConnector() {
        return connector;
    }

    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    public MpiClient getMpiClient() {
        return mpiClient;
    }

    public synchronized void openSession() throws IOException {
        if (connector == null) throw new IOException("No connector");
        if (session != null) session.close();
        connector.connect();
        session = new MpiProtocolSession(connector, mpiEvents);
        mpiClient = new MpiClient(session, mpiEvents);
        mpiEvents.Connected.notify(new ConnectionInfo(true));
    }

    public synchronized void closeSession() {
        MpiProtocolSession closing = session;
        session = null;
        mpiClient = null;
        if (closing != null) closing.close();
        if (connector != null) {
            try {
                connector.disconnect(closing);
            } catch (IOException ignored) {
                // the link is gone either way
            }
        }
        mpiEvents.Disconnected.notify(new ConnectionInfo(false));
    }

    private interface Request {
        void run(MpiClient client);
    }

    private void runWithClient(Request request, Runnable onError) {
        new Thread(() -> {
            MpiClient client = mpiClient;
            if (client == null) {
                onError.run();
            } else {
                request.run(client);
            }
        }, "mpi-api").start();
    }

    public void getBatteryStatus(ApiBatteryStatusListener listener) {
        runWithClient(client -> {
            BatteryData data = client.batteryStatus(InterfaceType.MPI, false);
            if (data == null) listener.onError();
            else listener.onSuccess(data.mChargingStatus.value, data.mBatteryLevel);
        }, listener::onError);
    }

    public void getPEDConfig(ApiGetConfigListener listener) {
        runWithClient(client -> {
            HashMap<String, String> config = client.getConfiguration();
            if (config == null) listener.onError();
            else listener.onSuccess(config);
        }, listener::onError);
    }

    public void getSoftwareInfo(ApiGetSoftwareInfoListener listener) {
        runWithClient(client -> {
            SoftwareInfo info = client.resetDevice(InterfaceType.MPI, ResetDeviceType.Soft_Reset);
            if (info == null) listener.onError();
            else listener.onSuccess(info);
        }, listener::onError);
    }

    public void getSystemClock(ApiGetSystemClockListener listener) {
        runWithClient(client -> {
            Date date = client.systemClock(InterfaceType.MPI);
            if (date == null) listener.onError();
            else listener.onSuccess(date);
        }, listener::onError);
    }

    public void getP2PEStatus(ApiP2PEStatusListener listener) {
        runWithClient(client -> {
            P2PEStatus status = client.p2peStatus(InterfaceType.MPI);
            if (status == null) listener.onError();
            else listener.onSuccess(status);
        }, listener::onError);
    }
}

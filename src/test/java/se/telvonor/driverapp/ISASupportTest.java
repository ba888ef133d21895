package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import isaserver.IsaServer;

/** The isa channel's init and getspeed against the speed-limit server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ISASupportTest {
    static IsaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new IsaServer(0, Path.of(IsaServer.DATA_FILE));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** init with the server's URL, then getspeed at lat, lon; returns the reply given to the Result. */
    static String getspeed(double lat, double lon) throws InterruptedException {
        ISASupport isa = new ISASupport(server.url());
        final String[] reply = new String[1];
        isa.CalculateSpeed(12.5f, lat, lon, new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = (String) result; }
            @Override public void error(String code, String message, Object details) { reply[0] = "error " + code; }
            @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
        for (int i = 0; reply[0] == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply[0];
    }

    @Test
    public void getspeedAnswersTheLimitOfTheNearestSegment() throws Exception {
        // 6 m from segment 101 (limit 50) of the data file
        assertEquals("{ \"speed\": 12.5,\"allowed_speed\": 50.0  }", getspeed(57.70005, 11.9010));
    }

    @Test
    public void getspeedAnswersZeroWithNoSegmentInReach() throws Exception {
        // 5.5 km north of the data file's roads
        assertEquals("{ \"speed\": 12.5,\"allowed_speed\": 0.0  }", getspeed(57.75, 11.90));
    }
}

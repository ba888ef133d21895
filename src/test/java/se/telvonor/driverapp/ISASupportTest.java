package se.telvonor.driverapp;

import static org.junit.Assert.assertEquals;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.telvonor.driverapp.standin.DartSide;

import isaserver.IsaServer;

/** The isa channel's init and getspeed, sent to MainActivity through the Flutter stand-in, against the speed-limit server replacement. */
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

    /** init with the server's URL, then getspeed at lat, lon, both sent to MainActivity on the isa channel. */
    static String getspeed(double lat, double lon) {
        DartSide dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("success ", String.valueOf(dart.call("isa", "init", Map.of("isaurl", server.url()), 10000)));
        DartSide.Reply reply = dart.call("isa", "getspeed", Map.of("lat", lat, "lon", lon, "speed", 12.5), 10000);
        return reply == null ? null : reply.kind.equals("success") ? (String) reply.value : reply.toString();
    }

    @Test
    public void getspeedAnswersTheLimitOfTheNearestSegment() {
        // 6 m from segment 101 (limit 50) of the data file
        assertEquals("{ \"speed\": 12.5,\"allowed_speed\": 50.0  }", getspeed(57.70005, 11.9010));
    }

    @Test
    public void getspeedAnswersZeroWithNoSegmentInReach() {
        // 5.5 km north of the data file's roads
        assertEquals("{ \"speed\": 12.5,\"allowed_speed\": 0.0  }", getspeed(57.75, 11.90));
    }

    @Test
    public void getspeedCallsWhileAFetchRunsAreEachAnsweredOnce() {
        DartSide dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("success ", String.valueOf(dart.call("isa", "init", Map.of("isaurl", server.url()), 10000)));
        // The first call starts a fetch; the next 11 come before it ends and are answered busy, after which the
        // 13th starts a fetch of its own.
        List<List<DartSide.Reply>> replies = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            List<DartSide.Reply> r = new CopyOnWriteArrayList<>();
            replies.add(r);
            dart.send("isa", "getspeed", Map.of("lat", 57.70005, "lon", 11.9010, "speed", 12.5), r::add);
        }
        dart.waitFor(() -> replies.stream().allMatch(r -> !r.isEmpty()), 10000);
        dart.waitFor(() -> false, 1000); // room for a second reply
        for (int i = 0; i < 13; i++)
            assertEquals("call " + i, i == 0 || i == 12 ? "[success { \"speed\": 12.5,\"allowed_speed\": 50.0  }]"
                    : "[success { \"speed\": 0.0,\"allowed_speed\": 0.0  }]", replies.get(i).toString()); // busy: the last result
    }

    @Test
    public void secondInitIsAnsweredAndTakesTheNewUrl() {
        DartSide dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("success ", String.valueOf(dart.call("isa", "init", Map.of("isaurl", "http://127.0.0.1:1/isa"), 10000)));
        assertEquals("success ", String.valueOf(dart.call("isa", "init", Map.of("isaurl", server.url()), 10000)));
        assertEquals("success { \"speed\": 12.5,\"allowed_speed\": 50.0  }",
                String.valueOf(dart.call("isa", "getspeed", Map.of("lat", 57.70005, "lon", 11.9010, "speed", 12.5), 10000)));
    }
}

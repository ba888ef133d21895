/*
 * Program start for TestClient (the command-line client of the speed-limit server): starts the speed-limit server
 * replacement IsaServer on 127.0.0.1 (port from -Disa.port, default a free port; data file from -Disa.data) and runs
 * TestClient against it on standard input. Stops the server when TestClient ends.
 */
package isaserver;

import java.nio.file.Path;

import unnamed.TestClient;

public class IsaTestClient {
    public static void main(String[] args) throws Exception {
        IsaServer server = new IsaServer(Integer.getInteger("isa.port", 0),
                Path.of(System.getProperty("isa.data", IsaServer.DATA_FILE)));
        System.out.println("speed-limit server replacement at " + server.url());
        try {
            TestClient.main(new String[]{server.url()});
        } finally {
            server.stop();
        }
    }
}

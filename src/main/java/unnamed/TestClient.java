/*
 * Interactive console tool that reads commands from standard input one line at a time, sends each
 * to an ISAClient and prints the result. The client's server URL comes from the first argument or
 * a localhost default, and the "url" command replaces the client for later commands. Client errors
 * are printed and reading continues, while "quit" or end of input stops the loop.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import se.talromex.isa.ISAPoint;
import se.talromex.isa.ISASegment;
import se.talromex.isa.client.ISAClient;
import se.talromex.isa.client.ISAClientException;

public class TestClient {

  ISAClient isaClient;
  /**
   * Set by "quit" or end of input and checked before each read.
   */
  boolean done = false;

  public void run(String[] args) throws IOException {
    String url = "http://localhost:8080/isa"; // default server
    if (args.length > 0)
      url = args[0]; // override with command-line option
    isaClient = new ISAClient(url);
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    while (!done) {
      String s = br.readLine();
      if (s == null) {
        done = true;
        break;
      }
      parseLine(s);
    }
  }

  /**
   * Commands match by prefix and arguments split on whitespace; a missing or non-numeric argument
   * throws an unchecked exception that is not caught here and ends run.
   */
  private void parseLine(String s) {
    String[] parts;
    try {
      if (s.equals("quit")) {
        done = true;
      } else if (s.startsWith("names")) {
        // The flag belongs to the current client, so a later "url" command drops it.
        isaClient.setUseStreetNames(true);
      } else if (s.startsWith("url")) {
        parts = s.split("\\s+");
        isaClient = new ISAClient(parts[1]);
      } else if (s.startsWith("ver")) {
        System.out.println(isaClient.fetchDataVersion());
      } else if (s.startsWith("near")) {
        parts = s.split("\\s+");
        long t1 = System.currentTimeMillis();
        List<ISASegment> segments = isaClient.fetchNearestSegments(Double.parseDouble(parts[1]),
            Double.parseDouble(parts[2]), 10, 1000.0F);
        for (ISASegment segment : segments) {
          System.out.println(segment.toString());
        }
        // Elapsed time includes printing the segments, not just the request.
        long t2 = System.currentTimeMillis();
        System.out.println((t2 - t1) + " ms");
      } else if (s.startsWith("conv")) {
        parts = s.split("\\s+");
        long t1 = System.currentTimeMillis();
        ISAPoint p = isaClient.convertCoordinates(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
        System.out.println(p.toString());
        long t2 = System.currentTimeMillis();
        System.out.println((t2 - t1) + " ms");
      } else if (s.startsWith("box")) {
        parts = s.split("\\s+");
        long t1 = System.currentTimeMillis();
        // Unlike "near", arguments are integers: "box 100 200 50" builds ISAPoint(100, 200) and
        // passes 50; only the count is printed.
        List<ISASegment> list = isaClient.fetchSegmentList(
            new ISAPoint(Integer.parseInt(parts[1]), Integer.parseInt(parts[2])), Integer.parseInt(parts[3]));
        System.out.println(list.size() + " segments");
        long t2 = System.currentTimeMillis();
        System.out.println((t2 - t1) + " ms");
      } else {
        System.out.println("???");
      }
    } catch (ISAClientException ex) {
      System.err.println(ex.getMessage());
    }
  }

  public static void main(String[] args) throws Exception {
    new TestClient().run(args);
  }

}

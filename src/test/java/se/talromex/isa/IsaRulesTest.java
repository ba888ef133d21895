/*
 * Checks the rules that the speed-limit code builds on. A segment list is written with ISAIO and
 * read back field by field. A producer that stops early still gives a readable file, and a file
 * whose header gives another format version is refused. The SWEREF 99 TM conversion is compared
 * with fixed reference points. On ISASegment, the nearest-segment search and the bearing match
 * across north are checked.
 */
package se.talromex.isa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import se.talromex.coord.Coordinates;
import se.talromex.isa.client.ISAClient;
import se.talromex.isa.client.ISAClientException;

/** The rules the speed-limit jobs rest on: the patch format, the coordinate conversion, the segment match. */
public class IsaRulesTest {

    @Test
    public void isaioReadsBackWhatItWrites() throws Exception {
        // A negative value next to seven-digit values checks that the points come back exactly as
        // they were stored, sign included.
        ISASegment s = new ISASegment(new int[]{-5, 6399537, 315270, 7536070}, 123456, "Hamnvägen");
        s.direction = ISASegment.DIRECTION_OPPOSED;
        s.speedLimit = 70;
        s.conditionalSpeedLimit = 30;
        s.extra = "x";
        ISAConditionInterval iv = new ISAConditionInterval();
        byte v = 0;
        // Reflection gives each public instance field of ISAConditionInterval its own byte value
        // (0, 1, 2, and so on), so a field written or read into the wrong slot shows up as a
        // mismatch. Static fields belong to the class and are skipped.
        for (Field f : ISAConditionInterval.class.getFields())
            if (!Modifier.isStatic(f.getModifiers()))
                f.setByte(iv, v++); // every field a different value
        s.conditionIntervals = new ISAConditionInterval[]{iv};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second segment has a null street name and no condition intervals, so the empty cases
        // go through the same write; 42 is the data version that is read back next.
        ISAIO.writeSegmentList(out, new ArrayList<>(Arrays.asList(s, new ISASegment(new int[]{1, 2, 3, 4}, 7, null))), 42);

        // readDataVersion gets its own stream over the same bytes, so reading the header alone is
        // checked apart from the segment list.
        assertEquals(42, ISAIO.readDataVersion(new ByteArrayInputStream(out.toByteArray())));
        ArrayList<ISASegment> read = ISAIO.readSegmentList(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, read.size());
        ISASegment r = read.get(0);
        assertEquals(123456, r.id);
        assertEquals(ISASegment.DIRECTION_OPPOSED, r.direction);
        assertEquals(70, r.speedLimit);
        assertEquals(30, r.conditionalSpeedLimit);
        assertArrayEquals(s.points, r.points);
        assertEquals("Hamnvägen", r.streetName);
        assertEquals("x", r.extra);
        // All public fields are compared by name. Static ones read the same from both objects and
        // always match.
        for (Field f : ISAConditionInterval.class.getFields())
            assertEquals(f.getName(), f.get(iv), f.get(r.conditionIntervals[0]));
        // A null street name does not come back as null: the reader gives an empty string.
        assertEquals("", read.get(1).streetName);
        assertNull(read.get(1).conditionIntervals);
    }

    @Test
    public void isaioReadsBackAFileWhoseProducerStopsEarly() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ISAIO.writeSegments(out, 3, new ISAClient.SegmentProducer() {
            @Override
            public int getDataVersion() {
                return 1;
            }

            @Override
            public ISASegment produceSegment(int index) {
                // The producer returns null at index 2 of a declared count of 3. The file must
                // still read back as the two segments that were produced.
                return index < 2 ? new ISASegment(new int[]{0, 0, 10, 10}, index, null) : null;
            }
        });
        assertEquals(2, ISAIO.readSegmentList(new ByteArrayInputStream(out.toByteArray())).size());
    }

    @Test
    public void isaioRejectsAnotherFormatVersion() throws Exception {
        // readSegmentList must refuse these hand-built bytes with ISAClientException and this
        // exact message. fail() runs only if no exception is thrown.
        byte[] bytes = new byte[]{0, 'i', 0, 'S', 0, 'A', 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 0};
        try {
            ISAIO.readSegmentList(new ByteArrayInputStream(bytes));
            fail();
        } catch (ISAClientException e) {
            assertEquals("File format version mismatch", e.getMessage());
        }
    }

    @Test
    public void latLonToSweref99TmMatchesAnIndependentComputation() {
        // Reference values from an independent Krueger-series SWEREF 99 TM computation (GRS 80), rounded.
        double[][] cases = {
                {57.7, 11.9, 315270, 6399537},
                {59.3293, 18.0686, 674572, 6580743},
                {67.8558, 20.2253, 719583, 7536070},
                {55.605, 13.0038, 374244, 6163927}};
        for (double[] c : cases) {
            ISAPoint p = Coordinates.latLonToSweref99TM(c[0], c[1]);
            // The reference doubles are cast to int, so the test passes only if the conversion
            // gives exactly these integer coordinates by ISAPoint's equals.
            assertEquals(new ISAPoint((int) c[2], (int) c[3]), p);
        }
    }

    @Test
    public void nearestSegmentIsTheClosestWithin100Metres() {
        ISASegment near = new ISASegment(new int[]{0, 0, 1000, 0}, 1, "a");
        ISASegment far = new ISASegment(new int[]{0, 60, 1000, 60}, 2, "b");
        ArrayList<ISASegment> all = new ArrayList<>(Arrays.asList(far, near));
        // near lies along y = 0 and far along y = 60, so the point (500, 10) is 10 m from near and
        // 50 m from far. Listing far first shows that the result does not depend on list order.
        assertSame(near, ISASegment.calculateNearestSegment(all, null, new ISAPoint(500, 10), 30));
        // At (500, -101) the distances are 101 m and 161 m, both beyond the 100 m reach, so there
        // is no match.
        assertNull(ISASegment.calculateNearestSegment(all, null, new ISAPoint(500, -101), 30));
    }

    @Test
    public void alignToAzimuthTakesTheBearingJustAcrossNorth() {
        // A two-way road heading 10 degrees (190 back); a heading of 355 is 15 degrees off 10.
        ISASegment s = new ISASegment(new int[]{0, 0, 174, 985}, 1, "a");
        // The step of 174 east and 985 north has a bearing of atan(174 / 985), about 10 degrees.
        // Plain subtraction would put 355 at 345 degrees from 10, so the match must wrap around
        // 360.
        assertEquals(10, s.alignToAzimuth(355));
    }
}

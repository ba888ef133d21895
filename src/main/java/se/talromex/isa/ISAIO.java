/*
 * Reads and writes road segments in a big-endian binary format through DataInputStream and
 * DataOutputStream. A file holds a header (three two-byte characters, a format version that must
 * equal FILE_FORMAT_VERSION, and a data version), then an int segment count, then the segments in
 * order. Reading pushes segments to an ISAClient.SegmentConsumer that may stop early, and writing
 * pulls them by index from a SegmentProducer. The list methods wrap both with anonymous adapters
 * over an ArrayList. readSegments, writeSegments and readDataVersion close the stream they are
 * given.
 */
package se.talromex.isa;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import se.talromex.isa.client.ISAClient;
import se.talromex.isa.client.ISAClientException;

public class ISAIO {
    
    /**
     * The empty constructor leaves fields for readHeader to fill; the versioned one sets the
     * identifier and current format version for writing.
     */
    public static class FileHeader {
        
        public String identifier;
        public int fileFormatVersion;
        public int dataVersion;
        
        public FileHeader() {}
        
        public FileHeader(int version) {
            identifier = "iSA";
            fileFormatVersion = FILE_FORMAT_VERSION;
            dataVersion = version;
        }
    }

    public static final int FILE_FORMAT_VERSION = 5;
    
    
    public static ArrayList<ISASegment> readSegmentList(InputStream s) 
            throws IOException, ISAClientException {
        
        final ArrayList<ISASegment> segments = new ArrayList<ISASegment>();

        // Accepts every segment, so the whole file is read; the data version is ignored.
        readSegments(s, new ISAClient.SegmentConsumer() {
            
            @Override
            public boolean consumeSegment(ISASegment segment, int index, int total) {
                
                segments.add(segment);
                
                return true;
            }

            @Override
            public void setDataVersion(int dataVersion) {}
        });        
        
        return segments;
    }
  
    /**
     * Returns how many segments the consumer accepted: if it returns false at index 2, three
     * segments were read, 2 is returned and the rest stays unread. setDataVersion is called once,
     * before any segment.
     */
    public static int readSegments(
            InputStream s, ISAClient.SegmentConsumer consumer) 
                throws IOException, ISAClientException { 
        
        DataInputStream dis = new DataInputStream(s);
        
        FileHeader h = readHeader(dis);
        consumer.setDataVersion(h.dataVersion);
        
        int segments = dis.readInt();
       
        int i = 0;
        
        for ( ; i < segments; i++) {

            ISASegment sg = readSegment(dis);
            
            if (!consumer.consumeSegment(sg, i, segments)) {
                break;
            }
            
        }
        
        // Closing the wrapper also closes the given stream, even when reading stopped early.
        dis.close();
        
        return i;
    }
    
    public static void writeSegmentList(
            OutputStream s, final ArrayList<ISASegment> segments, final int dataVersion) 
                throws IOException { 
        
        // The producer serves indexes 0 to size-1 and supplies the given data version for the
        // header.
        writeSegments(s, segments.size(), new ISAClient.SegmentProducer() {
            
            @Override
            public ISASegment produceSegment(int index) {
                
                return segments.get(index);
            }

            @Override
            public int getDataVersion() {
                
                return dataVersion;
            }
        });
    }

    public static void writeSegments(
            OutputStream s, int totalSegments, ISAClient.SegmentProducer segmentProducer) 
                throws IOException { 

        DataOutputStream dos = new DataOutputStream(s);
        
        // The header always carries the current format version; only the data version comes from
        // the producer.
        FileHeader h = new FileHeader(segmentProducer.getDataVersion());
        
        writeHeader(dos, h);
        
        // Segments are buffered first so the count written matches the segments the producer
        // actually returned, even if it returns null early.
        ByteArrayOutputStream segmentBuffer = new ByteArrayOutputStream();
        DataOutputStream segmentOut = new DataOutputStream(segmentBuffer);
        int written = 0;
        
        for (int i = 0; i < totalSegments; i++) {

            ISASegment sg = segmentProducer.produceSegment(i);
            
            if (sg == null) {
                break;  //No more segments
            }
            
            writeSegment(segmentOut, sg);
            written++;
        }
        
        segmentOut.flush();
        dos.writeInt(written);
        segmentBuffer.writeTo(dos);
        
        dos.close();
    }
    
    /**
     * Layout: int id, byte direction, two shorts of speed limits, a byte count of 15-byte
     * condition records, a short count of int points, then street name and extra, each as a
     * one-byte length before UTF-8 bytes. Null points or text are written as a zero count and read
     * back as an empty array or empty string.
     */
    public static void writeSegment(
            DataOutputStream dos, ISASegment sg) throws IOException {
        
        dos.writeInt(sg.id);
        
        dos.writeByte(sg.direction);
        
        dos.writeShort(sg.speedLimit);

        dos.writeShort(sg.conditionalSpeedLimit);

        int conditions = sg.conditionIntervals != null ? sg.conditionIntervals.length : 0;
        dos.writeByte(conditions);
        for (int i = 0; i < conditions; i++) {
            writeConditionInterval(dos, sg.conditionIntervals[i]);
        }
        

        int points = sg.points != null ? sg.points.length : 0;
        dos.writeShort(points);
        for (int i = 0; i < points; i++) {
            
            dos.writeInt(sg.points[i]);
        }

        byte[] bytes = sg.streetName != null ? sg.streetName.getBytes("UTF8") : null;        
        dos.writeByte(bytes != null ? bytes.length : 0);        
        if (bytes != null) {
            dos.write(bytes);
        }
        

        bytes = sg.extra != null ? sg.extra.getBytes("UTF8") : null;        
        dos.writeByte(bytes != null ? bytes.length : 0);        
        if (bytes != null) {
            dos.write(bytes);
        }
    }
    
    private static void writeConditionInterval(
            DataOutputStream dos, ISAConditionInterval interval) throws IOException {
        
        // Times go start hour, start minutes, end hour, end minutes, unlike the field declaration
        // order; readConditionInterval must read them in exactly this order.
        dos.writeByte(interval.weekDayType);
        dos.writeByte(interval.startWeekDay);
        dos.writeByte(interval.endWeekDay);
        dos.writeByte(interval.startHour1);
        dos.writeByte(interval.startMinutes1);
        dos.writeByte(interval.endHour1);
        dos.writeByte(interval.endMinutes1);
        dos.writeByte(interval.startHour2);
        dos.writeByte(interval.startMinutes2);
        dos.writeByte(interval.endHour2);
        dos.writeByte(interval.endMinutes2);
        dos.writeByte(interval.startDateMonth);
        dos.writeByte(interval.startDateDay);
        dos.writeByte(interval.endDateMonth);
        dos.writeByte(interval.endDateDay);
    }
    
    public static ISASegment readSegment(DataInputStream dis) throws IOException {
        
        ISASegment sg = new ISASegment();
        
        sg.id = dis.readInt();        
        sg.direction = dis.readByte();
        sg.speedLimit = dis.readShort();        
        sg.conditionalSpeedLimit = dis.readShort();
        
        // With a zero count the array is left as the new segment has it, while points below are
        // always allocated, possibly empty.
        byte conditions = dis.readByte(); 
        if (conditions != 0) {
            sg.conditionIntervals = new ISAConditionInterval[conditions];
            for (int i = 0; i < conditions; i++) {
                sg.conditionIntervals[i] = readConditionInterval(dis);
            }
        }
        
        short points = dis.readShort();
        sg.points = new int[points];
        for (int i = 0; i < points; i++) {
            sg.points[i] = dis.readInt();
        }

        // Exactly the prefixed number of bytes is read; a zero length gives an empty string.
        byte textSize = dis.readByte();
        byte[] buffer = new byte[textSize];
        dis.readFully(buffer, 0, textSize);
        sg.streetName = new String(buffer, "UTF8");

        textSize = dis.readByte();
        buffer = new byte[textSize];
        dis.readFully(buffer, 0, textSize);
        sg.extra = new String(buffer, "UTF8");
        
        return sg;
    }    
    
    private static ISAConditionInterval readConditionInterval(DataInputStream dis) throws IOException {
        
        ISAConditionInterval interval = new ISAConditionInterval();

        interval.weekDayType = dis.readByte();
        interval.startWeekDay = dis.readByte();
        interval.endWeekDay = dis.readByte();
        interval.startHour1 = dis.readByte();
        interval.startMinutes1 = dis.readByte();
        interval.endHour1 = dis.readByte();
        interval.endMinutes1 = dis.readByte();
        interval.startHour2 = dis.readByte();
        interval.startMinutes2 = dis.readByte();
        interval.endHour2 = dis.readByte();
        interval.endMinutes2 = dis.readByte();
        interval.startDateMonth = dis.readByte();
        interval.startDateDay = dis.readByte();
        interval.endDateMonth = dis.readByte();
        interval.endDateDay = dis.readByte();

        return interval;
    }
    
    /**
     * Reads only the header and closes the stream, so the data version can be checked without
     * parsing segments.
     */
    public static int readDataVersion(InputStream s) throws IOException, ISAClientException {
        
        DataInputStream dis = new DataInputStream(s);
        
        FileHeader h = readHeader(dis);

        dis.close();
                
        return h.dataVersion;
    }
    
    public static FileHeader readHeader(DataInputStream dis) throws IOException, ISAClientException {
        
        FileHeader h = new FileHeader();
        // readChar consumes two bytes per character, matching writeChars in writeHeader.
        char[] ch = new char[3];
        ch[0] = dis.readChar();
        ch[1] = dis.readChar();
        ch[2] = dis.readChar();
        h.identifier = new String(ch);
        if (!"iSA".equals(h.identifier)) {
            throw new ISAClientException("Invalid header"); 
        }

        h.fileFormatVersion = dis.readInt();
        // Only an exact match is accepted; older and newer versions both throw.
        if (h.fileFormatVersion != FILE_FORMAT_VERSION) {
            throw new ISAClientException("File format version mismatch");
        }

        h.dataVersion = dis.readInt();
        
        return h;
    }    
    
    public static void writeHeader(DataOutputStream dos, FileHeader h) throws IOException {

        // writeChars uses two bytes per character, so the header takes 6 + 4 + 4 = 14 bytes.
        dos.writeChars(h.identifier);
        dos.writeInt(h.fileFormatVersion);
        dos.writeInt(h.dataVersion);
    }    
}

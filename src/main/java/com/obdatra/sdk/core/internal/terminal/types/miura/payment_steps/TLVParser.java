package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps;

import com.obdatra.sdk.android.terminal.miura.tlv.Description;
import com.obdatra.sdk.android.terminal.miura.tlv.TLVObject;
import com.obdatra.sdk.android.terminal.miura.tlv.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser for TLV OBJECTS: constructed or primitive
 */
public class TLVParser {

    public static final String TAG = "com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps.TLVParser";

    /**
     * Decode TLV: all the decoded objects are inserted in the List<TLVObject> returned.
     * Parsing stops when a first byte of 0x0F is met.
     *
     * @param TLV the encoded bytes, may be null
     * @return the decoded objects, empty if TLV is null
     */
    public static List<TLVObject> decode(byte[] TLV) {

        // Decoded TLV objects
        List<TLVObject> lstDecodedTlvResults = new ArrayList<TLVObject>();
        if (TLV == null)
            return lstDecodedTlvResults;

        int pos=0;

        while (pos < TLV.length) {
            //read the first byte of a TLV
            int firstByte = BinaryUtil.ubyteToInt(TLV[pos]);

            //tag bytes read from TLV field
            int tagBytesReaded = 1;
            int tagValue = firstByte;

            //check if tag id contains more than one byte
            if ((firstByte & 0x1F) == 0x1F) {
                //if the lowest 5 bits are all set to 1, tag Id consists of more than one byte
                int moreTagBytes;
                do {
                    int nextPos = pos + tagBytesReaded;
                    if (nextPos >= TLV.length) {
                        break;
                    }
                    // new byte is received, insert it as less significant byte
                    tagValue = (tagValue << 8) + BinaryUtil.ubyteToInt(TLV[nextPos]);
                    // MSB set to 1 means another tag byte follows
                    moreTagBytes = TLV[nextPos] & 0x80;
                    // increase the counter of bytes of TagID
                    tagBytesReaded++;
                } while (moreTagBytes == 0x80);
            }

            // Ends parsing because no more TLV objects to be parsed
            if (firstByte == 0xF) {
                break;
            }

            // insert tag object in TLV object
            Tag t = new Tag(tagValue);

            // Now, let's get the length:
            int lengthPos = pos + tagBytesReaded;
            byte lengthByte = TLV[lengthPos];
            int valueLength;

            //size of length's field in bytes
            int lenghtFieldSizeBytes = 1;

            //if bit 7 of the first length byte is set, the following bytes hold the length
            if ((lengthByte & 0x80) == 0x80) {
                int lengthLengthFieldSize = (lengthByte & 0x7F);
                valueLength = 0;

                for (int i = 1; i <= lengthLengthFieldSize; i++) {
                    valueLength = (valueLength << 8) + BinaryUtil.ubyteToInt(TLV[lengthPos + i]);
                    //increase the total length of TLV Object because these bytes belong to len field
                    lenghtFieldSizeBytes = lenghtFieldSizeBytes + 1;
                }
            }
            else {
                //length is in the first byte itself
                valueLength = (lengthByte & 0x7F);
            }

            pos = lengthPos + lenghtFieldSizeBytes;

            TLVObject tlv = new TLVObject(firstByte, t, tagBytesReaded,
                    valueLength, lenghtFieldSizeBytes);

            // TLVObject with children
            int newStartPosition = 0;
            if (tlv.isConstructed()) {

                byte[] completeTLV = new byte[tlv.getvLength()];
                System.arraycopy(TLV, pos, completeTLV, 0,
                        Math.min(TLV.length - pos, tlv.getvLength()));
                tlv.setData(completeTLV);

                // children are decoded only from the bytes actually available
                byte[] constructedTLV = new byte[(TLV.length - pos) < tlv.getvLength()
                        ? (TLV.length - pos) : tlv.getvLength()];
                System.arraycopy(TLV, pos, constructedTLV, 0, constructedTLV.length);

                tlv.constructedTLVObject = decode(constructedTLV);
                newStartPosition = tlv.getConstructedTLVLength()+pos;
            } else { // this tlv has no children, only tag, length and value
                byte[] value = new byte[tlv.getvLength()];
                System.arraycopy(TLV, pos, value, 0, value.length);

                tlv.setData(value);
                newStartPosition = tlv.getvLength() + pos;
            }
            pos = newStartPosition;
            // add TLVObject to return list
            lstDecodedTlvResults.add(tlv);
        }
        return lstDecodedTlvResults;
    }

    /**
     * Encode a TLVObject. If TLVObject is a primitive, its raw data is encoded; if it is a
     * constructed one, its children are serialized.
     *
     * @param tlv the object to encode
     * @return [tag, length, value], or null if tlv is null
     */
    public static byte[] encode(TLVObject tlv) {

        if (tlv == null)
            return null;

        if (tlv.isConstructed()) {
            // Has no children, but it has data (primitive like)
            if (tlv.getRawData() != null && tlv.getRawData().length != 0
                    && (tlv.getConstrustedTLV() == null || tlv.getConstrustedTLV().size() == 0))
                return encode(tlv.getTag().description, tlv.getRawData());

            // Has children but has no data (construction)
            return encode(tlv.getTag().description, encode(tlv.getConstrustedTLV()));
        }
        return encode(tlv.getTag().description, tlv.getRawData());
    }

    /**
     * Encode a list of TLV objects. If TLVObject is a primitive, its raw data is encoded; if it
     * is a constructed one, its children are serialized.
     *
     * @param TLVObjects the objects to encode
     * @return the concatenated [tag, length, value] of all objects
     */
    public static byte[] encode(List<TLVObject> TLVObjects) {
        byte[] toReturn;
        byte[] currentObjectBuffer;

        ArrayList<Byte> bufferedData = new ArrayList<Byte>();

        for (TLVObject currentObject : TLVObjects) {
            if (currentObject.isConstructed()) {
                // Has no children, but it has data (primitive like)
                if (currentObject.getRawData() != null
                        && currentObject.getRawData().length != 0
                        && (currentObject.getConstrustedTLV() == null || currentObject
                        .getConstrustedTLV().size() == 0)) {
                    currentObjectBuffer = encode(currentObject.getTag()
                            .description, currentObject.getRawData());
                } else {
                    // Has children but has no data (construction)
                    currentObjectBuffer = encode(currentObject.getTag()
                            .description, encode(currentObject
                            .getConstrustedTLV()));
                }
            } else {
                currentObjectBuffer = encode(currentObject.getTag()
                        .description, currentObject.getRawData());
            }
            if (currentObjectBuffer == null) continue;
            for (byte b : currentObjectBuffer)
                bufferedData.add(b);
        }

        toReturn = new byte[bufferedData.size()];
        for (int i = 0; i < toReturn.length; i++)
            toReturn[i] = bufferedData.get(i);

        return toReturn;
    }


    /**
     * Encode a tag and its value bytes as a TLV object.
     *
     * @param tag
     * @param data
     * @return [tag, length, value], or null if tag or data is null
     */
    public static byte[] encode(Description tag, byte[] data) {
        // Check given TLVObject object and data
        if ((tag == null) || (data == null))
            return null;

        ArrayList<Byte> bufferedData = new ArrayList<Byte>();
        byte[] array;

        //tag id first byte
        byte byte1 = (byte) ((tag.getTag() >> 24) & 0xFF);
        // Only adds byte1 to the flow when
        // byte1 is different than zero or array is not empty
        if ((byte1 != 0) || (bufferedData.size() != 0)) {
            bufferedData.add(byte1);
        }


        byte byte2 = (byte) ((tag.getTag() >> 16) & 0xFF);
        if ((byte2 != 0) || (bufferedData.size() != 0)) {
            bufferedData.add(byte2);
        }

        byte byte3 = (byte) ((tag.getTag() >> 8) & 0xFF);
        if ((byte3 != 0) || (bufferedData.size() != 0)) {
            bufferedData.add(byte3);
        }

        byte byte4 = (byte) (tag.getTag() & 0xFF);
        if ((byte4 != 0) || (bufferedData.size() != 0)) {
            bufferedData.add(byte4);
        }
        int size = data.length;

        // Number of bytes used for the length in the long form
        int floor = size < 128 ? 0 : (size < 256 ? 1 : (size < 65536 ? 2 : (size < 16777216 ? 3 : 4)));

        // If greater than 0 then data is 128 bytes or more and the long form is used
        if (floor > 0) {
            // The first length byte has bit 7 set and holds the count of length bytes
            bufferedData.add((byte) (floor + 128));

            // Length bytes, most significant first
            for (int i = floor; i > 0; i--) {
                bufferedData.add((byte) ((size >> ((i - 1) * 8)) & 0xFF));
            }
        // Data is less than 2^7, the length fits in a single byte
        } else {
            bufferedData.add((byte) (size & 0xFF));
        }

        // Serialize both size and data in the array
        array = new byte[bufferedData.size() + data.length];
        for (int i = 0; i < bufferedData.size(); i++) {
            array[i] = bufferedData.get(i);
        }

        // Now add the complete data after the tag and length bytes
        System.arraycopy(data, 0, array, bufferedData.size(), data.length);

        return array;
    }
}

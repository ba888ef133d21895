/*
 * Holds a reader configuration snapshot (timestamp, software and firmware versions, PIN-bypass
 * support, software update info and named commands) behind plain getters. serializeCommands turns
 * the command map into bytes: a one-byte count, then for each entry its name followed by the
 * command's own serialized form. Checked I/O errors from that process leave the method unwrapped
 * through rethrow.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration;

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

public final class ReaderConfigurationImpl implements ReaderConfiguration {

    public final long timestamp;

    public final String softwareVersion;

    public final String firmwareVersion;

    public final PinByPassSupported pinByPassSupport;

    public final ReaderSoftwareUpdate softwareUpdate;

    public final Map<String, NamedCommand> namedCommands;

    public ReaderConfigurationImpl(long timestamp, String softwareVersion, String firmwareVersion, PinByPassSupported pinByPassSupport, ReaderSoftwareUpdate softwareUpdate, Map<String, ? extends NamedCommand> namedCommands) {
        this.timestamp = timestamp;
        this.softwareVersion = softwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.pinByPassSupport = pinByPassSupport;
        this.softwareUpdate = softwareUpdate;
        // The caller's map is stored as is, with no copy, so later changes to it show up here and
        // in serializeCommands.
        this.namedCommands = (Map<String, NamedCommand>) namedCommands;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public Map<String, NamedCommand> getNamedCommands() {
        return namedCommands;
    }

    @Override
    public PinByPassSupported getPinByPassSupport() {
        return pinByPassSupport;
    }

    @Override
    public ReaderSoftwareUpdate getSoftwareUpdate() {
        return softwareUpdate;
    }

    @Override
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public byte[] serializeCommands() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(bytes);
            // The count takes a single byte, so only the low eight bits of the size are written;
            // the format holds at most 255 entries for the count to match.
            os.writeByte(namedCommands.size());
            for (Map.Entry<String, NamedCommand> entry : namedCommands.entrySet()) {
                String name = entry.getKey();
                final NamedCommand command = entry.getValue();
                // writeUTF adds a two-byte length prefix, and a name whose encoded form exceeds
                // 65535 bytes fails with an IOException. Entries are written in the map's own
                // iteration order.
                os.writeUTF(name);
                command.serialize(os);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without wrapping or declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object reaches the caller
        // unchanged.
        throw (T) thrown;
    }

}

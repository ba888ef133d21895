/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.comms;

import com.obdatra.sdk.android.terminal.miura.events.MpiEvents;
import com.obdatra.sdk.android.terminal.miura.tlv.CardData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One session with the terminal: a request is one line "COMMAND arg…", its answer one line
 * "OK …" or "ERR code". Lines "EVT CARD …" and "EVT KEY n" are unsolicited events, handed to the
 * event handlers by the reader thread as they arrive.
 */
public class MpiProtocolSession {
    private static final long ANSWER_TIMEOUT_SECONDS = 90;
    private final Connector connector;
    private final MpiEvents events;
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final Thread reader;
    private volatile boolean open = true;

    public MpiProtocolSession(Connector connector, MpiEvents events) throws IOException {
        this.connector = connector;
        this.events = events;
        BufferedReader in = new BufferedReader(new InputStreamReader(connector.getInputStream(), StandardCharsets.UTF_8));
        reader = new Thread(() -> readLoop(in), "mpi-session-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop(BufferedReader in) {
        while (open) {
            String line;
            try {
                line = in.readLine();
            } catch (IOException e) {
                if (!open) return;
                // A pipe whose writing thread has ended reports an error until it is written again.
                try { Thread.sleep(20); } catch (InterruptedException ie) { return; }
                continue;
            }
            if (line == null) return;
            if (line.startsWith("EVT CARD ")) {
                events.CardStatusChanged.notify(CardData.parse(line.substring(9)));
            } else if (line.startsWith("EVT KEY ")) {
                events.KeyPressed.notify(Integer.parseInt(line.substring(8).trim()));
            } else {
                answers.add(line);
            }
        }
    }

    /** Sends one request and waits for its answer; null when the terminal does not answer. */
    public synchronized String[] call(String command) {
        if (!open) return null;
        try {
            OutputStream out = connector.getOutputStream();
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = answers.poll(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return answer == null ? null : answer.split(" ", -1);
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
        reader.interrupt();
    }
}

/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.api.utils;

public class DisplayTextUtils {
    /** Width of the terminal's text display in characters. */
    public static final int LINE_WIDTH = 21;

    /** Centres each line of the text on the display. */
    public static String getCenteredText(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int pad = Math.max(0, (LINE_WIDTH - line.length()) / 2);
            for (int p = 0; p < pad; p++) sb.append(' ');
            sb.append(line);
            if (i < lines.length - 1) sb.append('\n');
        }
        return sb.toString();
    }
}

package com.alriren.midioutput;

/**
 * Formats MIDI bytes as text for Unity.
 */
public class MidiPrinter {
    /**
     * The count bytes from offset as two-digit upper-case hex numbers separated by single
     * spaces, e.g. "93 3C 64".
     */
    public static String formatMessage(byte[] data, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            if (i > offset) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}

/*
 * Builds a framed text table, then logs it at info level as one message. The message has a dashed
 * border line, the title cell, another border, one "key: value" cell per row and a closing border.
 * Too-long cell text is cut so every line is width characters.
 */
package com.syroren.im._internals.shared;

import com.syroren.im._internals.log.Log;

/**
 * Logs a titled two-column table framed with ASCII characters, width characters wide.
 */
public final class AsciiTable {

    private AsciiTable() {
    }

    public static void log(int width, String title, String[][] rows) {
        // For width 20 the border is "+" plus 18 dashes plus "+". A width below 2 gives just "++".
        String line = "+" + repeat('-', width - 2) + "+";
        StringBuilder sb = new StringBuilder("\n").append(line).append('\n');
        sb.append(cell(title, width)).append('\n').append(line).append('\n');
        for (String[] row : rows) {
            // Each row needs at least two elements. Only the first two are shown.
            sb.append(cell(row[0] + ": " + row[1], width)).append('\n');
        }
        sb.append(line);
        Log.i("AsciiTable", sb.toString());
    }

    private static String cell(String text, int width) {
        // Four characters go to "| " and " |". With width 20, text longer than 16 characters is
        // cut to 16, and shorter text is padded with spaces to 16.
        int room = Math.max(width - 4, 0);
        if (text.length() > room) {
            text = text.substring(0, room);
        }
        return "| " + text + repeat(' ', room - text.length()) + " |";
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }
}

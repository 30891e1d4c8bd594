/*
 * Formats message ids from a timestamp and a uuid.
 */
package com.syroren.im._internals.shared.statis;

import java.util.Locale;

public final class Util {

    private Util() {
    }

    /**
     * Message id that sorts as text by timestamp, then by uuid.
     */
    public static String getMsgId(long timestamp, String uuid) {
        // The timestamp is zero-padded to 19 digits, the length of the largest long, so text order
        // equals numeric order for non-negative values. For example, 42 and "ab" give
        // "0000000000000000042_ab".
        return String.format(Locale.US, "%019d_%s", timestamp, uuid);
    }
}

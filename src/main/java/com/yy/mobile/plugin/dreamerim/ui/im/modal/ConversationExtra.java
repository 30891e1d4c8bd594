/*
 * Splits a conversation extra string into an optional numeric id and the text after the first
 * slash.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.modal;

public final class ConversationExtra {

    public final Long numericId;

    public final String suffix;

    private ConversationExtra(Long numericId, String suffix) {
        this.numericId = numericId;
        this.suffix = suffix;
    }

    /**
     * Returns null for null input, or for a slash-free string that isn't all digits. Example: "42"
     * gives id 42 with a null suffix, "7/ab/c" gives 7 and "ab/c", and "/x" gives a null id and
     * "x".
     */
    public static ConversationExtra parse(String extra) {
        if (extra == null) return null;
        int slashPos = extra.indexOf('/');
        if (slashPos < 0) {
            if (extra.matches("\\d+")) {
                return new ConversationExtra(Long.parseLong(extra), null);
            }
            return null;
        }

        String numericIdString = extra.substring(0, slashPos);
        String suffix = extra.substring(slashPos + 1);

        Long numericId = null;
        if (!numericIdString.isEmpty()) {
            numericId = Long.parseLong(numericIdString);
        }

        return new ConversationExtra(numericId, suffix);
    }
}

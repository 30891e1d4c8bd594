// Stand-in for the host's channel ticket ("channel://sid[/subSid]" in a text, a link into a live channel).
package com.yy.mobile.richtext;

import java.util.regex.Pattern;

public class ChannelAirTicket {

    public static final Pattern PATTERN = Pattern.compile("channel://(\\d+)(?:/(\\d+))?");

    /** A ticket being sent. */
    public static class SendInfo {
        public long sid;
        public long subSid;
    }

    /** A ticket shown in a text, as its click listener gets it. */
    public static class Span {
        private final long sid;
        private final long subSid;

        public Span(long sid, long subSid) {
            this.sid = sid;
            this.subSid = subSid;
        }

        public long getSid() {
            return sid;
        }

        public long getSubSid() {
            return subSid;
        }
    }
}

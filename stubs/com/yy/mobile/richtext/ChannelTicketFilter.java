// Stand-in for the host rich-text filter of channel tickets: ticket icon, a tap gives listeners a ChannelAirTicket.Span.
package com.yy.mobile.richtext;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import java.util.regex.Matcher;

public class ChannelTicketFilter extends RichTextFilter {

    private final int drawableRes;

    public ChannelTicketFilter(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    @Override
    public void parseSpannable(Context context, Spannable spannable, int maxNumber) {
        for (Object old : spannable.getSpans(0, spannable.length(), Object.class)) {
            if (old instanceof TicketSpan || old instanceof TicketIcon) {
                spannable.removeSpan(old);
            }
        }
        Matcher m = ChannelAirTicket.PATTERN.matcher(spannable);
        for (int count = 0; count < maxNumber && m.find(); count++) {
            long sid = Long.parseLong(m.group(1));
            long subSid = m.group(2) != null ? Long.parseLong(m.group(2)) : sid;
            spannable.setSpan(new TicketIcon(context, drawableRes), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new TicketSpan(new ChannelAirTicket.Span(sid, subSid)), m.start(), m.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static class TicketIcon extends ImageSpan {
        TicketIcon(Context context, int drawableRes) {
            super(context, drawableRes);
        }
    }

    private class TicketSpan extends ClickableSpan {
        private final ChannelAirTicket.Span ticket;

        TicketSpan(ChannelAirTicket.Span ticket) {
            this.ticket = ticket;
        }

        @Override
        public void onClick(View widget) {
            for (KeyConfig config : keyConfigs.values()) {
                if (config instanceof RichTextListeners.OnSpanClickListener) {
                    ((RichTextListeners.OnSpanClickListener) config).onSpanClick(widget, ticket);
                }
            }
        }
    }
}

// Stand-in for the host rich-text filter of group tickets ("group://gid"): shows the ticket icon over each.
package com.yy.mobile.richtext;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupTicketFilter extends RichTextFilter {

    private static final Pattern PATTERN = Pattern.compile("group://(\\d+)");

    private final int drawableRes;

    public GroupTicketFilter(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    @Override
    public void parseSpannable(Context context, Spannable spannable, int maxNumber) {
        for (GroupIcon old : spannable.getSpans(0, spannable.length(), GroupIcon.class)) {
            spannable.removeSpan(old);
        }
        Matcher m = PATTERN.matcher(spannable);
        for (int count = 0; count < maxNumber && m.find(); count++) {
            spannable.setSpan(new GroupIcon(context, drawableRes), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static class GroupIcon extends ImageSpan {
        GroupIcon(Context context, int drawableRes) {
            super(context, drawableRes);
        }
    }
}

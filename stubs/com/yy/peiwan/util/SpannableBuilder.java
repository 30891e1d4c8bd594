// Stand-in for the host's builder of styled text: each part with its text size and colour resources.
package com.yy.peiwan.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

public class SpannableBuilder {

    private final Context context;
    private final SpannableStringBuilder text = new SpannableStringBuilder();

    private SpannableBuilder(Context context) {
        this.context = context;
    }

    public static SpannableBuilder create(Context context) {
        return new SpannableBuilder(context);
    }

    public SpannableBuilder append(String part, int dimenRes, int colorRes) {
        int start = text.length();
        text.append(part);
        int end = text.length();
        text.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(dimenRes)), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public Spannable build() {
        return text;
    }
}

// Stand-in for the host rich-text filter of emoticons: codes "/e01".."/e16" drawn as emoji, or replaced by a text.
package com.yy.mobile.richtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonFilter extends RichTextFilter {

    private static final String[] GLYPHS = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE22",
            "\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDE34", "\uD83D\uDE09", "\uD83D\uDE1C", "\uD83D\uDE4F",
            "\uD83D\uDC4D", "\uD83D\uDC4F", "\u2764\uFE0F", "\uD83C\uDF39"};
    private static final Pattern PATTERN = Pattern.compile("/e(0[1-9]|1[0-6])");

    /** The emoticon codes, in panel order. */
    public static List<String> codes() {
        String[] codes = new String[GLYPHS.length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = String.format("/e%02d", i + 1);
        }
        return Arrays.asList(codes);
    }

    /** The emoji drawn for a code. */
    public static String glyph(String code) {
        return GLYPHS[Integer.parseInt(code.substring(2)) - 1];
    }

    /** text with each emoticon code replaced by replacement (codes left as they are when replacement is null). */
    public static String replaceEmoticons(String text, String replacement) {
        if (text == null || replacement == null) {
            return text;
        }
        return PATTERN.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
    }

    @Override
    public void parseSpannable(Context context, Spannable spannable, int maxNumber) {
        for (GlyphSpan old : spannable.getSpans(0, spannable.length(), GlyphSpan.class)) {
            spannable.removeSpan(old);
        }
        Matcher m = PATTERN.matcher(spannable);
        for (int count = 0; count < maxNumber && m.find(); count++) {
            spannable.setSpan(new GlyphSpan(glyph(m.group())), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Draws the emoji in place of the code. */
    public static class GlyphSpan extends ReplacementSpan {
        private final String glyph;

        GlyphSpan(String glyph) {
            this.glyph = glyph;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return Math.round(paint.measureText(glyph));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                         Paint paint) {
            canvas.drawText(glyph, x, y, paint);
        }
    }
}

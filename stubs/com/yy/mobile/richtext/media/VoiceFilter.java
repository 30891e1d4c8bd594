// Stand-in for the host rich-text filter of voice tags "[dyvoice]url[/dyvoice]": taps go to the media click listener.
package com.yy.mobile.richtext.media;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.List;
import java.util.regex.Pattern;

public class VoiceFilter extends MediaFilter {

    static final Pattern PATTERN = buildPattern("[dyvoice]", "[/dyvoice]");

    @Override
    public void parseSpannable(Context context, Spannable spannable, int maxNumber) {
        for (VoiceSpan old : spannable.getSpans(0, spannable.length(), VoiceSpan.class)) {
            spannable.removeSpan(old);
        }
        String text = spannable.toString();
        List<MediaInfo> infos = matchMediaInfos(text, PATTERN.matcher(text), "[dyvoice]", "[/dyvoice]");
        for (int i = 0; i < infos.size() && i < maxNumber; i++) {
            MediaInfo info = infos.get(i);
            info.index = i;
            spannable.setSpan(new VoiceSpan(info), info.start, info.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private class VoiceSpan extends ClickableSpan {
        private final MediaInfo info;

        VoiceSpan(MediaInfo info) {
            this.info = info;
        }

        @Override
        public void onClick(View widget) {
            if (mediaClickListener != null) {
                mediaClickListener.onMediaClick(widget, info);
            }
        }
    }
}

// Stand-in for the host rich-text base of media filters: finds "[open]content[/close]" tags, keeps the tap listener.
package com.yy.mobile.richtext.media;

import android.view.View;

import com.yy.mobile.richtext.RichTextFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MediaFilter extends RichTextFilter {

    public interface OnMediaClickListener {
        void onMediaClick(View view, MediaInfo info);
    }

    /** One media tag in a text: its range, its content (URL or path), and the upload progress (-1 failed, 0 uploading). */
    public static class MediaInfo {
        public int index;
        public int start;
        public int end;
        public int progress = 100;
        public String content;
        public Object tag;
    }

    public OnMediaClickListener mediaClickListener;

    protected static Pattern buildPattern(String open, String close) {
        return Pattern.compile(Pattern.quote(open) + "(.*?)" + Pattern.quote(close));
    }

    public static List<MediaInfo> matchMediaInfos(String text, Matcher matcher, String open, String close) {
        List<MediaInfo> infos = new ArrayList<>();
        while (matcher.find()) {
            MediaInfo info = new MediaInfo();
            info.start = matcher.start();
            info.end = matcher.end();
            info.content = text.substring(info.start + open.length(), info.end - close.length());
            infos.add(info);
        }
        return infos;
    }

    public boolean isNetworkImage(String content) {
        return content != null && (content.startsWith("http://") || content.startsWith("https://"));
    }
}

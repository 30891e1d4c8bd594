// Stand-in for the host rich-text matcher of media tags (image "[dyimg]…[/dyimg]" or voice "[dyvoice]…[/dyvoice]").
package com.yy.mobile.richtext.media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaMatcher {

    private static final Pattern PATTERN = Pattern.compile("\\[dyimg\\].*?\\[/dyimg\\]|\\[dyvoice\\].*?\\[/dyvoice\\]");

    public static boolean isMatch(String text) {
        return text != null && PATTERN.matcher(text).find();
    }

    public static Matcher getMatcher(String text) {
        return PATTERN.matcher(text);
    }
}

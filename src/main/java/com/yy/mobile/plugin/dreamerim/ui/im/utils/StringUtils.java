/*
 * Produces text for a conversation list. getMessageSummary gives a one-line summary of a message
 * chosen by its content type. formatRelativeTime gives a timestamp that widens from just-now and
 * minutes-ago to same-day, same-week and full-date forms. All dates are formatted in the default
 * time zone with a Chinese locale.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.utils;

import android.text.TextUtils;

import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.chat.contents.Text;
import com.yy.mobile.plugin.dreamerim.ui.im.modal.CustomChatContent;
import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysTextChatContent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class StringUtils {

    public static String getMessageSummary(Message message) {
        Content content = message.getContent();
        if (content instanceof Text) {
            return ((Text) content).getText();
        } else if (content instanceof Image) {
            return "[图片]";
        } else if (content instanceof Audio) {
            return "[语音]";
        } else if (content instanceof CustomChatContent) {
            return "[自定义消息]";
        } else if (content instanceof SysTextChatContent) {
            // System text falls back from title to message to a picture label. If all three are
            // empty, it falls through to the unknown-type label.
            SysTextChatContent textContent = (SysTextChatContent) content;
            if (!TextUtils.isEmpty(textContent.getTitle())) {
                return textContent.getTitle();
            }
            if (!TextUtils.isEmpty(textContent.getMsg())) {
                return textContent.getMsg();
            }
            if (!TextUtils.isEmpty(textContent.getPic())) {
                return "[官方消息图片]";
            }
        }
        return "[未知类型消息]";
    }

    public static String formatRelativeTime(long time) {
        long curTime = System.currentTimeMillis();
        long dis = curTime - time;
        if (dis < 0) {
            // Times after now skip the relative labels and show month/day and time.
            return formatDate("MM/dd HH:mm", time);
        }
        if (dis < 60 * 1000) {
            return "刚刚";
        }
        if (dis < 5 * 60 * 1000) {
            // Covers one to under five minutes; for example, dis of 150000 ms gives 2.
            int minutes = (int)(dis / 60 / 1000);
            return minutes + "分钟前";
        }
        String curDate = formatDate("yy/MM/dd", curTime);
        String timeDate = formatDate("yy/MM/dd", time);
        // Same day is decided by comparing the formatted yy/MM/dd strings, so it follows the local
        // zone.
        if (curDate.equals(timeDate)) {
            // The prefix goes into the pattern as literal text, which works because only ASCII
            // letters are pattern letters.
            return formatDate((isMorning(time) ? "上午" : "下午") + "HH:mm", time);
        }

        long dayMillis = 24 * 60 * 60 * 1000L;
        // The day count divides epoch millis into UTC days, not local dates, so near local
        // midnight it can differ by one from the calendar. Fewer than 7 days shows the weekday and
        // time.
        if (curTime / dayMillis - time / dayMillis < 7) {
            return formatDate("E HH:mm", time);
        }
        return formatDate("yy/MM/dd", time);
    }

    private static String formatDate(String formatStr, long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(time);
        Date d = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat(formatStr, Locale.CHINESE);
        return format.format(d);
    }

    private static boolean isMorning(long time) {
        Calendar calendar = Calendar.getInstance();
        // Uses the default calendar zone, which matches the default zone set explicitly in
        // formatDate.
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.AM_PM) == Calendar.AM;
    }

}

/*
 * Keeps one lazily created shared instance that maps rich-text features to filters, which add
 * spans to text. The constructor registers five filters, and any feature without one is skipped.
 * applyFeatures runs only the requested features, with no count limit. applyFeatureSpans runs
 * every registered filter, with an optional limit and target. The config setters forward to a
 * registered filter.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.media.ImageFilter;
import com.yy.mobile.richtext.RichTextFilter;
import com.yy.mobile.richtext.EmoticonFilter;
import com.yy.mobile.richtext.GroupTicketFilter;
import com.yy.mobile.richtext.ChannelTicketFilter;
import com.yy.mobile.richtext.media.VoiceFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * im rich text
 *
 */
public class RichTextManager {

    private static RichTextManager instance;
    /**
     * Filled only in the constructor, with five of the nine features. VIPEMOTICON, NUMBER,
     * NOBLEEMOTION and NOBLEGIFEMOTION have no entry, so their lookups return null.
     */
    private Map<Feature, RichTextFilter> featureFilters = new HashMap<Feature, RichTextFilter>();

    public static enum Feature {
        EMOTICON(0) ,    //表情图文
        CHANNELAIRTICKET(1), //频道飞机票
        GROUPTICKET(2),
        IMAGE(3),
        VOICE(4),//语音
        VIPEMOTICON(5),//vip表情
        NUMBER(6) ,
        NOBLEEMOTION(7),
        NOBLEGIFEMOTION(8),

        ;

        /**
         * Each value equals the constant's position in the declaration, from 0 to 8.
         */
        private int value;

        private Feature(int value) {
            this.value = value;
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Synchronized so that racing first calls create one shared instance. The public constructor
     * can still make separate ones.
     */
    public static synchronized RichTextManager getInstance() {
        if (instance == null) {
            instance = new RichTextManager();
        }
        return instance;
    }

    public RichTextManager() {
        featureFilters.put(Feature.IMAGE, new ImageFilter());
        featureFilters.put(Feature.CHANNELAIRTICKET, new ChannelTicketFilter(R.drawable.icon_channel_ticket));
        featureFilters.put(Feature.GROUPTICKET, new GroupTicketFilter(R.drawable.icon_channel_ticket));

        featureFilters.put(Feature.EMOTICON, new EmoticonFilter());
        featureFilters.put(Feature.VOICE,new VoiceFilter());
    }

    public Spannable applyFeatures(Context context, CharSequence charSequence, List<Feature> features) {
        Spannable spannable = null;
        // A Spannable input is changed in place and returned. Any other CharSequence is copied
        // into a new SpannableString.
        if (charSequence instanceof Spannable) {
            spannable = (Spannable) charSequence;
        } else {
            spannable = new SpannableString(charSequence);
        }

        // Filters run in the order of the caller's list; a feature listed twice runs its filter
        // twice.
        for (Feature feature : features) {
            RichTextFilter filter = featureFilters.get(feature);
            if (filter != null) {
                filter.parseSpannable(context, spannable, Integer.MAX_VALUE);
            }
        }
        return spannable;
    }

    /**
     *
     * @param context
     * @param charSequence
     * @param maxNumber 一个span出现的数量
     * @param target 目标span
     * @return the input when it is Spannable, else a new SpannableString with the spans
     */
    public Spannable applyFeatureSpans(Context context,CharSequence charSequence,int maxNumber,Object target) {
        Spannable spannable = null;
        if (charSequence instanceof Spannable) {
            spannable = (Spannable) charSequence;
        } else {
            spannable = new SpannableString(charSequence);
        }
        // HashMap iteration order is not defined, so the filters run in no set order.
        for (Map.Entry<Feature, RichTextFilter> entry : featureFilters.entrySet()) {
            RichTextFilter filter = entry.getValue();
            // Zero or a negative limit means no limit; for example, 0 becomes Integer.MAX_VALUE.
            if(maxNumber <= 0) maxNumber = Integer.MAX_VALUE;
            // A null target selects plain parsing; otherwise the filter parses against that
            // target.
            if(target == null)
                filter.parseSpannable(context, spannable, maxNumber);
            else
                filter.parseSpannableWithTarget(context, spannable, maxNumber,target);
        }
        return spannable;
    }

    public void setFeatureConfig(Feature feature, RichTextFilter.Config config, String value) {
        // Features without a registered filter, such as NUMBER, are silently ignored.
        RichTextFilter filter = featureFilters.get(feature);
        if (filter != null) {
            filter.setConfig(config, value);
        }
    }

    public void setFeatureValue(Feature feature, RichTextFilter.KeyConfig keyConfig, String value) {
        RichTextFilter filter = featureFilters.get(feature);
        if (filter != null) {
            filter.setKeyConfig(keyConfig, value);
        }
    }
}

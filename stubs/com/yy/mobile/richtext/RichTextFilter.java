// Stand-in for the host rich-text filter base: marks its codes in a Spannable with spans; keeps listeners per key.
package com.yy.mobile.richtext;

import android.content.Context;
import android.text.Spannable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RichTextFilter {

    /** A listener or setting given to a filter with setConfig. */
    public interface Config {
    }

    /** A listener or setting given to a filter with setKeyConfig. */
    public interface KeyConfig {
    }

    private final Map<String, Config> configs = new ConcurrentHashMap<>();
    protected final Map<String, KeyConfig> keyConfigs = new ConcurrentHashMap<>();

    /** Marks at most maxNumber codes of this filter in spannable. */
    public abstract void parseSpannable(Context context, Spannable spannable, int maxNumber);

    /** Same as parseSpannable; target travels with the spans where a filter keeps it. */
    public void parseSpannableWithTarget(Context context, Spannable spannable, int maxNumber, Object target) {
        parseSpannable(context, spannable, maxNumber);
    }

    public void setConfig(Config config, String key) {
        configs.put(key, config);
    }

    public void setKeyConfig(KeyConfig config, String key) {
        keyConfigs.put(key, config);
    }
}

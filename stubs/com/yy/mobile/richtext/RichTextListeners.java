// Stand-in for the host rich-text listener types given to filters.
package com.yy.mobile.richtext;

import android.view.View;

public class RichTextListeners {

    public interface OnSendListener extends RichTextFilter.Config {
        void onSend(Object data);
    }

    public interface OnSpanClickListener extends RichTextFilter.KeyConfig {
        void onSpanClick(View view, Object data);
    }
}

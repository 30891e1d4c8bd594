/*
 * Shows chat text in a TextView and puts a line break after the first media match found by
 * MediaMatcher. Styling is left to a TextWatcher that is registered once in the constructor. On
 * every text change that watcher asks RichTextManager to add its feature spans using the current
 * maxLines and extraData, so spans are rebuilt whenever setText or setRichText replaces the text.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.wrap;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.RichTextManager;
import com.yy.mobile.richtext.media.MediaMatcher;

import java.util.regex.Matcher;

public class RichTextWrapper {
    private int maxLines = Integer.MAX_VALUE;
    private Object extraData;

    private TextView textView;

    /**
     * When shouldSetMovementMethod is true, LinkMovementMethod makes clickable spans in the text
     * respond to taps.
     */
    public RichTextWrapper(final TextView view, boolean shouldSetMovementMethod) {
        this.textView = view;
        if (shouldSetMovementMethod) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        addTextWatcher();
    }

    public RichTextWrapper(final TextView view) {
        this(view, true);
    }

    public TextView getTextView() {
        return textView;
    }

    public void setText(final CharSequence plainText) {
        setRichText(plainText, null);
    }

    public void setRichText(final CharSequence plainText, Object extraData) {
        // Stored before setText because the watcher fires during setText and must pass this call's
        // extraData; setText passes null, which clears data from an earlier call.
        this.extraData = extraData;
        String text = plainText.toString();
        StringBuilder sb = new StringBuilder();
        if (MediaMatcher.isMatch(text)) {
            sb.reverse();
            Matcher mat = MediaMatcher.getMatcher(text);
            if (mat.find()) {
                // The text is cut at the end of the first match: with a tail of "abc" the view
                // shows the head, a newline, then "abc", and with nothing after the match only the
                // head is shown.
                String head = text.substring(0, mat.end());
                String tail = text.substring(mat.end(), text.length());
                if (TextUtils.isEmpty(tail)) {
                    sb.append(head);
                } else {
                    sb.append(head);
                    sb.append("\n");
                    sb.append(tail);
                }

            }

        } else {
            sb.append(text);
        }
        textView.setText(sb.toString());
    }

    private void addTextWatcher() {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                RichTextManager.getInstance().applyFeatureSpans(textView.getContext(), s, maxLines, extraData);
            }
        });
    }

}

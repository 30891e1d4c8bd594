/*
 * Voice-message row for sent messages: it fixes the view type to RIGHT_VOICE, which installs the
 * tap handler, and applies white text, a white thumb and the white playing animation with its
 * static fallback icon.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.rowvoice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.adapter.MessagesAdapter;

public class CIMChatSentRowVoicePlayerView extends CIMChatRowVoicePlayerView {
    @SuppressLint("WrongConstant")
    public CIMChatSentRowVoicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewType(MessagesAdapter.ViewType.RIGHT_VOICE);
        setTextColor(R.color.color_white);
        setThumbImage(R.drawable.ic_im_duration_thumb_white);
        setForegroundAnimation("im_audio_playing_white.svga", R.drawable.ic_im_audio_playing_white);
    }
}

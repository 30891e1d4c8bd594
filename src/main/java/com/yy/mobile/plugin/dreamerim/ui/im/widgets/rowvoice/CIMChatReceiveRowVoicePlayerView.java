/*
 * Voice-message row for received messages: it fixes the view type to LEFT_VOICE, which also
 * installs the tap handler, and applies dark text, a black thumb and the black playing animation
 * with its static fallback icon.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.rowvoice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.adapter.MessagesAdapter;

public class CIMChatReceiveRowVoicePlayerView extends CIMChatRowVoicePlayerView {

    @SuppressLint("WrongConstant")
    public CIMChatReceiveRowVoicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewType(MessagesAdapter.ViewType.LEFT_VOICE);
        setTextColor(R.color.color_1d1d1d);
        setThumbImage(R.drawable.ic_im_duration_thumb_black);
        setForegroundAnimation("im_audio_playing_black.svga", R.drawable.ic_im_audio_playing_black);
    }
}

/*
 * Voice-message bubble that shows a duration and a playing animation and, when tapped, plays its
 * message through the shared CIMChatRowVoicePlayer. bind loads a message's URL, uuid and duration
 * and reports whether it was played before. setViewType installs the tap handler, so subclasses
 * call it in their constructors. A tap needs both storage permissions, stops whatever is playing,
 * and then either ends, when this row was the one playing, or marks this message played and starts
 * it. The animation is shown at the tap and hidden by the completion listener.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.rowvoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Audio;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.yanzhenjie.permission.AndPermission;
import com.yy.mobile.EventHub;
import com.yy.mobile.event.PermissionRequestEvent;
import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.adapter.MessagesAdapter;

import org.jetbrains.annotations.NotNull;

public class CIMChatRowVoicePlayerView extends LinearLayout {

    boolean handled = false;
    private Context context;
    private String url;
    private int duration; // ms
    private ImageView durationThumb;
    private TextView durationText;
    private ImageView foregroundView;
    private SVGAImageView svgaView;
    private Integer viewType;
    private IRowVoicePlayerDelegate delegate;
    private Message message;
    private String uuid;
    private String svgaFile;

    public CIMChatRowVoicePlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public CIMChatRowVoicePlayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CIMChatRowVoicePlayerView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.widget_im_msg_voice, this);
        durationText = findViewById(R.id.audio_duration_tv);
        durationThumb = findViewById(R.id.audio_duration_thumb);
        svgaView = findViewById(R.id.audio_svga_view);
        foregroundView = findViewById(R.id.audio_forground_view);
    }

    /**
     * The click listener is installed only here; the base constructors do not call this.
     */
    @SuppressLint("WrongConstant")
    protected void setViewType(@MessagesAdapter.ViewType int viewType) {
        this.viewType = viewType;
        bindClickListener();
    }

    public void setDelegate(IRowVoicePlayerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The static foreground image shows while idle, and the SVGA animation parsed from svgaFile
     * replaces it during playback.
     */
    public void setForegroundAnimation(String svgaFile, int foregroundResId) {
        this.svgaFile = svgaFile;
        foregroundView.setImageResource(foregroundResId);
        foregroundView.setVisibility(VISIBLE);
        loadSvga();
    }

    public void setTextColor(int colorResId) {
        durationText.setTextColor(getResources().getColor(colorResId));
    }

    public void setThumbImage(int imageResId) {
        durationThumb.setImageResource(imageResId);
    }

    /**
     * The message content must be an Audio payload. Returns the stored played flag for the uuid,
     * and leaves the animation state as it was.
     */
    public boolean bind(Message message, @MessagesAdapter.ViewType int viewType) {
        this.viewType = viewType;
        this.message = message;
        Audio payload = (Audio) message.getContent();
        this.url = payload.url;
        this.uuid = message.getUuid();
        this.duration = payload.duration;
        updateDuration();
        return CIMChatRowVoicePlayer.getInstance(context).isPlayed(uuid);
    }

    private void updateDuration() {
        durationText.setText(this.getDuration());
    }

    public String getDuration() {
        // 125000 ms gives "2:05" and 45000 gives "45". Seconds are zero-padded after a minute,
        // and any remainder under a second is dropped.
        if (duration == -1) {
            // -1 is treated as an unknown duration and shows no text.
            return "";
        }
        int totalSeconds = this.duration / 1000;
        int minute = totalSeconds / 60;
        int second = totalSeconds % 60;
        return (minute > 0 ? minute + (second < 10 ? ":0" : ":") : "") + second;
    }

    private void loadSvga() {
        if (svgaFile == null) {
            return;
        }
        SVGAParser parser = new SVGAParser(getContext());
        // Parsing is asynchronous; until it completes, or if it fails, svgaView has no drawable,
        // so startAnimation has nothing to show.
        parser.parse(svgaFile, new SVGAParser.ParseCompletion() {
            @Override
            public void onComplete(@NotNull SVGAVideoEntity videoItem) {
                SVGADrawable drawable = new SVGADrawable(videoItem);
                svgaView.setImageDrawable(drawable);
                svgaView.setFillMode(SVGAImageView.FillMode.Forward);
                svgaView.setLoops(0);
                // clearsAfterStop makes the view drop its frame when stopAnimation runs, leaving
                // only the restored static image visible.
                svgaView.setClearsAfterStop(true);
            }

            @Override
            public void onError() {

            }
        });
    }

    private void showPlayingAnimation() {
        if (foregroundView != null) {
            foregroundView.setVisibility(INVISIBLE);
        }
        if (svgaView != null) {
            svgaView.startAnimation();
        }
    }

    private void hidePlayingAnimation() {
        if (foregroundView != null) {
            foregroundView.setVisibility(VISIBLE);
        }
        if (svgaView != null) {
            svgaView.stopAnimation();
        }
    }

    public int getViewType() {
        return viewType;
    }

    private void bindClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to Activity, so this view must be created with an Activity
                // context. Without the permissions the tap does nothing and must be repeated after
                // they are granted.
                if (!checkPermission((Activity) context)) {
                    return;
                }

                CIMChatRowVoicePlayer player = CIMChatRowVoicePlayer.getInstance(context);
                // Any playing voice is stopped first; stopPlayback calls the playing row's
                // listener, which hides that row's animation.
                if (player.isPlaying()) {
                    CIMChatRowVoicePlayer.getInstance(context).stopPlayback();
                    hidePlayingAnimation();
                    // Tapping the row that is playing works as a stop toggle and does not restart
                    // it.
                    if (player.getPlayingId().equals(uuid)) {
                        return;
                    }
                }
                // The message is marked played at the tap, before its download or playback
                // succeeds.
                player.setPlayed(uuid, true);
                player.playAudio(url, uuid, new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Also called if the download fails, if another row's tap replaces this
                        // request, or if stopIfPlaying halts it.
                        hidePlayingAnimation();
                    }
                });
                if (null != delegate) {
                    delegate.onVoiceClicked(message);
                }
                // The animation starts right away, while the file may still be downloading.
                showPlayingAnimation();
            }
        });
    }

    /**
     * Stops the shared player whichever row started it; that row's listener then hides its
     * animation.
     */
    public void stopIfPlaying() {
        if (CIMChatRowVoicePlayer.getInstance(context).isPlaying()) {
            CIMChatRowVoicePlayer.getInstance(context).stopPlayback();
        }
    }

    /**
     * Both external storage permissions must be granted; otherwise a PermissionRequestEvent for
     * this activity is posted to EventHub.
     */
    boolean checkPermission(Activity activity) {
        if (AndPermission.hasPermissions(activity,
                new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            return true;
        }
        EventHub.getDefault().post(new PermissionRequestEvent(true, activity));
        return false;
    }

    /**
     * Told after a tap has requested playback of the message, but not when the tap only stopped
     * this row.
     */
    public interface IRowVoicePlayerDelegate {
        void onVoiceClicked(Message message);
    }
}

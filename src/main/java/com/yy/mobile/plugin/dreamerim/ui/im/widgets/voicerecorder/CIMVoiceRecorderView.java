/*
 * A hold-to-talk voice recording panel that is driven by the touch events of a button it does not
 * own. The caller forwards each event to onPressToSpeakBtnTouch. A press starts the recorder, a
 * looping microphone animation and a one-second timer. Moving the finger above the button's top
 * edge swaps in a release-to-cancel hint. On release the recording is either discarded or stopped
 * and handed to the supplied callback. A screen-dim wake lock is held from start until stop,
 * cancel or a failed start, and the timer stops and delivers the recording by itself at 60
 * seconds.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.voicerecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syroren.im._internals.log.Log;
import com.opensource.svgaplayer.SVGADrawable;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;
import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.rowvoice.CIMChatRowVoicePlayer;
import com.yy.mobile.util.log.LogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.Observer;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * 语音录制控件
 *
 */
public class CIMVoiceRecorderView extends RelativeLayout {

    private static final String TAG = "CIMVoiceRecorderView";

    protected Context context;
    protected CIMVoiceRecorder voiceRecorder;

    protected PowerManager.WakeLock wakeLock;

    protected TextView hintText;
    private TextView recordingTimeText;
    /**
     * This handler is given to the recorder in initView, and any message it receives is only
     * logged with its what value.
     */
    protected Handler micHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int index = msg.what;
            LogUtil.info(TAG, "micImageHandler index=" + index);
        }
    };
    /**
     * This is replaced on every touch event, so the callback passed with the latest event is the
     * one that receives onRecordFinished, including from the timer's automatic stop.
     */
    private EaseVoiceRecorderCallback callback;
    /**
     * This is cleared in startRecording and set just before a recording is delivered. While it is
     * true, the release path shows no permission or too-short toast, so a release after the
     * 60-second auto-send stays quiet.
     */
    private boolean recordSent;
    private Disposable timerDisposable;
    /**
     * This is counted by updateTimer and zeroed by startTimer and stopTimer, independently of the
     * tick value the interval emits.
     */
    private int elapsedSeconds; // 时间计数
    private SVGAImageView micImage;

    public CIMVoiceRecorderView(Context context) {
        super(context);
        initView(context);
    }

    public CIMVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CIMVoiceRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @SuppressLint("InvalidWakeLockTag")
    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.cim_widget_voice_recorder, this);
        recordingTimeText = (TextView) findViewById(R.id.recording_time);  // 录音时间
        hintText = (TextView) findViewById(R.id.recording_hint);  // 话筒录音状态提示
        micImage = findViewById(R.id.mic_image);  // 话筒图标
        voiceRecorder = new CIMVoiceRecorder(micHandler);
        // The screen-dim lock keeps the screen on while recording. It is acquired in
        // startRecording and released by stopRecord, cancelRecording or the start failure path.
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
    }

    /**
     * 按住说话
     */
    public boolean onPressToSpeakBtnTouch(View v, MotionEvent event, EaseVoiceRecorderCallback recorderCallback) {
        this.callback = recorderCallback;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // startRecording catches its own failures, so this catch covers stopping playback,
                // pressing the button and starting the timer. On failure the button is shown
                // unpressed, but the event is still consumed.
                try {
                    // 如果正在播放语音，停止播放
                    CIMChatRowVoicePlayer voicePlayer = CIMChatRowVoicePlayer.getInstance(context);
                    if (voicePlayer.isPlaying()) {
                        voicePlayer.stopPlayback();
                    }
                    v.setPressed(true);
                    startRecording();
                    startTimer();
                } catch (Exception e) {
                    v.setPressed(false);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Event coordinates are relative to the button, so a negative Y means the finger
                // is above its top edge. The same test on ACTION_UP decides whether to cancel.
                if (event.getY() < 0) {
                    showLoosenCancelHint();
                } else {
                    showSlideCancelHint();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                // Stopping the timer first keeps the 60-second auto-stop from firing after the
                // finger has already ended the recording.
                stopTimer();
                // 手指离开按钮
                if (event.getY() < 0) {
                    cancelRecording();
                } else {
                    try {
                        // If the length is positive and not RECORD_FAILED, the recording is
                        // delivered. If it equals RECORD_FAILED, a permission toast is shown. Any
                        // other value, such as 0, gets the too-short toast.
                        int length = stopRecord();
                        if (length > 0 && length != CIMVoiceRecorder.RECORD_FAILED) {
                            // With no callback, the recording is stopped but neither delivered nor
                            // reported.
                            if (callback != null) {
                                recordSent = true;
                                callback.onRecordFinished(getVoiceFilePath(), length);
                            }
                        } else if (length == CIMVoiceRecorder.RECORD_FAILED) {
                            if (!recordSent) {
                                Toast.makeText(context, "无录音权限", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (!recordSent) {
                                Toast.makeText(context, "录音时间太短", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.error(TAG, "onPressToSpeakBtnTouch error " + e);
                        Toast.makeText(context, "发送失败，请检测服务器是否连接", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            // Other actions, such as ACTION_CANCEL, stop the timer and discard the recording, and
            // they return false.
            default:
                stopTimer();
                cancelRecording();
                break;
        }
        return false;
    }

    public void startRecording() {
        try {
            recordSent = false;
            wakeLock.acquire();
            setVisibility(View.VISIBLE);
            hintText.setText(getResources().getString(R.string.str_im_speak_slide_cancel));
            hintText.setBackgroundColor(Color.TRANSPARENT);
            // The recorder is started before the animation is loaded, so a failure here skips the
            // animation and takes the rollback in the catch below.
            voiceRecorder.startRecording();
            SVGAParser svgaParser = new SVGAParser(getContext());
            // The asset is parsed asynchronously. On success it loops without end and keeps its
            // drawable after stopAnimation. On error the microphone is simply left without
            // animation.
            svgaParser.parse("im_recording_big.svga", new SVGAParser.ParseCompletion() {
                @Override
                public void onComplete(@NotNull SVGAVideoEntity videoItem) {
                    Drawable drawable = new SVGADrawable(videoItem);
                    micImage.setImageDrawable(drawable);
                    micImage.setLoops(0);
                    micImage.setFillMode(SVGAImageView.FillMode.Backward);
                    micImage.setClearsAfterStop(false);
                    micImage.startAnimation();
                }

                @Override
                public void onError() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // This undoes the earlier steps: it releases the lock if held, discards the recording
            // and hides the panel before telling the user.
            if (wakeLock.isHeld())
                wakeLock.release();
            if (voiceRecorder != null)
                voiceRecorder.discardRecording();
            setVisibility(View.INVISIBLE);
            Toast.makeText(context, "录音失败，请重试！", Toast.LENGTH_SHORT).show();
            return;
        }

    }

    /**
     * The wake lock and the animation are always released, but discarding and hiding happen only
     * when the recorder reports that it is still recording.
     */
    public void cancelRecording() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (micImage != null) {
            micImage.stopAnimation();
        }
        try {
            if (voiceRecorder.isRecording()) {
                voiceRecorder.discardRecording();
                setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Log.d("CIMVoieRecorderView", e.getLocalizedMessage());
        }
    }

    /**
     * This is shared by release and the timer's auto-stop. It hides the panel and releases
     * resources before returning the recorder's length or failure code.
     */
    public int stopRecord() {
        setVisibility(View.INVISIBLE);

        if (micImage != null) {
            micImage.stopAnimation();
        }
        if (wakeLock.isHeld())
            wakeLock.release();
        return voiceRecorder.stopRecording();
    }

    /**
     * 开启计时器
     */
    private void startTimer() {
        elapsedSeconds = 0;
        recordingTimeText.setText("00:00");
        // Disposing any previous subscription before subscribing ensures that two intervals never
        // tick the same counter.
        stopTimer();  // 先停掉计时器，再重新开始
        Observable.interval(1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Long>() {
                @Override
                public void onSubscribe(Disposable d) {
                    timerDisposable = d;
                }

                @Override
                public void onNext(Long aLong) {
                    updateTimer(aLong);
                }

                @Override
                public void onError(Throwable e) {
                    stopTimer();
                }

                @Override
                public void onComplete() {
                    stopTimer();
                }
            });
    }

    /**
     * 停止计时器
     */
    private void stopTimer() {
        elapsedSeconds = 0;
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }

    /**
     * 更新录音时长
     */
    private void updateTimer(Long aLong) {
        // The emitted tick is ignored and the field is counted instead. For example, 7 shows as
        // "00:07", 42 as "00:42", and the 60th tick shows "00:60" just before stopping.
        elapsedSeconds++;
        if (recordingTimeText != null) {
            if (elapsedSeconds < 10) {
                recordingTimeText.setText("00:0" + elapsedSeconds);
            } else {
                recordingTimeText.setText("00:" + elapsedSeconds);
            }
        }
        // On the 60th tick the timer stops and the recording is delivered as on a normal release.
        // Unlike release, there is no too-short branch, and the toast appears only when a callback
        // exists.
        if (elapsedSeconds > 59) {  // 最大60秒
            stopTimer();
            int length = stopRecord();
            if (length > 0 && length != CIMVoiceRecorder.RECORD_FAILED) {
                if (callback != null) {
                    recordSent = true;
                    callback.onRecordFinished(getVoiceFilePath(), length);
                    Toast.makeText(context, "已达到最大时长", Toast.LENGTH_SHORT).show();
                }
            } else if (length == CIMVoiceRecorder.RECORD_FAILED) {
                Toast.makeText(context, "无录音权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showLoosenCancelHint() {
        // This hint is reverted by showSlideCancelHint, which sets the same text and transparent
        // background that startRecording begins with.
        hintText.setText(getResources().getString(R.string.str_im_speak_loosen_cancel));
        hintText.setBackgroundResource(R.drawable.cim_recording_text_hint_bg);
    }

    public void showSlideCancelHint() {
        hintText.setText(getResources().getString(R.string.str_im_speak_slide_cancel));
        hintText.setBackgroundColor(Color.TRANSPARENT);
    }

    public String getVoiceFilePath() {
        // This is read right after stopRecord, when the recording is delivered to the callback.
        return voiceRecorder.getVoiceFilePath();
    }

    public String getVoiceFileName() {
        return voiceRecorder.getVoiceFileName();
    }

    public interface EaseVoiceRecorderCallback {
        /**
         * 录音完毕
         */
        void onRecordFinished(String filePath, int length);
    }

}

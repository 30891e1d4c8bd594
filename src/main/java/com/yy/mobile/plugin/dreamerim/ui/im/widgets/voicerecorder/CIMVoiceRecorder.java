package com.yy.mobile.plugin.dreamerim.ui.im.widgets.voicerecorder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import com.yy.mobile.plugin.dreamerim.ui.im.utils.FileUtils;
import com.yy.mobile.util.log.LogUtil;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone to an AMR file in the current chat folder (FileUtils.initChatDir).
 * While recording, the mic level (0..13) is sent to the handler as Message.what every 100 ms.
 */
public class CIMVoiceRecorder {

    private static final String TAG = "CIMVoiceRecorder";
    /** stopRecording's result when nothing usable was recorded (no permission or recorder failure). */
    static final int RECORD_FAILED = 401;
    private static final int MAX_MIC_LEVEL = 13;

    private final Handler micHandler;
    private MediaRecorder recorder;
    private File voiceFile;
    private long startTime;
    private volatile boolean recording;

    public CIMVoiceRecorder(Handler micHandler) {
        this.micHandler = micHandler;
    }

    /**
     * Starts a new recording, discarding one still running. Throws when there is no chat folder or
     * the recorder cannot start (e.g. no microphone permission).
     */
    public void startRecording() throws IOException {
        if (recorder != null) {
            discardRecording();
        }
        File dir = FileUtils.getInstance().getChatDir();
        if (dir == null) {
            throw new IOException("chat folder not initialised");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        voiceFile = new File(dir, "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            LogUtil.error(TAG, "startRecording failed " + e);
            discardRecording();
            throw e;
        }
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        startMicLevelUpdates(recorder);
        LogUtil.info(TAG, "startRecording " + voiceFile);
    }

    private void startMicLevelUpdates(final MediaRecorder current) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording && recorder == current) {
                    try {
                        int level = MAX_MIC_LEVEL * current.getMaxAmplitude() / 32768;
                        micHandler.sendEmptyMessage(Math.min(level, MAX_MIC_LEVEL));
                        Thread.sleep(100);
                    } catch (InterruptedException | RuntimeException e) {
                        return;
                    }
                }
            }
        }, TAG).start();
    }

    /**
     * Stops recording. Returns the length in seconds (0 = shorter than a second, the file is
     * deleted), or 401 when nothing was recorded, also when not recording (start failed or
     * already stopped).
     */
    public int stopRecording() {
        if (recorder == null) {
            return RECORD_FAILED;
        }
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        boolean stopped = releaseRecorder();
        if (seconds < 1) {
            deleteVoiceFile();
            return 0;
        }
        if (!stopped || !voiceFile.isFile() || voiceFile.length() == 0) {
            LogUtil.error(TAG, "stopRecording: nothing recorded in " + voiceFile);
            deleteVoiceFile();
            return RECORD_FAILED;
        }
        LogUtil.info(TAG, "stopRecording " + voiceFile + " " + seconds + "s");
        return seconds;
    }

    /**
     * Stops recording and deletes the file.
     */
    public void discardRecording() {
        if (recorder != null) {
            releaseRecorder();
        }
        deleteVoiceFile();
    }

    /** Stops and releases the recorder; false when stopping failed (no valid audio recorded). */
    private boolean releaseRecorder() {
        boolean stopped = recording;
        recording = false;
        MediaRecorder current = recorder;
        recorder = null;
        if (stopped) {
            try {
                current.stop();
            } catch (RuntimeException e) {
                stopped = false;
            }
        }
        current.release();
        return stopped;
    }

    private void deleteVoiceFile() {
        if (voiceFile != null && voiceFile.exists()) {
            voiceFile.delete();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public String getVoiceFilePath() {
        return voiceFile == null ? null : voiceFile.getAbsolutePath();
    }

    public String getVoiceFileName() {
        return voiceFile == null ? null : voiceFile.getName();
    }
}

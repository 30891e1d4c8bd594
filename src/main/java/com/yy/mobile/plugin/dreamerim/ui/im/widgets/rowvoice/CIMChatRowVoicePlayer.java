/*
 * Plays voice messages through one shared MediaPlayer, first downloading each file to the app
 * cache or reusing it when it is already there. playAudio records the message id and its
 * completion listener, and downloadFile fetches the file with OkHttp and posts the result to the
 * main thread. That callback starts asynchronous preparation only if the id is still the current
 * one. A caller's listener is called when its playback ends, is stopped, fails or is replaced by a
 * newer request. Played flags are kept in CommonPref, keyed by message uuid.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.rowvoice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.yy.common.util.AppStorage;
import com.yy.common.util.pref.CommonPref;
import com.yy.mobile.util.StringUtil;
import com.yy.mobile.util.log.Logger;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class CIMChatRowVoicePlayer {

    private static CIMChatRowVoicePlayer instance;
    private AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnCompletionListener completionListener;
    private String playingId;
    private Context context;
    /**
     * Download callbacks arrive on OkHttp threads, and posting through this handler keeps every
     * DownloadCompletion call, and so all MediaPlayer use after a download, on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Only the first caller's application context is kept. Contexts passed to later getInstance
     * calls are ignored.
     */
    private CIMChatRowVoicePlayer(Context context) {
        audioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        this.context = context.getApplicationContext();
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build a single
     * instance.
     */
    public static CIMChatRowVoicePlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (CIMChatRowVoicePlayer.class) {
                if (instance == null) {
                    instance = new CIMChatRowVoicePlayer(context);
                }
            }
        }
        return instance;
    }

    /**
     * 返回正在播放的语音 id
     * @return id.
     */
    public String getPlayingId() {
        return playingId;
    }

    /**
     * 是否正在播放语音
     * @return true表示正在播放，false表示终止.
     */
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * 播放语音
     * @param url 播放地址
     * @param id unique id
     * @param completion 播放完成后的回调
     */
    public void playAudio(String url, String id, MediaPlayer.OnCompletionListener completion) {
        // When audio is playing, stopPlayback halts it and calls the previous caller's listener so
        // that row can reset.
        if (mediaPlayer.isPlaying()) {
            stopPlayback();
        } else if (completionListener != null) {
            // A message still downloading is told that it will not play.
            completionListener.onCompletion(mediaPlayer);
        }

        // From here on the new id marks the current request, and the checks below ignore download
        // results for any other id.
        this.playingId = id;
        this.completionListener = completion;

        downloadFile(url, new DownloadCompletion() {
            @Override
            public void onDownloaded(String file) {
                // This runs on the main thread. A download for a message tapped earlier is dropped,
                // so it neither stops nor replaces the message playing now.
                if (!TextUtils.equals(id, playingId)) {
                    return;
                }
                try {
                    if (mediaPlayer.isPlaying()) {
                        stopPlayback();
                    }
                    // configureAudio routes sound to the loudspeaker on the music stream;
                    // setDataSource is only valid on an idle MediaPlayer, which is why the stop
                    // and failure paths call reset.
                    configureAudio();
                    mediaPlayer.setDataSource(file);
                    // On natural end, stopPlayback resets the player and calls the caller's
                    // listener before the fields are cleared; clearing them first would leave that
                    // listener uncalled.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            stopPlayback();
                            playingId = null;
                            completionListener = null;
                        }
                    });
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            startPlayback(mp);
                        }
                    });
                    // Preparation runs in the background and playback starts only in onPrepared,
                    // so this callback returns without waiting.
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    // A bad file path or a player in the wrong state ends here and is handled like
                    // a failed download.
                    Logger.info("ConcurrentMediaPlayer", "play IOException : " + e);
                    e.printStackTrace();
                    onFailed();
                }
            }

            @Override
            public void onFailed() {
                // Nothing plays, so the caller is told as at the end of playback.
                if (TextUtils.equals(id, playingId)) {
                    mediaPlayer.reset();
                    completion.onCompletion(mediaPlayer);
                    playingId = null;
                    completionListener = null;
                }
            }
        });
    }

    /**
     * Start errors are only logged, so the caller's listener is not called for them.
     */
    public void startPlayback(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception e) {
            Logger.error("ConcurrentMediaPlayer", "start error =" + e.getMessage());
        }
    }

    /**
     * 停止播放
     */
    public void stopPlayback() {
        // stop then reset returns the player to idle; exceptions are logged so that the listener
        // below is still called.
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
        } catch (Exception e) {
            Logger.error("ConcurrentMediaPlayer", "stop error =" + e.getMessage());
        }
        // The listener field is kept here, so a later playAudio that finds nothing playing calls
        // it once more through its else branch.
        if (completionListener != null) {
            completionListener.onCompletion(mediaPlayer);
        }
    }

    /**
     * 判断一条消息是否已经被播放
     * @param uuid 消息的唯一id
     * @return true表示已经播放，false表示未播放
     */
    public boolean isPlayed(String uuid) {
        if (StringUtil.isNullOrEmpty(uuid)) {
            return false;
        } else {
            // Each flag is stored under the uuid itself as its preference key; a null or empty
            // uuid reads as unplayed without touching preferences.
            return CommonPref.instance().getBoolean(uuid, false);
        }
    }

    public void setPlayed(String uuid, boolean played) {
        CommonPref.instance().putBoolean(uuid, played);
    }

    /// 设置扬声器播放
    private void configureAudio() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /// 下载远程语音文件，本地已存在时直接使用
    private void downloadFile(String url, DownloadCompletion completion) {
        // The cache name comes only from URLUtil.guessFileName, so URLs that yield the same name
        // share one file, and a file once written is reused without asking the server again.
        String path = AppStorage.getInstance().getCacheDir().getAbsolutePath()
                + File.separator
                + URLUtil.guessFileName(url, null, null);
        File file = new File(path);
        if (file.exists()) {
            // Even a cache hit is posted rather than called directly, so callers get the same
            // main-thread callback for cached and downloaded files.
            mainHandler.post(() -> completion.onDownloaded(path));
            return;
        }

        try {
            final Request request = new Request.Builder().url(url).build();
            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    Logger.info("ConcurrentMediaPlayer", "download failed");
                    mainHandler.post(completion::onFailed);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    BufferedSink sink = null;
                    try {
                        // A non-2xx status is thrown so that it takes the same cleanup and failure
                        // path as an I/O error.
                        if (!response.isSuccessful()) {
                            throw new IOException("download status " + response.code());
                        }
                        sink = Okio.buffer(Okio.sink(file));
                        sink.writeAll(response.body().source());
                        sink.close();
                        Logger.info("ConcurrentMediaPlayer", "download success");
                        mainHandler.post(() -> completion.onDownloaded(path));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.info("ConcurrentMediaPlayer", "download failed");
                        // An error body or a partial file must not be kept as the cached voice.
                        file.delete();
                        mainHandler.post(completion::onFailed);
                    } finally {
                        if (sink != null) {
                            sink.close();
                        }
                        // Closing the response releases its connection whether or not the body was
                        // read.
                        response.close();
                    }
                }
            });
        } catch (Exception e) {
            // Reached when the call cannot be built, for example when OkHttp rejects the URL; the
            // caller still gets onFailed on the main thread.
            Logger.error("ConcurrentMediaPlayer", "downloadFile e=" + e.getMessage());
            mainHandler.post(completion::onFailed);
        }
    }

    /**
     * downloadFile delivers both callbacks on the main thread; onDownloaded receives the absolute
     * path of the cached file.
     */
    interface DownloadCompletion {
        void onDownloaded(String file);

        void onFailed();
    }
}

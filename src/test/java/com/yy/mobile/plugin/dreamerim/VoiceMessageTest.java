/*
 * Drives user 100's personal chat with peer 200 under Robolectric, against in-process chat and
 * file servers. setUp logs in, grants the recording and storage permissions, opens the chat and
 * switches the input to voice mode, so every test starts at the speak button. Recording tests send
 * touch events to that button, then check the hint, the toast and what the chat server received.
 * Playback tests have the peer send audio messages, find the matching rows in the list and tap
 * them. The shared row voice player and the cache folder then show what was played and downloaded.
 */
package com.yy.mobile.plugin.dreamerim;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syroren.im.HMR;
import com.syroren.im.HMRTest;
import com.syroren.im._internals.chatsvc.MessageParser;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.services.upload.UploadServiceImp;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatStoreService;
import com.yy.mobile.plugin.dreamerim.ui.im.chat.PersonalChatActivity;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.rowvoice.CIMChatRowVoicePlayer;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.voicerecorder.CIMVoiceRecorderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import backend.FileServer;
import backend.ImServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice messages on the personal chat screen: hold the speak button to record and send, slide up to cancel, tap a row to play. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest {

    /**
     * Fixed content written into the recorder's file and into cache files; uploads and downloads
     * are compared against it.
     */
    private static final byte[] VOICE = "#!AMR\n voice".getBytes();

    private PersonalChatActivity activity;
    private CIMVoiceRecorderView recorder;
    private View speak;

    @Before
    public void setUp() {
        PluginTestSupport.initialize();
        // Points uploads at the test file server so the sent voice's URL can be read back.
        UploadServiceImp.serverUrl = FileServer.baseUrl();
        PluginTestSupport.login(100);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(PersonalChatActivity.class, new Intent().putExtra("extra_uid", 200L)).setup().get();
        // Blocks until the chat store knows the conversation with 200, then runs the main looper
        // so pending screen work is done before the mode switch.
        HMRTest.await(() -> HMR.getService(ChatStoreService.class).getChat(new User(200)) != null);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.btn_set_mode_voice).performClick();
        speak = activity.findViewById(R.id.btn_press_to_speak);
        recorder = activity.findViewById(R.id.voice_recorder);
    }

    @After
    public void tearDown() {
        PluginTestSupport.logout();
    }

    private boolean touch(int action, float y) {
        // Every event uses downTime 0 and x 10; y is relative to the button, so a negative y lies
        // above it. The result is whether the button handled the event.
        return speak.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    /** Presses the speak button; the microphone's bytes land in the recorder's file (Robolectric's recorder writes none). */
    private File press() throws Exception {
        assertTrue(touch(MotionEvent.ACTION_DOWN, 10));
        assertEquals(View.VISIBLE, recorder.getVisibility());
        File file = new File(recorder.getVoiceFilePath());
        Files.write(file.toPath(), VOICE);
        return file;
    }

    @Test
    public void holdAndReleaseSendsTheRecording() throws Exception {
        File file = press();
        // The recording's path holds the logged-in uid, then the peer's.
        assertTrue(file.getPath().contains("im/100/200"));
        // Moves the looper clock two seconds so the recording is long enough; tooShortIsNotSent
        // releases with no time passed and gets a toast instead.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(touch(MotionEvent.ACTION_UP, 10));
        assertEquals(View.INVISIBLE, recorder.getVisibility());
        HMRTest.await(() -> !ImServer.messages(200).isEmpty());
        Im.Msg sent = ImServer.messages(200).get(0);
        Audio audio = (Audio) MessageParser.parseContent(sent.getContent(), 0, Im.Action.kNormal).getContent();
        assertTrue(audio.url, audio.url.startsWith(FileServer.baseUrl() + "/"));
        // The downloaded bytes must equal those written into the recording file, so that file is
        // the one uploaded.
        try (InputStream in = new URL(audio.url).openStream()) {
            assertArrayEquals(VOICE, in.readAllBytes());
        }
    }

    @Test
    public void slideUpAndReleaseCancels() throws Exception {
        File file = press();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // y = -50 is 50 pixels above the button, the slide-up that arms cancelling.
        assertTrue(touch(MotionEvent.ACTION_MOVE, -50));
        assertEquals(activity.getString(R.string.str_im_speak_loosen_cancel),
                ((TextView) recorder.findViewById(R.id.recording_hint)).getText().toString());
        assertTrue(touch(MotionEvent.ACTION_UP, -50));
        // Releasing while armed deletes the file at once; the looper runs afterwards so any posted
        // send would reach the server before the check.
        assertFalse(file.exists());
        ShadowLooper.idleMainLooper();
        assertTrue(ImServer.messages(200).isEmpty());
    }

    @Test
    public void tooShortIsNotSent() throws Exception {
        press();
        assertTrue(touch(MotionEvent.ACTION_UP, 10));
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertTrue(ImServer.messages(200).isEmpty());
    }

    private View voiceRow() {
        return voiceRow(0);
    }

    /** The n-th voice row on screen, null while there is none. */
    private View voiceRow(int n) {
        ListView list = activity.findViewById(R.id.list);
        // Lays the list out at 480 by 800 so its visible rows exist as children; only on-screen
        // rows are searched.
        PluginTestSupport.layout(list, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Because of the &&, n counts down only at voice rows: for rows text, voice, voice and
            // n = 1, the first voice row turns n to 0 and the second matches.
            if (list.getChildAt(i).findViewById(R.id.tv_voice_view) != null && n-- == 0) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Peer 200 sends a voice of 3 s at url; its row is the n-th voice row. */
    private View receiveVoice(String url, int n) {
        Audio audio = new Audio();
        audio.url = url;
        audio.duration = 3000;
        ImServer.sendAs(200, 100, PluginTestSupport.wire(audio));
        HMRTest.await(() -> voiceRow(n) != null);
        return voiceRow(n);
    }

    private File cached(String url) {
        // The cache file is named by URLUtil.guessFileName in the activity's cache folder.
        // Registering a 3000 ms MediaInfo with no preparation delay for that path lets the shadow
        // media player play it.
        File file = new File(activity.getCacheDir(), URLUtil.guessFileName(url, null, null));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return file;
    }

    private static boolean animating(View row) {
        // The foreground view is hidden while the row's voice animation runs.
        return row.findViewById(R.id.audio_forground_view).getVisibility() == View.INVISIBLE;
    }

    @Test
    public void tappingAReceivedVoicePlaysItAndClearsTheDot() throws Exception {
        String url = FileServer.upload(VOICE, "hello.amr");
        Audio audio = new Audio();
        audio.url = url;
        audio.duration = 3000;
        ImServer.sendAs(200, 100, PluginTestSupport.wire(audio));
        HMRTest.await(() -> voiceRow() != null);
        View row = voiceRow();
        // 3000 ms shows as whole seconds, 3; the red dot marks a voice not yet played.
        assertEquals("3", ((TextView) row.findViewById(R.id.audio_duration_tv)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.red_dot).getVisibility());

        File cached = new File(activity.getCacheDir(), URLUtil.guessFileName(url, null, null));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        row.findViewById(R.id.tv_voice_view).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.red_dot).getVisibility());
        CIMChatRowVoicePlayer player = CIMChatRowVoicePlayer.getInstance(activity);
        HMRTest.await(player::isPlaying);
        // Playback used the cache file, which now holds the downloaded bytes.
        assertArrayEquals(VOICE, Files.readAllBytes(cached.toPath()));

        ((BaseAdapter) ((ListView) activity.findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
        // The dot stays hidden after the rows are rebound, so the played state outlives the row's
        // view.
        assertEquals(View.GONE, voiceRow().findViewById(R.id.red_dot).getVisibility());
    }

    @Test
    public void voiceDownloadedAfterAnotherTapDoesNotReplaceIt() throws Exception {
        String slow = FileServer.upload(VOICE, "slow.amr"), ready = FileServer.upload(VOICE, "ready.amr");
        View first = receiveVoice(slow, 0), second = receiveVoice(ready, 1);
        // Only ready's cache file is written beforehand, so tapping slow needs a download while
        // ready can play at once.
        File slowFile = cached(slow);
        Files.write(cached(ready).toPath(), VOICE);
        first.findViewById(R.id.tv_voice_view).performClick();
        second.findViewById(R.id.tv_voice_view).performClick();
        CIMChatRowVoicePlayer player = CIMChatRowVoicePlayer.getInstance(activity);
        HMRTest.await(player::isPlaying);
        HMRTest.await(() -> slowFile.length() == VOICE.length);
        // The pause and looper run let whatever slow's finished download posts take effect; ready
        // must still be the one playing and animating.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
        assertTrue(animating(second));
        assertFalse(animating(first));
    }

    @Test
    public void failedDownloadStopsTheAnimationAndCachesNothing() throws Exception {
        String missing = FileServer.baseUrl() + "/files/missing.amr";
        // One URL uses port 1 on the loopback address, which the test expects to fail; the other
        // names a file the server never received. Each row animates on tap and must stop once its
        // download fails.
        View[] rows = {receiveVoice("http://127.0.0.1:1/unreachable.amr", 0), receiveVoice(missing, 1)};
        for (View row : rows) {
            row.findViewById(R.id.tv_voice_view).performClick();
            assertTrue(animating(row));
            HMRTest.await(() -> !animating(row));
        }
        assertFalse(cached(missing).exists());
    }
}

/*
 * Runs the chat SDK under Robolectric against the in-process stub backend, with user A as the
 * local client and user B (or an app session) played on the server side through ImServer. Each
 * test first opens A through openA, which registers a listener that logs every send and receive
 * into events. send adds a per-message state listener to the same list, so the assertions can
 * check the exact order of hooks and state changes. setUp wipes the backend between tests, and
 * tearDown closes HMR only when it is still open.
 */
package com.syroren.im;

import android.content.Context;
import android.net.ConnectivityManager;

import com.syroren.im._internals.chatsvc.MessageParser;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.services.upload.UploadServiceImp;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Audio;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.states.Failed;
import com.syroren.im.model.chat.states.Preparing;
import com.syroren.im.model.id.AppSession;
import com.syroren.im.model.id.User;
import com.syroren.im.service.BlacklistService;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChannelStateService;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.ChatStoreService;
import com.syroren.im.service.UploadService;
import com.yy.mobile.plugin.dreamerim.PluginTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.FileServer;
import backend.ImServer;

import static com.syroren.im.HMRTest.await;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.error;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.stored;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.wire;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    /**
     * User ids 1 and 2; the blacklist test also uses id 3, a user who is never opened.
     */
    private static final User A = new User(1);
    private static final User B = new User(2);
    /**
     * Synchronized because the SDK's listeners add to it while the test thread reads it and waits
     * on it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        // Clears tokens, bindings, stored messages, files and blacklists and turns the network
        // back on, so no test sees another test's server state.
        Backend.reset();
        // Sends uploads to the local FileServer, so download() can read the uploaded bytes back
        // over HTTP.
        UploadServiceImp.serverUrl = FileServer.baseUrl();
        Text.registerCodecs(); // HMR.init registers it too; wire() may run before
    }

    @After
    public void tearDown() {
        // Skips tests that already closed HMR themselves or never opened it.
        if (HMR.getState() == HMR.State.Opened) {
            HMRTest.closeHmr();
        }
    }

    private void openA() {
        // The registration has to happen before HMR.init, so the SDK runs over this
        // ServiceChannel.
        HMR.registerChannel(new ServiceChannel(new ServiceChannel.AutonomousMode(2)));
        HMR.init(RuntimeEnvironment.getApplication(), 7);
        // Calling this again after a close and reopen adds the same kind of recorder; the test of
        // pulled messages expects each message only once in events.
        HMR.getService(ChatService.class).addMessageListener(null, new ChatService.MessageListener() {
            public void beforeSendingMessage(Message m) {
                events.add("beforeSending " + text(m));
            }

            public void afterSendingMessage(Message m) {
                events.add("afterSending " + text(m));
            }

            public void beforeReceivingMessage(Message m) {
                events.add("beforeReceiving " + text(m));
            }

            public void afterReceivingMessage(Message m) {
                events.add("afterReceiving " + text(m));
            }

            public void onRevokeMessage(Message m) {
            }
        });
        // Backend.issueToken makes a token that only uid A can bind with; error() yields null when
        // the open callback reports success.
        assertNull(error(c -> HMR.open(A.getId(), "shenzhen/test/2", null, Backend::issueToken, c)));
    }

    /**
     * Non-text contents are described by their toString, which is how sendsFile matches the
     * "afterSending" entry for images and audio.
     */
    private static String text(Message m) {
        return m.getContent() instanceof Text ? ((Text) m.getContent()).getText() : m.getContent().toString();
    }

    /** Sends and waits for the end; the error, null on success. States heard go to events. */
    private Error send(Message message) {
        // A progress state is logged with its fraction: "preparing 0.0" for text, and "preparing
        // 1.0" just before "Archived" once an upload completes.
        HMR.getService(ChatService.class).addStateListener(message, (m, state) -> events.add(
                state instanceof Preparing ? "preparing " + ((Preparing) state).getProgress() : state.toString()));
        // Blocks until the send callback fires, so the message state and the server's copy can be
        // checked right after.
        return error(c -> HMR.getService(ChatService.class).send(message, c));
    }

    @Test
    public void textGoesToBAndBsPushedReplyComesBack() throws Exception {
        openA();
        Message hi = new Message(B, new Text("hi"));
        assertNull(send(hi));
        assertTrue(hi.getState() instanceof Archived);
        assertTrue(stored(B).get(0).getState() instanceof Archived);
        // Checks the wire form that B would receive: the sender uid is A, and parsing the content
        // bytes gives back the text.
        Im.Msg atB = ImServer.messages(B.getId()).get(0);
        assertEquals(A.getId(), atB.getFromUid());
        assertEquals("hi", text(MessageParser.parseContent(atB.getContent(), 0, Im.Action.kNormal)));

        // B pushes to A as if from its own client; the assertion expects a return of 0.
        assertEquals(0, ImServer.sendAs(B.getId(), A.getId(), wire(new Text("yo"))));
        await(() -> events.contains("afterReceiving yo"));
        // Order shows send hooks around the state changes, then the receive hooks for B's reply.
        assertEquals(Arrays.asList("beforeSending hi", "preparing 0.0", "Archived", "afterSending hi",
                "beforeReceiving yo", "afterReceiving yo"), events);
        Chat chat = HMR.getService(ChatStoreService.class).getChat(B);
        // Only the incoming "yo" counts as unread; A's own "hi" does not.
        assertEquals(1, chat.getUnreadNum());
        assertEquals("yo", text(chat.getLatestMsg()));
        assertEquals(B, chat.getLatestMsg().getSender());
    }

    @Test
    public void heldMessagesArriveByPullsWhichSkipPushedOnes() {
        // Sent before A has opened, so it can only reach A by a pull after open.
        ImServer.sendAs(B.getId(), A.getId(), wire(new Text("held")));
        openA();
        await(() -> events.contains("afterReceiving held"));
        ImServer.sendAs(B.getId(), A.getId(), wire(new Text("pushed")));
        await(() -> events.contains("afterReceiving pushed"));
        HMRTest.closeHmr();
        ImServer.sendAs(B.getId(), A.getId(), wire(new Text("closed")));
        openA();
        await(() -> events.contains("afterReceiving closed"));
        // While the network is off, Backend.unicast drops the push, so "unpushed" is never pushed
        // to A.
        Backend.setNetworkAvailable(false);
        ImServer.sendAs(B.getId(), A.getId(), wire(new Text("unpushed")));
        Backend.setNetworkAvailable(true);
        // Moves the main looper's clock on by 300000 ms (five minutes), long enough for the SDK's
        // next pull to pick up the dropped message.
        ShadowLooper.idleMainLooper(300000, TimeUnit.MILLISECONDS);
        await(() -> events.contains("afterReceiving unpushed"));
        // Each message appears exactly once, so later pulls did not deliver "held" or "pushed"
        // again.
        assertEquals(Arrays.asList("beforeReceiving held", "afterReceiving held", "beforeReceiving pushed",
                "afterReceiving pushed", "beforeReceiving closed", "afterReceiving closed",
                "beforeReceiving unpushed", "afterReceiving unpushed"), events);
        // All four received messages are unread.
        assertEquals(4, HMR.getService(ChatStoreService.class).getChat(B).getUnreadNum());
    }

    @Test
    public void appSessionMessagesGoBothWays() {
        openA();
        // An app session is addressed by a name and an id, here "chat" and 10, instead of by a
        // user.
        AppSession session = new AppSession("chat", 10);
        assertNull(send(new Message(session, new Text("to app"))));
        Im.Msg atServer = ImServer.appSessionMessages("chat", 10).get(0);
        assertEquals(A.getId(), atServer.getFromUid());

        ImServer.sendFromAppSession("chat", 10, A.getId(), wire(new Text("from app")));
        await(() -> events.contains("afterReceiving from app"));
        List<Message> messages = stored(session);
        // The outgoing message and the incoming one are stored in the same chat, in that order.
        assertEquals(2, messages.size());
        assertEquals(session, messages.get(1).getSender());
        assertEquals(1, HMR.getService(ChatStoreService.class).getChat(session).getUnreadNum());
    }

    @Test
    public void missingNetworkFailsTheMessage() {
        openA();
        Backend.setNetworkAvailable(false);
        Message message = new Message(B, new Text("lost"));
        // With the backend network off, the send fails with code 1007, and the message is still
        // stored, in the Failed state.
        assertEquals(1007, send(message).code);
        assertEquals(1007, ((Failed) message.getState()).error.code);
        assertTrue(stored(B).get(0).getState() instanceof Failed);

        Backend.setNetworkAvailable(true);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The backend network is on again, but Android now reports no active network; the SDK
        // fails with 1004 before any request, so the server stores nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(1004, send(new Message(B, new Text("offline"))).code);
        assertTrue(ImServer.messages(B.getId()).isEmpty());
    }

    @Test
    public void blacklistFollowsTheBackend() {
        openA();
        BlacklistService blacklist = HMR.getService(BlacklistService.class);
        blacklist.addListener(new BlacklistService.BlacklistListener() {
            public void onUpdateBlacklist(List<User> users) {
                events.add("update " + users);
            }

            public void onBlockedByUser(User user) {
                events.add("blockedBy " + user.getId());
            }

            public void onBlockUser(User user) {
                events.add("block " + user.getId());
            }

            public void onUnblockedByUser(User user) {
                events.add("unblockedBy " + user.getId());
            }

            public void onUnblockUser(User user) {
                events.add("unblock " + user.getId());
            }
        });
        // A blocks user 3 on the server side; the listener hears "block", then an "update" with
        // the full list.
        ImServer.block(A.getId(), 3);
        await(() -> events.size() == 2);
        assertEquals(Arrays.asList("block 3", "update " + Collections.singletonList(new User(3))), events);
        assertEquals(Collections.singletonList(new User(3)), PluginTestSupport.<List<User>>result(blacklist::listBlacklist));
        assertEquals(true, PluginTestSupport.<Boolean>result(c -> blacklist.isBlocked(new User(3), c)));
        assertEquals(false, PluginTestSupport.<Boolean>result(c -> blacklist.isBlocked(B, c)));

        ImServer.unblock(A.getId(), 3);
        await(() -> events.size() == 4);
        // B blocks A this time, so A hears "blockedBy", not "block".
        ImServer.block(B.getId(), A.getId());
        await(() -> events.size() == 5);
        assertEquals(Arrays.asList("unblock 3", "update []", "blockedBy 2"), events.subList(2, 5));
        // A send to a user who has blocked A is refused with code 3001.
        assertEquals(3001, send(new Message(B, new Text("blocked"))).code);
        ImServer.unblock(B.getId(), A.getId());
        await(() -> events.contains("unblockedBy 2"));
    }

    /**
     * Shared checks for a file content: the upload reaches progress 1.0 just before Archived, the
     * local file is left in place, and the server's copy and the stored copy encode the same as
     * the sent content.
     */
    private void sendsFile(Content content, File file) throws Exception {
        openA();
        Message message = new Message(B, content);
        assertNull(send(message));
        assertEquals("preparing 1.0", events.get(events.size() - 3));
        assertEquals(Arrays.asList("Archived", "afterSending " + content), events.subList(events.size() - 2, events.size()));
        assertTrue(file.exists());
        Im.Msg atB = ImServer.messages(B.getId()).get(0);
        assertEquals(Content.makeString(content), Content.makeString(
                MessageParser.parseContent(atB.getContent(), 0, Im.Action.kNormal).getContent()));
        assertEquals(Content.makeString(content), Content.makeString(stored(B).get(0).getContent()));
    }

    private static byte[] download(String url) throws Exception {
        // Rejects any URL that does not point at the local FileServer.
        assertTrue(url, url.startsWith(FileServer.baseUrl() + "/"));
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void imageIsUploadedThenSent() throws Exception {
        File file = File.createTempFile("pic", ".png");
        // 20000 bytes, all set to 7, written as the image file.
        byte[] data = new byte[20000];
        Arrays.fill(data, (byte) 7);
        Files.write(file.toPath(), data);
        Image image = Image.createImage(file.getPath());
        sendsFile(image, file);
        assertArrayEquals(data, download(image.originUrl));
        // Asking for a 500 by 500 thumbnail gives back the same thumbUrl; FileServer ignores the
        // query, so the download is the original bytes.
        assertEquals(image.thumbUrl, HMR.getService(UploadService.class).getUploader().acquireThumbImageUrl(image.originUrl, 500, 500));
        assertArrayEquals(data, download(image.thumbUrl));
        // An image made from a URL that is already uploaded is sent without a new upload, and its
        // originUrl is unchanged.
        Image again = Image.createImage(image.originUrl);
        assertNull(send(new Message(B, again)));
        assertEquals(image.originUrl, again.originUrl);
        Error gone = send(new Message(B, Image.createImage(file.getPath() + ".gone")));
        // A path with no file behind it fails with 1003.
        assertEquals(1003, gone.code);
        // Only the first two images reached B; the failed one did not.
        assertEquals(2, ImServer.messages(B.getId()).size());
    }

    @Test
    public void audioIsUploadedThenSent() throws Exception {
        File file = File.createTempFile("voice", ".aac");
        byte[] data = "voice bytes".getBytes();
        Files.write(file.toPath(), data);
        Audio audio = Audio.create(file.getPath());
        sendsFile(audio, file);
        assertArrayEquals(data, download(audio.url));
    }

    @Test
    public void channelStateFollowsTheConnection() {
        openA();
        ChannelStateService state = HMR.getService(ChannelStateService.class);
        // Waits for Connected before adding the listeners, so the state listener hears only the
        // transitions caused by the network switch below.
        await(() -> state.getState() == ChannelStateService.ChannelState.Connected);
        state.addChannelStateListener((from, to) -> events.add(from + ">" + to));
        Channel.StateChangedListener channelListener = new Channel.StateChangedListener() {
            public void onChannelConnected() {
                events.add("connected");
            }

            public void onPreChannelConnected() {
            }

            public void onChannelDisconnected() {
                events.add("disconnected");
            }
        };
        HMR.getService(Channel.class).addStateListener(channelListener);
        await(() -> events.contains("connected"));
        Backend.setNetworkAvailable(false);
        Backend.setNetworkAvailable(true);
        // Five entries in all: the first "connected", then two state transitions and two channel
        // events caused by switching the network off and on.
        await(() -> events.size() == 5);
        HMR.getService(Channel.class).removeStateListener(channelListener);
        assertEquals(Arrays.asList("Connected>Disconnected", "Disconnected>Connected"),
                Arrays.asList(events.stream().filter(e -> e.contains(">")).toArray()));
        assertEquals(Arrays.asList("connected", "disconnected", "connected"),
                Arrays.asList(events.stream().filter(e -> !e.contains(">")).toArray()));
    }
}

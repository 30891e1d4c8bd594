/*
 * Exercises the personal chat screen against the in-process backend. say() makes the peer send a
 * text through the backend's SendP2PMessage call, and history() sends a timed batch before ME logs
 * in, so the batch arrives as unread held messages. open() goes through Navigator from a host
 * activity and picks up the started PersonalChatActivity with its list and adapter. Every
 * controller started is kept in opened, newest first, and tearDown destroys them in that order
 * before restoring the privacy flag and the network and logging out. sentToPeer() decodes what the
 * backend holds for the peer, so tests can tell what ME actually sent.
 */
package com.yy.mobile.plugin.dreamerim;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.ByteString;
import com.syroren.im.HMR;
import com.syroren.im._internals.chatsvc.MessageParser;
import com.syroren.im._internals.proto.Im;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.states.Failed;
import com.syroren.im.model.chat.states.Preparing;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatStoreService;
import com.yy.common.ui.widget.ActionBar;
import com.yy.mobile.RxBus;
import com.yy.mobile.event.ShowPrivacyEvent;
import com.yy.mobile.plugin.dreamerim.ui.im.adapter.MessagesAdapter;
import com.yy.mobile.plugin.dreamerim.ui.im.chat.PersonalChatActivity;
import com.yy.mobile.util.PrivacyState;
import com.yy.mobile.ylink.bridge.CoreApiManager;
import com.yy.mobile.ylink.bridge.coreapi.NavigationUtilApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.Backend;
import backend.ImServer;
import backend.Users;

import static com.syroren.im.HMRTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.stored;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.string;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.tap;
import static org.robolectric.Shadows.shadowOf;

/** The personal chat screen, opened from Navigator's intent with the IM open for user 100; 200 is the peer. */
@RunWith(RobolectricTestRunner.class)
public class PersonalChatTest {

    /**
     * MIN is one minute in milliseconds, the step history() uses between messages.
     */
    private static final long ME = 100, PEER = 200, MIN = 60000;
    /**
     * Controllers are added at the front, so opened.get(0) is the chat screen after open() and
     * tearDown destroys the chat before its host.
     */
    private final List<org.robolectric.android.controller.ActivityController<?>> opened = new ArrayList<>();
    private PersonalChatActivity chat;
    private ListView list;
    private MessagesAdapter adapter;

    @Before
    public void setUp() {
        PluginTestSupport.initialize();
        // The name is long enough for the action bar to shorten it, as the first test checks.
        Users.add(PEER, "Peer Two Hundred", null);
    }

    @After
    public void tearDown() {
        PrivacyState.agreed = true;
        network(true);
        for (org.robolectric.android.controller.ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper();
        PluginTestSupport.logout();
    }

    /** The peer's client sends text stamped ts, as RPCSendMessage does. */
    private static void say(String text, long ts) throws Exception {
        // The message is built as the peer's own client would and sent under the peer's uid, so
        // the backend treats it as a real incoming message for ME.
        Im.Msg msg = Im.Msg.newBuilder().setFromUid(PEER).setToUid(ME).setTimestamp(ts)
                .setContent(ByteString.copyFrom(PluginTestSupport.wire(new Text(text)))).build();
        Backend.call(PEER, ImServer.SERVICE_NAMES[0], ImServer.FUNC_PREFIX + "SendP2PMessage",
                Im.SendP2PMessageRequest.newBuilder().setSelfUid(PEER).setMsg(msg).build().toByteArray(), "yy-rp-pb");
    }

    /** Held messages m0..m(n-1), a minute apart, with an 11-minute gap before m12; then login pulls them. */
    private static void history(int n) throws Exception {
        // Starting three hours back keeps every stamp in the past: 25 messages span 24 minutes
        // plus the 10-minute gap. For example m11 is at base + 11 minutes and m12 at base + 22, so
        // they are 11 minutes apart.
        long base = System.currentTimeMillis() - 3 * 60 * MIN;
        for (int i = 0; i < n; i++) {
            say("m" + i, base + i * MIN + (i >= 12 ? 10 * MIN : 0));
        }
        // Logging in only after sending means the messages are pulled on login, which is why the
        // wait is on the unread count reaching n.
        PluginTestSupport.login(ME);
        await(() -> peerChat() != null && peerChat().getUnreadNum() == n);
    }

    private static Chat peerChat() {
        return HMR.getService(ChatStoreService.class).getChat(new User(PEER));
    }

    private void open(String text) {
        // The host is registered first, so it ends up after the chat in opened and is destroyed
        // last.
        FragmentActivity host = started(Robolectric.buildActivity(FragmentActivity.class).setup());
        Navigator.openPersonalChatWithText(host, PEER, text, 1);
        chat = started(PluginTestSupport.open(host, PersonalChatActivity.class));
        list = chat.findViewById(R.id.list);
        adapter = (MessagesAdapter) list.getAdapter();
    }

    private <T extends android.app.Activity> T started(org.robolectric.android.controller.ActivityController<T> controller) {
        opened.add(0, controller);
        return controller.get();
    }

    private String text(int position) {
        // Every message these tests produce has Text content; any other content type would fail
        // the cast.
        return ((Text) adapter.getMessage(position).getContent()).getText();
    }

    private View row(int position) {
        // Idling lets pending layout and posted work run first; the child index is offset by the
        // first visible position because ListView keeps views only for visible rows.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void type(String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
    }

    private static List<String> sentToPeer() {
        List<String> texts = new ArrayList<>();
        for (Im.Msg m : ImServer.messages(PEER)) {
            // The backend keeps both directions of the conversation, so only messages from ME are
            // kept.
            if (m.getFromUid() == ME) {
                texts.add(((Text) MessageParser.parseContent(m.getContent(), 0, Im.Action.kNormal).getContent()).getText());
            }
        }
        return texts;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports being offline; the broadcast and the
        // idle let the screen react before the next assertion.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensWithLatestTwentyOldestFirstResetsUnreadAndSendsThePrefilledTextOnce() throws Exception {
        history(25);
        open("hello");
        // 21 rows are the 20 latest held messages plus the prefilled "hello" that opening sends.
        await(() -> sentToPeer().size() == 1 && adapter.getCount() == 21);
        ShadowLooper.idleMainLooper();
        // The 16-character name is cut to its first 10 characters plus an ellipsis.
        assertEquals("Peer Two H...", ((ActionBar) chat.findViewById(R.id.action_bar)).getTitle().toString());
        // With 25 held, the first page is m5 to m24, oldest first, and the sent text follows at
        // position 20.
        assertEquals("m5", text(0));
        assertEquals("m24", text(19));
        assertEquals("hello", text(20));
        int[] shown = new int[20];
        for (int i = 0; i < 20; i++) {
            // Rows are built straight from the adapter instead of the laid-out list, so all 20
            // timestamps are checked even for offscreen rows.
            shown[i] = adapter.getView(i, null, list).findViewById(R.id.timestamp).getVisibility();
        }
        assertEquals(View.VISIBLE, shown[0]);
        // m6 comes one minute after m5, and a row that close to the previous one hides its
        // timestamp.
        assertEquals(View.GONE, shown[1]);
        assertEquals(View.VISIBLE, shown[7]); // m12, 11 minutes after m11
        // m13 is again one minute after m12, so it hides its timestamp.
        assertEquals(View.GONE, shown[8]);
        assertEquals(0, peerChat().getUnreadNum());
        assertEquals(java.util.Collections.singletonList("hello"), sentToPeer());

        Users.add(PEER, "Renamed", null); // the fresh profile shows when the recreated screen's request is answered
        ActionBar bar = ((PersonalChatActivity) opened.get(0).recreate().get()).findViewById(R.id.action_bar); // e.g. rotation
        await(() -> "Renamed".equals(bar.getTitle().toString()));
        // The idle gives any repeated send from the recreated screen time to reach the backend
        // before checking that "hello" was sent once.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(java.util.Collections.singletonList("hello"), sentToPeer());
    }

    @Test
    public void pullLoadsOlderKeepingThePositionThenSaysNoMore() throws Exception {
        history(25);
        open("");
        await(() -> adapter.getCount() == 20);
        ((com.scwang.smartrefresh.layout.SmartRefreshLayout) chat.findViewById(R.id.swipeLayout)).autoRefresh();
        await(() -> adapter.getCount() == 25);
        assertEquals("m0", text(0));
        assertEquals("m5", ((TextView) row(5).findViewById(R.id.tv_chatcontent)).getText().toString());
        // m5, the top row before loading, is still the first visible row at position 5, so the
        // list does not jump when older rows are inserted above.
        assertEquals(5, list.getFirstVisiblePosition());
        ((com.scwang.smartrefresh.layout.SmartRefreshLayout) chat.findViewById(R.id.swipeLayout)).autoRefresh();
        await(() -> string(R.string.str_no_more_data).equals(toast()));
        assertEquals(25, adapter.getCount());
    }

    @Test
    public void sentTextGoesFromSendingToSentAndIsStoredAtTheBackend() throws Exception {
        PluginTestSupport.login(ME);
        open("");
        // The latch holds every backend call, so the new message stays Preparing long enough to be
        // seen; the finally releases it and registers the plain server again so later steps are
        // not blocked.
        final CountDownLatch gate = new CountDownLatch(1);
        final ImServer server = new ImServer();
        for (String name : ImServer.SERVICE_NAMES) {
            // Wrapping every service name routes all backend calls through the gate, not only the
            // send.
            Backend.register(name, (uid, func, data, proto) -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return server.handle(uid, func, data, proto);
            });
        }
        try {
            type("hi there");
            chat.findViewById(R.id.btn_send).performClick();
            await(() -> adapter.getCount() == 1);
            assertEquals("hi there", text(0));
            assertTrue(adapter.getMessage(0).getState() instanceof Preparing);
            gate.countDown();
            await(() -> adapter.getMessage(0).getState() instanceof Archived);
        } finally {
            // Counting down again does nothing once released, and ensures no backend thread stays
            // blocked when an assertion above failed.
            gate.countDown();
            for (String name : ImServer.SERVICE_NAMES) {
                Backend.register(name, server);
            }
        }
        assertEquals(java.util.Collections.singletonList("hi there"), sentToPeer());
        assertEquals(1, stored(new User(PEER)).size());
        // This second send goes through the keyboard's send action instead of the button.
        type("by the keyboard");
        ((EditText) chat.findViewById(R.id.et_sendmessage)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        await(() -> sentToPeer().size() == 2);
        assertEquals("by the keyboard", sentToPeer().get(1));
    }

    @Test
    public void offlineSendIsRefusedAndNothingSent() {
        PluginTestSupport.login(ME);
        open("");
        network(false);
        type("lost");
        chat.findViewById(R.id.btn_send).performClick();
        ShadowLooper.idleMainLooper();
        // Offline, the screen refuses before adding the message: a toast, no row and nothing at
        // the backend.
        assertEquals(string(R.string.str_send_im_send_failed_network_error), toast());
        assertEquals(0, adapter.getCount());
        assertTrue(ImServer.messages(PEER).isEmpty());
    }

    @Test
    public void peersMessageAppearsAtTheBottomAndStaysRead() throws Exception {
        history(2);
        open("");
        await(() -> adapter.getCount() == 2);
        // Stamped with the current time, after the held messages, so it lands at the end of the
        // list.
        say("live", System.currentTimeMillis());
        await(() -> adapter.getCount() == 3);
        assertEquals("live", text(2));
        ShadowLooper.idleMainLooper();
        // With the screen open, the live message does not leave the chat unread.
        await(() -> peerChat().getUnreadNum() == 0);
    }

    @Test
    public void blockedSendShowsTheBlacklistText() {
        PluginTestSupport.login(ME);
        open("");
        // The block is set at the backend after the screen is open, so it only shows once the send
        // is answered.
        ImServer.block(PEER, ME);
        type("anyone?");
        chat.findViewById(R.id.btn_send).performClick();
        await(() -> string(R.string.str_im_message_blacklist).equals(toast()));
        assertTrue(sentToPeer().isEmpty());
    }

    @Test
    public void failedMessageShowsItsStatusIconAndTappingItResends() {
        PluginTestSupport.login(ME);
        open("");
        // Unlike network(false), the device still reports a connection, so the message is added
        // and then ends Failed.
        Backend.setNetworkAvailable(false);
        type("again");
        chat.findViewById(R.id.btn_send).performClick();
        await(() -> adapter.getCount() == 1 && adapter.getMessage(0).getState() instanceof Failed);
        ShadowLooper.idleMainLooper();
        View status = row(0).findViewById(R.id.msg_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        Backend.setNetworkAvailable(true);
        // Tapping the status icon resends the same message: the count stays 1, it becomes Archived
        // and the icon hides.
        status.performClick();
        await(() -> sentToPeer().size() == 1);
        await(() -> adapter.getMessage(0).getState() instanceof Archived);
        assertEquals(1, adapter.getCount());
        assertEquals(View.GONE, row(0).findViewById(R.id.msg_status).getVisibility());
    }

    private View menu(int position, int button) {
        row(position).findViewById(R.id.tv_chatcontent).performLongClick();
        // The long press opens a popup menu, and the button is looked up in the latest popup
        // window's content.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button);
    }

    private static void confirm() {
        // Delete and clear both ask first; the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void longPressCopiesDeletesAndClears() throws Exception {
        history(3);
        open("");
        await(() -> adapter.getCount() == 3);
        menu(1, R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("m1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.copy_to_clipboard_done), toast());

        // Deleting m1 leaves m0 and m2, so m2 moves to position 1 and the store holds two
        // messages.
        menu(1, R.id.btn_delete).performClick();
        confirm();
        await(() -> adapter.getCount() == 2);
        assertEquals("m2", text(1));
        assertEquals(2, stored(new User(PEER)).size());

        // Clear removes every message of the chat from the screen and from the store.
        menu(0, R.id.btn_clear).performClick();
        confirm();
        await(() -> adapter.getCount() == 0);
        assertTrue(stored(new User(PEER)).isEmpty());
    }

    @Test
    public void avatarOpensTheProfileBannerFollowsNetworkPrivacyGatesTaps() throws Exception {
        history(1);
        open("");
        await(() -> adapter.getCount() == 1);
        ShadowLooper.idleMainLooper();
        View avatar = list.getChildAt(0).findViewById(R.id.iv_userhead);
        List<NavigationUtilApi.Record> records = CoreApiManager.getInstance().getApi(NavigationUtilApi.class).records;
        final List<Object> privacyEvents = new ArrayList<>();
        // ShowPrivacyEvent posts on RxBus are collected to see that a tap without privacy agreed
        // asks for it.
        RxBus.getDefault().register(ShowPrivacyEvent.class, false, false).subscribe(privacyEvents::add);

        // Without privacy agreed the avatar tap posts one event and records no openUserProfile;
        // once agreed, the same tap records it with the peer's uid as its second argument.
        PrivacyState.agreed = false;
        tap(chat, avatar);
        assertEquals(1, privacyEvents.size());
        assertFalse(records.toString().contains("openUserProfile"));
        PrivacyState.agreed = true;
        tap(chat, avatar);
        assertEquals("openUserProfile", records.get(records.size() - 1).method);
        assertEquals(PEER, records.get(records.size() - 1).args.get(1));

        View banner = chat.findViewById(R.id.no_network_view);
        // The banner follows the connectivity broadcast both ways.
        network(false);
        assertEquals(View.VISIBLE, banner.getVisibility());
        network(true);
        assertEquals(View.GONE, banner.getVisibility());
    }
}

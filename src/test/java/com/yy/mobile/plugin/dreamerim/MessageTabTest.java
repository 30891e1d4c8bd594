/*
 * Checks the message tab fragment inside a host FragmentActivity against the in-process IM server
 * and user directory. It covers which chats are listed and in what order, live row updates, where
 * a tap navigates, and deletion after a long-press confirmation. setUp starts the chat service and
 * registers users 201 to 203 with nicknames. Tests push messages through ImServer with short
 * pauses so timestamps differ, wait with awaitChats until the chat store holds them, and only then
 * open the tab. rows renders each row through the adapter and waits until every title is in. tap
 * reads the last intent from NavigationUtils.startedIntents.
 */
package com.yy.mobile.plugin.dreamerim;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syroren.im.HMR;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatStoreService;
import com.yy.android.sniper.api.darts.DartsApi;
import com.yy.core.IpluginImCore;
import com.yy.mobile.baseapi.NavigationUtils;
import com.yy.mobile.plugin.dreamerim.ui.im.MessageTabFragment;
import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysTextChatContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.ImServer;
import backend.Users;

import static com.syroren.im.HMRTest.await;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.wire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The message tab in a host activity: the list, live updates, tap routes and delete by long press. */
@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {

    private static final long ME = 100;
    private FragmentActivity host;
    /**
     * Set by openTab and replaced each time the tab is replaced.
     */
    private ListView list;

    @Before
    public void setUp() {
        PluginTestSupport.initialize();
        DartsApi.getDartsNullable(IpluginImCore.class).initChatService();
        // User 205 is never added, so it stands for a sender without a profile.
        Users.add(201, "Ann", "");
        Users.add(202, "Bob", "");
        Users.add(203, "Cid", "");
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        PluginTestSupport.logout();
    }

    private static void text(long from, String text) {
        ImServer.sendAs(from, ME, wire(new Text(text)));
        pause();
    }

    private static void notice(long session, String title) {
        // Sends a system notice from the "sys" app session; title becomes the row's title and
        // summary, and officialname is passed on when the row is tapped.
        ImServer.sendFromAppSession("sys", session, ME, wire(new SysTextChatContent(
                "{\"title\":\"" + title + "\",\"officialname\":\"" + title + " office\"}")));
        pause();
    }

    /** Keeps the backend's timestamps of successive messages apart. */
    private static void pause() {
        try {
            // 2 ms is enough to give consecutive messages distinct timestamps, which the
            // newest-first order relies on.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static ChatStoreService store() {
        return HMR.getService(ChatStoreService.class);
    }

    private void openTab() {
        // commitNow runs synchronously so the list view can be found at once, and replace drops
        // any earlier tab.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MessageTabFragment()).commitNow();
        list = host.findViewById(R.id.conversation_list);
    }

    private View row(int position) {
        // Passing no convertView builds a fresh row, so each call reflects the adapter's current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position, int id) {
        TextView view = row(position).findViewById(id);
        // A hidden view reads as "", so a row with no unread badge ends in an empty segment.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Each row as "title|summary|badge", waiting until every title is in (nicks load from the profile core). */
    private List<String> rows() {
        await(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (rowText(i, R.id.tv_title).isEmpty()) {
                    return false;
                }
            }
            return true;
        });
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(rowText(i, R.id.tv_title) + "|" + rowText(i, R.id.tv_sub_title) + "|" + rowText(i, R.id.tv_unread));
        }
        return rows;
    }

    /** Waits until the store holds n chats, each with its latest message in. */
    private void awaitChats(int n) {
        // Checking for latest messages as well avoids reading chats that exist before their
        // content has loaded.
        await(() -> store().getChats().size() == n && store().getChats().stream().allMatch(c -> c.getLatestMsg() != null));
    }

    @Test
    public void listShowsChatsNewestFirstWithoutBlockedOrEmptyOnes() {
        // 100 messages from Ann push her unread count past the badge limit, which shows as "99+".
        for (int i = 0; i < 100; i++) {
            text(201, "ann " + i);
        }
        text(202, "spam");
        // Bob is blocked after his message, so his chat stays in the store but not in the tab.
        ImServer.block(ME, 202);
        notice(1234567L, "Maintenance");
        text(203, "yo");
        notice(10000L, "Party");
        // Logging in after sending makes these messages arrive as history.
        PluginTestSupport.login(ME);
        awaitChats(5);
        // A chat with 204 that has no messages; the store then holds six chats but the tab lists
        // four.
        PluginTestSupport.<Chat>result(c -> store().createChat(new User(204), c));

        openTab();
        await(() -> list.getCount() == 4);
        // Rows are ordered newest first; notice rows repeat the title as their summary, and user
        // rows show the nickname, latest text and unread count.
        assertEquals(Arrays.asList("Party|Party|1", "Cid|yo|1", "Maintenance|Maintenance|1", "Ann|ann 99|99+"), rows());
        assertEquals(View.GONE, host.findViewById(R.id.no_data_text).getVisibility());
    }

    @Test
    public void arrivingMessageUpdatesItsRow() {
        PluginTestSupport.login(ME);
        text(201, "first");
        text(203, "second");
        awaitChats(2);
        openTab();
        assertEquals(Arrays.asList("Cid|second|1", "Ann|first|1"), rows());

        text(201, "third");
        // A new message moves Ann's row to the top and raises her unread count to 2.
        await(() -> rows().get(0).startsWith("Ann"));
        assertEquals(Arrays.asList("Ann|third|2", "Cid|second|1"), rows());
    }

    private Intent tap(int position) {
        list.performItemClick(row(position), position, position);
        return NavigationUtils.startedIntents.get(NavigationUtils.startedIntents.size() - 1);
    }

    @Test
    public void tapOpensTheChatOrTheNoticeScreens() {
        PluginTestSupport.login(ME);
        text(201, "hi");
        notice(1234567L, "Maintenance");
        notice(10000L, "Party");
        awaitChats(3);
        openTab();
        assertEquals(3, rows().size());

        // Session 10000 opens OfficialActivityMsgCenterActivity with its uid, office name and app
        // type.
        Intent party = tap(0);
        assertEquals("com.yy.mobile.plugin.dreamerim.ui.im.activity.OfficialActivityMsgCenterActivity",
                party.getComponent().getClassName());
        assertEquals(10000L, party.getLongExtra("official_uid", 0));
        assertEquals("Party office", party.getStringExtra("official_name"));
        assertEquals("sys", party.getStringExtra("official_app_type"));

        // Session 1234567 opens SysNoticationActivity instead, with the same three extras.
        Intent notices = tap(1);
        assertEquals("com.yy.mobile.plugin.dreamerim.ui.im.sys.SysNoticationActivity", notices.getComponent().getClassName());
        assertEquals(1234567L, notices.getLongExtra("official_uid", 0));
        assertEquals("Maintenance office", notices.getStringExtra("official_name"));
        assertEquals("sys", notices.getStringExtra("official_app_type"));

        // A user chat opens PersonalChatActivity with the uid and type 1, and host really starts
        // it too.
        Intent chat = tap(2);
        assertEquals("com.yy.mobile.plugin.dreamerim.ui.im.chat.PersonalChatActivity", chat.getComponent().getClassName());
        assertEquals(201L, chat.getLongExtra("extra_uid", 0));
        assertEquals(1, chat.getIntExtra("KEY_EXTRA_TYPE", 0));
        assertEquals(chat.getComponent(), shadowOf(host).getNextStartedActivity().getComponent());
    }

    private AlertDialog longPress(int position) {
        // Calls the listener directly; the dialog text names Ann, so this helper only fits Ann's
        // row.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the chat with Ann?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void longPressDeletesTheChatAfterConfirming() {
        PluginTestSupport.login(ME);
        text(201, "hi");
        awaitChats(1);
        openTab();
        assertEquals(1, rows().size());

        // Declining keeps the chat in the store and the row in the list.
        longPress(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(store().getChat(new User(201)));
        assertEquals(1, list.getCount());

        // Confirming removes the chat from the store, empties the list and shows the empty-state
        // text.
        longPress(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getCount() == 0);
        assertNull(store().getChat(new User(201)));
        assertEquals(View.VISIBLE, host.findViewById(R.id.no_data_text).getVisibility());
    }

    @Test
    public void rowReusedForUserWithoutProfileShowsNoOldName() {
        PluginTestSupport.login(ME);
        text(201, "hi");
        awaitChats(1);
        openTab();
        assertEquals(Arrays.asList("Ann|hi|1"), rows());
        text(205, "who?");
        await(() -> list.getCount() == 2);
        // 205's chat is newest and sits at position 0; binding it into Ann's old row view must
        // clear the title rather than keep "Ann".
        View reused = list.getAdapter().getView(0, row(1), list);
        assertEquals("", PluginTestSupport.text(reused, R.id.tv_title));
    }

    @Test
    public void replacedTabStopsFollowingChatsAndTheBlacklist() {
        PluginTestSupport.login(ME);
        text(201, "hi");
        awaitChats(1);
        openTab();
        // Keeps the first tab's adapter so it can be checked after the tab is replaced.
        ListAdapter old = list.getAdapter();
        openTab();
        ImServer.block(ME, 201);
        await(() -> list.getCount() == 0);
        text(205, "who?");
        await(() -> list.getCount() == 1);
        // The replaced tab's adapter still counts one chat, so it no longer follows the blacklist
        // or new chats.
        assertEquals(1, old.getCount());
    }
}

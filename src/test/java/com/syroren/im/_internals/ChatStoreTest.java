/*
 * Persistence tests for the chat store: chats, messages, unread counts, removal and tags must
 * survive closing and reopening HMR for the same app id and uid. Each test opens through HMRTest
 * helpers, acts on ChatStoreService, then closes and reopens so that later reads must come from
 * the database. The add helper inserts through ChatStoreServiceImpl.addOrUpdateMessage and adapts
 * its RichCompletion to the HMR.Completion that PluginTestSupport.error expects. One test writes a
 * version 1 database by hand before the first open to check that existing data is carried forward
 * on upgrade.
 */
package com.syroren.im._internals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im.HMRTest;
import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.chat.store.RemovingClauses;
import com.syroren.im.model.completion.OnFailure;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;
import com.syroren.im.service.ChatStoreService;
import com.yy.mobile.plugin.dreamerim.PluginTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ChatStoreTest {

    private static final User ME = new User(42);
    private static final User PEER = new User(5);

    /**
     * Runs an asynchronous call and fails the test if it completes with an error.
     */
    private static void done(final Consumer<HMR.Completion> call) {
        assertNull(PluginTestSupport.error(call));
    }

    private static ChatStoreService store() {
        return HMR.getService(ChatStoreService.class);
    }

    private static List<Message> fetch(Chat chat, FetchingClauses clauses) {
        return PluginTestSupport.<List<Message>>result(c -> store().fetchMessages(chat, clauses, c));
    }

    /**
     * The uuid is "m" plus the timestamp, so each message in a test needs a distinct ts; for
     * example ts 1002 gives "m1002", the form the listener events record.
     */
    private static Message add(User from, User to, long ts, String text) {
        final Message m = new Message();
        m.setUuid("m" + ts);
        m.setTimestamp(ts);
        m.setSender(from);
        m.setReceiver(to);
        m.setState(new Archived());
        m.setContent(new Text(text));
        done(c -> ((ChatStoreServiceImpl) store()).addOrUpdateMessage(m,
                new RichCompletion().onSuccess(c::onSuccess).onFailure(new OnFailure() {
                    @Override
                    public void onFailure(Error error) {
                        c.onFailed(error);
                    }
                })));
        return m;
    }

    @Test
    public void keepsChatsAndMessagesAcrossReopen() {
        assertNull(HMRTest.openHmr(HMRTest.delegateChannel(), 42, null));
        final List<String> events = new ArrayList<>();
        // The listener is added only once; after the reopen later in this test it is not present
        // again, so events is asserted before the close.
        store().addMessageListener(null, new ChatStoreService.MessageListener() {
            public void afterAddingMessage(Chat chat, Message message) {
                events.add("add " + message.getUuid());
            }

            public void afterUpdateMessage(Chat chat, Message message) {
            }

            public void beforeRemovingMessages(Chat chat, List<Message> messages) {
                events.add("remove " + messages);
            }

            public void afterClearMessages(Chat chat) {
                events.add("clear");
            }
        });
        Chat chat = PluginTestSupport.<Chat>result(c -> store().createChat(PEER, c));
        // getChat returns the same instance that createChat produced, not an equal copy.
        assertSame(chat, store().getChat(PEER));

        List<Message> sent = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Even i are sent by PEER and odd i by ME, so messages 0, 2 and 4 are incoming.
            sent.add(i % 2 == 0 ? add(PEER, ME, 1000 + i, "t" + i) : add(ME, PEER, 1000 + i, "t" + i));
        }
        // Only the three incoming messages count as unread.
        assertEquals(3, chat.getUnreadNum());
        assertEquals(sent.get(4), chat.getLatestMsg());
        // A limit of 2 returns the two newest messages in ascending time order: sent[3] and
        // sent[4].
        assertEquals(sent.subList(3, 5), fetch(chat, new FetchingClauses().setLimit(2)));
        // Fetching before sent[3] with a limit of 2 goes back one page: sent[1] and sent[2].
        assertEquals(sent.subList(1, 3), fetch(chat, new FetchingClauses().setLimit(2).setBeforeMessage(sent.get(3))));

        done(c -> store().removeMessages(chat, new RemovingClauses().setOne(sent.get(2)), c));
        done(c -> store().resetUnread(chat, c));
        // The removal is reported once, with a list holding only the removed message, and
        // resetUnread adds no event.
        assertEquals(Arrays.asList("add m1000", "add m1001", "add m1002", "add m1003", "add m1004",
                "remove [" + sent.get(2) + "]"), events);

        HMRTest.closeHmr();
        assertNull(HMRTest.openHmr(HMRTest.delegateChannel(), 42, null));
        Chat reopened = store().getChat(PEER);
        // The reset of unread to 0 was stored, so it holds after the reopen.
        assertEquals(0, reopened.getUnreadNum());
        assertEquals("t4", ((Text) reopened.getLatestMsg().getContent()).getText());
        List<Message> all = fetch(reopened, new FetchingClauses());
        // With no clauses the fetch returns every remaining message in time order, without the
        // removed sent[2].
        assertEquals(Arrays.asList(sent.get(0), sent.get(1), sent.get(3), sent.get(4)), all);
        assertEquals("t3", ((Text) all.get(2).getContent()).getText());

        done(c -> store().removeMessages(reopened, new RemovingClauses().setClearAll(), c));
        assertEquals(Collections.emptyList(), fetch(reopened, new FetchingClauses()));
        // Clearing every message also clears the chat's latest message.
        assertNull(reopened.getLatestMsg());
        done(c -> store().removeChat(reopened, c));
        assertEquals(Collections.emptyList(), store().getChats());

        HMRTest.closeHmr();
        assertNull(HMRTest.openHmr(HMRTest.delegateChannel(), 42, null));
        // The removed chat is gone from storage too, not only from memory.
        assertNull(store().getChat(PEER));
        HMRTest.closeHmr();
    }

    @Test
    public void upgradesAVersion1Database() {
        Context app = RuntimeEnvironment.getApplication();
        // The file name is built from the same app id 7 and uid 42 that openHmr uses, so the
        // following open finds this database.
        SQLiteDatabase db = app.openOrCreateDatabase(DBServiceImpl.databaseName(7, 42), Context.MODE_PRIVATE, null);
        // This lays out the version 1 shape: an index table naming each conversation, plus one
        // table per conversation holding JSON rows.
        db.execSQL("CREATE TABLE conversation_indexes (name VARCHAR PRIMARY KEY, extra VARCHAR)");
        db.execSQL("INSERT INTO conversation_indexes VALUES ('user_5', NULL)");
        db.execSQL("CREATE TABLE conversation_user_5 (key VARCHAR PRIMARY KEY, content VARCHAR NOT NULL,"
                + " type VARCHAR NOT NULL, deleted BOOLEAN NOT NULL, ts BIGINT NOT NULL)");
        for (int i = 1; i <= 50; i++) {
            // Rows u1 to u50 get ts 1001 to 1050 and text "old1" to "old50", sent by user_5 to
            // user_42.
            db.execSQL("INSERT INTO conversation_user_5 VALUES (?, ?, 'chat_message', 0, ?)", new Object[]{"u" + i,
                    "{\"uuid\":\"u" + i + "\",\"ts\":" + (1000 + i) + ",\"sender\":\"user_5\",\"receiver\":\"user_42\","
                            + "\"state\":\"archived\",\"contentType\":0,\"content\":\"old" + i + "\"}", 1000 + i});
        }
        // Setting version 1 makes the next open treat the file as old data to upgrade.
        db.setVersion(1);
        db.close();

        assertNull(HMRTest.openHmr(HMRTest.delegateChannel(), 42, null));
        Chat chat = store().getChat(PEER);
        // The latest message is the one with the highest ts, 1050, which is "old50".
        assertEquals("old50", ((Text) chat.getLatestMsg().getContent()).getText());
        List<Message> messages = fetch(chat, new FetchingClauses());
        assertEquals(50, messages.size());
        // All 50 rows are kept, oldest first, and the sender string "user_5" is read back as PEER.
        assertEquals("old1", ((Text) messages.get(0).getContent()).getText());
        assertEquals(PEER, messages.get(0).getSender());
        HMRTest.closeHmr();
    }

    @Test
    public void storesTagsAsGiven() {
        assertNull(HMRTest.openHmr(HMRTest.delegateChannel(), 42, null));
        PluginTestSupport.<Chat>result(c -> store().createChat(PEER, c));
        // The tags hold a comma, brackets with quotes, and a word that looks like a boolean, so
        // any splitting on delimiters or parsing as data would change them.
        Set<String> tags = new LinkedHashSet<>(Arrays.asList("a, b", "[\"c\"]", "true"));
        HMR.getService(DBService.class).execute(new ActUpdateChatTag(PEER, tags));
        HMRTest.closeHmr();
        assertNull(HMRTest.openHmr(HMRTest.delegateChannel(), 42, null));
        // The set read back after the reopen equals the one written.
        assertEquals(tags, store().getChat(PEER).getTags());
        HMRTest.closeHmr();
    }
}

/*
 * Recomputes a conversation's latest message from its message table and writes the conversation
 * back. process selects the newest non-deleted row with the target as sender or receiver and
 * stores it and its timestamp on the Chat, or clears the latest message when none is left. It then
 * updates the conversation row built from that Chat.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.IDFactory;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class ActUpdateChatLatestMsg implements DBService.Action {

    private final static String TAG = "ActUpdateChatLatestMsg";

    /**
     * Changed by process: its latest message, and its timestamp when a row is found, are set
     * before it is saved.
     */
    private Chat chat;

    ActUpdateChatLatestMsg(@NonNull final Chat chat) {
        this.chat = chat;
    }


    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        if (chat == null) {
            Log.e(TAG, Trace.once().method("process").msg("chat is null"));
            return;
        }

        final DatabaseTableConfig tableConfig = BeanChatMessage.chatMessageTableConfig(chat.getTarget());

        final String targetId = IDFactory.makeString(chat.getTarget());


        final Dao<BeanChatMessage, ?> dao = daoSet.create(tableConfig, null);
        final QueryBuilder<BeanChatMessage, ?> builder = dao.queryBuilder();
        final Where where = builder.where();
        where.and(where.eq("deleted", false),
                where.or(where.eq("sender", targetId), where.eq("receiver", targetId)));
        // Descending msg_id with a limit of 1 yields the single newest matching row.
        builder.orderBy("msg_id", false);
        builder.limit(1L);

        final List<BeanChatMessage> results = builder.query();
        if (results.size() > 0) {
            final BeanChatMessage bean = results.get(0);
            final Message msg = BeanChatMessage.toMessage(bean);

            chat.setLatestMsg(msg);
            chat.setTimestamp(msg.getTimestamp());
        } else {
            // With no rows left, the chat keeps its previous timestamp, and only the latest
            // message is cleared.
            chat.setLatestMsg(null);
        }

        // update matches the row by the bean's id, so a conversation that has no stored row is not
        // inserted.
        daoSet.create(null, BeanConversation.class).update(BeanConversation.fromConversation(chat));
    }
}

/*
 * Reads one page of messages for a chat from its message table and leaves them in results, oldest
 * first. process builds a filter that drops deleted rows and matches the chat's participants. It
 * then optionally bounds the rows by a cursor taken from the FetchingClauses, applies the limit,
 * and orders by msg_id descending. Callers read results after process has run.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.shared.statis.Util;
import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class ActFetchMessages implements DBService.Action {

    private final Chat chat;
    private final FetchingClauses clauses;
    /**
     * Package-private and null until process runs; it then holds the fetched messages in ascending
     * msg_id order.
     */
    List<Message> results;


    ActFetchMessages(@NonNull final Chat chat, @NonNull final FetchingClauses clauses) {
        this.chat = chat;
        this.clauses = clauses;
    }

    @Override
    public void process(final OrmLiteSqliteOpenHelper helper, final DBService.DaoSet daoSet)
            throws SQLException {


        final Dao<BeanChatMessage, ?> dao = daoSet.create(BeanChatMessage.chatMessageTableConfig(chat.getTarget()), null);
        final QueryBuilder<BeanChatMessage, ?> queryBuilder = dao.queryBuilder();

        final Where where = queryBuilder.where();

        // For a chat with oneself, only rows whose sender and receiver are both one's own id
        // match.
        final String targetId = IDFactory.makeString(chat.getTarget());
        // 我的消息表
        if (chat.getTarget().equals(HMR.getMe())) {
            where.and(where.eq("deleted", false),
                    where.and(where.eq("sender", targetId), where.eq("receiver", targetId)));
        } else {
            // For a user target, a row matches only when it goes between that user and me in
            // either direction. For any other target, a row matches when the target is its sender
            // or its receiver.
            if (chat.getTarget() instanceof User) {
                final String meId = IDFactory.makeString(HMR.getMe());
                where.and(where.eq("deleted", false),
                        where.or(
                                // 别人给我的消息
                                where.and(where.eq("sender", targetId), where.eq("receiver", meId)),
                                // 我的消息
                                where.and(where.eq("sender", meId), where.eq("receiver", targetId))));
            } else {
                where.and(where.eq("deleted", false),
                        where.or(where.eq("sender", targetId), where.eq("receiver", targetId)));
            }
        }

        // An explicit timestamp and uuid take precedence; the before-message fills in only
        // whichever of them is still null.
        Long timestamp = clauses.getBeforeTimestamp();
        String uuid = clauses.getUuid();
        if (clauses.getBeforeMessage() != null) {
            if (timestamp == null) {
                timestamp = clauses.getBeforeMessage().getTimestamp();
            }
            if (uuid == null) {
                uuid = clauses.getBeforeMessage().getUuid();
            }
        }


        // With a uuid, the cursor compares the combined msg_id strictly, so the cursor message
        // itself is excluded. With only a timestamp, le keeps rows at exactly that timestamp.
        if (timestamp != null) {
            where.and();
            if (uuid != null) {
                where.lt("msg_id", Util.getMsgId(timestamp, uuid));
            } else {
                where.le("timestamp", timestamp);
            }
        }


        if (clauses.getLimit() != null) {
            queryBuilder.limit((long) clauses.getLimit());
        }

        // Descending order together with the limit picks the newest matching rows; for example, a
        // limit of 20 takes the 20 highest msg_ids below the cursor. The reverse below then
        // returns them oldest first.
        queryBuilder.orderBy("msg_id", false); // reverse

        results = BeanChatMessage.toMessages(queryBuilder.query());
        Collections.reverse(results); // reverse
    }

    @Override
    public String toString() {
        return "Hummer.FetchMessages | chat: " + chat + ", clauses: " + clauses;
    }

}

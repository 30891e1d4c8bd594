/*
 * Marks chat messages as deleted by setting their deleted column to 1 instead of removing rows.
 * When the RemovingClauses holds neither messages nor uuids, every row in the chat's table with
 * the target as sender or receiver is marked. Otherwise the ids of the given messages and the
 * given uuids are joined into one SQL IN list, and those rows are marked.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.store.RemovingClauses;
import com.syroren.im.model.id.IDFactory;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Locale;

public class ActRemoveMessages implements DBService.Action {

    private static final String TAG = "RemoveMessages";

    private final Chat chat;
    private final RemovingClauses clauses;

    ActRemoveMessages(@NonNull final Chat chat, @NonNull final RemovingClauses clauses) {
        this.clauses = clauses;
        this.chat = chat;
    }

    @Override
    public void process(final OrmLiteSqliteOpenHelper helper, final DBService.DaoSet daoSet)
            throws SQLException {

        Log.i(TAG, Trace.once(chat.getTarget().toString()));
        final DatabaseTableConfig config = BeanChatMessage.chatMessageTableConfig(chat.getTarget());

        // A null table name is only logged, and processing continues with it.
        if (config.getTableName() == null) {
            Log.e(ActRemoveMessages.class.getSimpleName(), Trace.once().method("process").info("table name exception", null));
        }

        final Dao<BeanChatMessage, ?> dao = daoSet.create(config, BeanChatMessage.class);

        // Only when both lists are null is the whole chat marked. An empty but non-null list goes
        // down the id path instead; for example, empty messages with null uuids appends no ids and
        // ends at the warning below.
        if (clauses.messages == null && clauses.uuids == null) {
            final String targetId = IDFactory.makeString(chat.getTarget());
            dao.updateRaw(String.format(Locale.US,
                    "update %s set %s = 1 where %s = ? or %s = ?",
                    config.getTableName(),
                    "deleted",
                    "sender",
                    "receiver"), targetId, targetId);
            return;
        }

        final StringBuilder ids = new StringBuilder();
        // count decides whether a comma comes first, so ids from both lists join into one list
        // such as 'a','b','c'.
        int count = 0;
        if (clauses.messages != null && clauses.messages.size() > 0) {
            for (final Message m : clauses.messages) {
                if (count > 0) {
                    ids.append(",");
                }
                ++count;
                ids.append("'");
                // escape quotes so an id cannot break out of the SQL literal
                ids.append(String.valueOf(m.getUuid()).replace("'", "''"));
                ids.append("'");
            }
        }

        if (clauses.uuids != null && clauses.uuids.size() > 0) {
            for (final String uuid : clauses.uuids) {
                if (count > 0) {
                    ids.append(",");
                }
                ++count;
                ids.append("'");
                // String.valueOf turns a null uuid into the text null, which is then quoted like
                // any other id.
                ids.append(String.valueOf(uuid).replace("'", "''"));
                ids.append("'");
            }
        }

        // Empty only when neither list added an id.
        if (TextUtils.isEmpty(ids.toString())) {
            Log.w(TAG, Trace.once().method("process").msg("ids does not set"));
            return;
        }

        // The ids are inlined into the SQL text rather than bound as arguments, which is why each
        // one is quoted and escaped above.
        dao.updateRaw(String.format(Locale.US,
                "UPDATE %s SET %s = 1 WHERE %s IN (%s)",
                config.getTableName(),
                "deleted",
                "id",
                ids.toString()));
    }

    @Override
    public String toString() {
        return "Hummer.ActRemoveMessages | chat: " + this.chat + ", clauses: " + this.clauses;
    }
}

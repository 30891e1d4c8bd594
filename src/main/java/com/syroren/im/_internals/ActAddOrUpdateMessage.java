/*
 * Saves one chat message into the message table that BeanChatMessage.chatMessageTableConfig picks
 * for the chat's target. When the message's id is not stored yet, it inserts the whole row;
 * otherwise a raw UPDATE overwrites eight columns of the stored row. The message is converted once
 * to a BeanChatMessage, whose fields feed either path, and the callback is then told which path
 * ran.
 */
package com.syroren.im._internals;

import com.syroren.im.db.DBService;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Locale;

public final class ActAddOrUpdateMessage implements DBService.Action {


    /**
     * Called inside process after the write; isAdd is true when a new row was inserted and false
     * when an existing row was updated.
     */
    public interface Callback {
        void afterSaved(boolean isAdd);
    }

    private final Chat chat;

    private final Message message;
    private final Callback completion;

    ActAddOrUpdateMessage(final Chat chat, final Message message, final Callback completion) {
        this.chat = chat;
        this.message = message;
        this.completion = completion;
    }

    /**
     * The template has ten placeholders: the table name, eight column names each set from a bound
     * argument, and the id column in the WHERE clause. The bound arguments must follow the same
     * order as the column names passed to format.
     */
    private static final String UPDATE_SQL =
            "update %s set " +
                    "%s = ?, " +
                    "%s = ?, " +
                    "%s = ?, " +
                    "%s = ?, " +
                    "%s = ?, " +
                    "%s = ?, " +
                    "%s = ?, " +
                    "%s = ? " +
                    "where %s = ?";


    @Override
    public void process(final OrmLiteSqliteOpenHelper helper, final DBService.DaoSet daoSet) throws SQLException {

        final BeanChatMessage bean = BeanChatMessage.fromMessage(message);

        final DatabaseTableConfig config = BeanChatMessage.chatMessageTableConfig(chat.getTarget());

        final Dao dao = daoSet.create(config, null);
        // The primary key decides the path. A missing id inserts the full bean, while an existing
        // id rewrites only the eight listed columns and leaves any other stored columns as they
        // are.
        if (!dao.idExists(bean.id)) {
            dao.create(bean);
            completion.afterSaved(true);
        } else {
            final String sql = String.format(Locale.US, UPDATE_SQL, config.getTableName(),
                    "timestamp",
                    "state",
                    "kv_extra",
                    "app_extra",
                    "push_content",
                    "content",
                    "new_content",
                    "msg_id",
                    "id");

            // Every bound argument is a string, so the numeric timestamp is turned into text by
            // concatenation; for example, 42 becomes "42".
            daoSet.create(config, null).updateRaw(sql, new String[]{
                    bean.timestamp + "",
                    bean.state,
                    bean.kvExtra,
                    bean.appExtra,
                    bean.pushContent,
                    bean.content,
                    bean.newContent,
                    bean.msgId,
                    bean.id
            });
            // Reached only after updateRaw returns; if it throws an SQLException, the callback is
            // not called and the exception leaves process.
            completion.afterSaved(false);
        }
    }

    @Override
    public String toString() {
        return "Hummer.ActAddOrUpdateMessage | chat: " + chat + ", message: " + message;
    }

}

/*
 * Migrates the conversation table and the chat message tables from the database's old schema
 * version to its new one. process reads both versions from DBService and runs one entry step
 * chosen by the old version, and each step chains into the later ones. Version 2 adds columns and
 * calls version 3; version 3 adds columns and merges the per-conversation message tables into 64
 * shared tables; the merge queues version 4 behind the copies. The RichCompletion gets success
 * when the versions are equal or when version 4 finishes, and failure when version 4 throws inside
 * the queued action.
 */
package com.syroren.im._internals;

import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.db.DBActions;
import com.syroren.im.db.DBService;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class ActChatUpgrade implements DBService.Action {

    private static String TAG = ActChatUpgrade.class.getSimpleName();
    /**
     * Set by the constructor and reported to at the end of the chain rather than at the end of
     * process.
     */
    private RichCompletion completion;

    @Override
    public void process(final OrmLiteSqliteOpenHelper helper, final DBService.DaoSet daoSet)
            throws SQLException {
        Log.i(TAG, Trace.once("Upgrade conversation table"));
        final int oldVersion = HMR.getService(DBService.class).getOldVersion();
        final int newVersion = HMR.getService(DBService.class).getNewVersion();
        // Equal versions mean there is nothing to migrate, so success is dispatched at once
        // without touching any table.
        if (oldVersion == newVersion) {
            CompletionUtils.dispatchSuccess(completion);
            return;
        }

        final Dao<BeanConversation, ?> dao = daoSet.create(null, BeanConversation.class);

        // Only the first matching branch runs, because each step calls the later ones itself. Old
        // version 1 runs version 2, then 3, and later the queued version 4; old version 3 goes
        // straight to version 4.
        if (oldVersion < newVersion) {
            if (oldVersion < 2) {
                upgradeToVersion2(daoSet, dao);
            } else if (oldVersion < 3) {
                upgradeToVersion3(daoSet, dao);
            } else if (oldVersion < 4) {
                upgradeToVersion4(daoSet, dao);
            }
        }
    }

    private void upgradeToVersion2(final DBService.DaoSet daoSet, final Dao<BeanConversation, ?> dao) throws SQLException {

        // Adds the latest message, unread count and timestamp columns to the conversation table.
        // An SQLException from any of these statements leaves process before the later steps run.
        dao.executeRaw("ALTER TABLE `" + dao.getTableName() + "` ADD COLUMN latest_msg TEXT;");
        dao.executeRaw("ALTER TABLE `" + dao.getTableName() + "` ADD COLUMN unread_num INTEGER;");
        dao.executeRaw("ALTER TABLE `" + dao.getTableName() + "` ADD COLUMN timestamp REAL;");

        // 梳理逻辑，从消息表中查询出最新的消息，更新conversation数据库的对应字段
        // The rows cannot be read before version 3 adds their last columns, and the message
        // tables only exist after mergeTable, so mergeTable updates the latest messages.
        upgradeToVersion3(daoSet, dao);
    }

    private void upgradeToVersion3(final DBService.DaoSet daoSet, Dao<BeanConversation, ?> dao) throws SQLException {
        // The defaults let existing rows read as priority 0 and an empty tags list without a
        // separate UPDATE.
        dao.executeRawNoArgs("ALTER TABLE " + dao.getTableName() + " ADD COLUMN priority INTEGER DEFAULT 0 ");
        dao.executeRawNoArgs("ALTER TABLE " + dao.getTableName() + " ADD COLUMN tags TEXT DEFAULT '[]' ");
        mergeTable(daoSet, dao);
    }

    private void upgradeToVersion4(final DBService.DaoSet daoSet, final Dao<BeanConversation, ?> dao) throws SQLException {

        boolean shouldAddColumn = true;
        // 64 message tables
        for (int i = 0; i < 64; ++i) {
            // Tables are visited by index 0 to 63, so a table that no conversation maps to still
            // gets the column and the reset.
            final DatabaseTableConfig config = BeanChatMessage.chatMessageTableConfig(i);
            final Dao<BeanChatMessage, ?> daoNew = daoSet.create(config, BeanChatMessage.class);

            // Once the column turns out to exist, stop trying to add it
            if (shouldAddColumn) {
                try {
                    final String sql = String.format("ALTER TABLE %s ADD COLUMN new_content TEXT DEFAULT ''", config.getTableName());
                    daoNew.executeRawNoArgs(sql);
                } catch (SQLException e) {
                    // Any SQLException is taken to mean the column already exists, and clearing
                    // the flag skips the ALTER for every later table in the loop.
                    Log.e(TAG, Trace.once().msg("column `new_content` is exist, ignore"));
                    shouldAddColumn = false;
                }

            }
            // Runs for each table whether or not the ALTER ran, and blanks push_content in all of
            // its rows.
            daoNew.updateRaw("update " + config.getTableName() + " set push_content = ''");
        }

        // Reached only when all 64 updates succeed; an exception from updateRaw propagates to the
        // caller instead.
        CompletionUtils.dispatchSuccess(completion);
    }

    /**
     * Creates the 64 message tables, then copies each conversation's rows from its old
     * per-conversation table into the table chatMessageTableConfig picks for its target. Once the
     * copies are written it runs the version 4 step.
     */
    private void mergeTable(final DBService.DaoSet daoSet, final Dao<BeanConversation, ?> dao) {
        // One batch collects 64 createTableIfNeeded actions, each wrapped in its own DBActions
        // through custom. It is queued ahead of the conversation query that leads to the copies.
        final DBActions actions = new DBActions();
        for (int i = 0; i < 64; ++i) {
            actions.custom(new DBActions().createTableIfNeeded(BeanChatMessage.chatMessageTableConfig(i)));
        }
        HMR.getService(DBService.class).execute(actions);

        HMR.getService(DBService.class).execute(
                new DBActions().queryAll(BeanConversation.class, new DBActions.QueryAcceptor<BeanConversation>() {
                    @Override
                    public void onQueryResults(final List<BeanConversation> conversationBeans) {
                        for (BeanConversation bean : conversationBeans) {
                            // The conversation's name is turned back into a target id, which
                            // selects both the old per-conversation table to read and the shared
                            // table to write.
                            final Identifiable target = IDFactory.makeId(bean.name);
                            final DatabaseTableConfig newMsgTableConfig
                                = BeanChatMessage.chatMessageTableConfig(target);
                            final DatabaseTableConfig<BeanMessage> msgTableConfig = BeanMessage.conversationConfig(target);
                            HMR.getService(DBService.class).execute(
                                    new DBActions().queryAll(
                                        msgTableConfig, new DBActions.QueryAcceptor<BeanMessage>() {
                                        @Override
                                        public void onQueryResults(final List<BeanMessage> messageBeans) {
                                            // Each old row becomes a Message and then a
                                            // BeanChatMessage, and each is queued as its own
                                            // create action into the shared table.
                                            for (final Message m : BeanMessage.toMessages(messageBeans)) {
                                                HMR.getService(DBService.class).execute(
                                                        new DBActions().create(
                                                                BeanChatMessage.fromMessage(m),
                                                                newMsgTableConfig
                                                        )
                                                );
                                            }
                                            // Queued after this conversation's copy actions, so
                                            // the latest message is computed from the rows already
                                            // copied.
                                            HMR.getService(DBService.class).execute(
                                                    new ActUpdateChatLatestMsg(BeanConversation.toConversation(bean)));
                                        }
                                    })
                            );
                        }
                        // The message queries above queue the copies when they run, so this
                        // action runs after them and queues version 4 behind the copies.
                        HMR.getService(DBService.class).execute(new DBService.Action() {
                            @Override
                            public void process(OrmLiteSqliteOpenHelper h, DBService.DaoSet set) {
                                // Two levels of nesting match the depth at which the copies are
                                // queued, which is one level down inside the message query
                                // callbacks.
                                HMR.getService(DBService.class).execute(new DBService.Action() {
                                    @Override
                                    public void process(OrmLiteSqliteOpenHelper h, DBService.DaoSet set) {
                                        try {
                                            // Uses the daoSet and dao captured from the original
                                            // call to process, not the set passed to this action.
                                            upgradeToVersion4(daoSet, dao);
                                        } catch (SQLException e) {
                                            // Error code 1003 carries the SQLException message,
                                            // and the completion then gets failure in place of the
                                            // success that upgradeToVersion4 would dispatch.
                                            final com.syroren.im.Error error = new com.syroren.im.Error(1003, "数据库访问异常" + e.getMessage());
                                            Log.e(TAG, error, Trace.once().method("execute").msg(e.getMessage()));
                                            CompletionUtils.dispatchFailure(completion, error);
                                        }
                                    }
                                });
                            }
                        });
                    }
                })
        );
    }

    ActChatUpgrade(final RichCompletion completion) {
        this.completion = completion;
    }
}

/*
 * Checks and repairs the stored chat tables. process first makes sure the 64 shared message tables
 * exist by probing table 0 and creating all of them if that probe fails. It then loads every
 * conversation row and deletes the rows whose name is null. For each named conversation, it either
 * drops the conversation when the name does not parse into a target id, or creates the
 * conversation's message table when a probe of that table fails. The helpers swallow their SQL
 * failures, so one bad table does not stop the rest.
 */
package com.syroren.im._internals;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.db.DBService;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

public final class ActFixConversationsIfNeeded implements DBService.Action {

    private static final String TAG = "ActFixConversationsIfNeeded";

    @Override
    public void process(final OrmLiteSqliteOpenHelper helper, final DBService.DaoSet daoSet)
        throws SQLException {

        createMessageTablesIfNeeded(helper, daoSet);

        final Dao<BeanConversation, ?> dao = daoSet.create(null, BeanConversation.class);

        // If the conversation table cannot be read, repair ends silently once the message tables
        // have been checked.
        List<BeanConversation> conversationBeans = null;
        try {
            conversationBeans = dao.queryForAll();
        } catch (SQLException e) {
            return;
        }

        // delete inexpected values
        final DeleteBuilder<BeanConversation, ?> deleteBuilder = dao.deleteBuilder();
        // This removes the null-name rows from the database only; the list loaded above still
        // holds them, so the loop skips them itself.
        deleteBuilder.where().isNull("name");
        deleteBuilder.delete();

        for (BeanConversation bean : conversationBeans) {
            // The do-while(false) lets both continue and break end the work on the current
            // conversation early and move on to the next one.
            do {
                if (bean.name == null) {
                    continue;
                }

                final Identifiable target = IDFactory.makeId(bean.name);
                if (target == null) {
                    dropIllegalConversation(helper, daoSet, bean);
                    break;
                }

                recoverMissingMessageTable(helper, daoSet, target);
            } while (false);
        }
    }

    /**
     * A LIMIT 1 select probes the table, and an SQLException is taken to mean the table is
     * missing, so it is created. The DAO cache is then cleared so that DAOs created afterward are
     * built fresh.
     */
    private void recoverMissingMessageTable(
            final OrmLiteSqliteOpenHelper helper,
            final DBService.DaoSet daoSet,
            final Identifiable target) {
        final DatabaseTableConfig config
                = BeanChatMessage.chatMessageTableConfig(target);

        GenericRawResults<String[]> genericRawResults = null;
        try {
            genericRawResults = daoSet.create(config, null).queryRaw(
                    "SELECT * FROM " + config.getTableName() + " LIMIT 1");
            if (genericRawResults == null) {
                return;
            }
        } catch (SQLException e) {
            try {
                TableUtils.createTableIfNotExists(helper.getConnectionSource(), config);
            } catch (SQLException e1) {
            }
            DaoManager.clearDaoCache();
        } finally {
            // The results are closed in finally on both the success path and the probe-failure
            // path, and close errors are ignored.
            if (genericRawResults != null) {
                try {
                    genericRawResults.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Deletes the conversation row by its name, then drops the old table named "conversation_"
     * plus that name; the true argument tells TableUtils to ignore errors from the drop. Each step
     * swallows its own SQLException, so the drop runs even when the delete fails.
     */
    private void dropIllegalConversation(
            final OrmLiteSqliteOpenHelper helper,
            final DBService.DaoSet daoSet,
            final BeanConversation bean) {
        try {
            ((Dao) daoSet.create(null, BeanConversation.class)).deleteById(bean.name);
        } catch (SQLException e) {
        }

        try {
            final DatabaseTableConfig tableConfig = new DatabaseTableConfig();
            tableConfig.setTableName("conversation_" + bean.name);
            tableConfig.setDataClass(BeanMessage.class);
            TableUtils.dropTable(helper.getConnectionSource(), tableConfig, true);

            DaoManager.clearDaoCache();
        } catch (SQLException e) {
        }
    }

    /**
     * Table 0 stands for the whole set. If it can be read, no table is created, even when other
     * indexes are missing.
     */
    private void createMessageTablesIfNeeded(final OrmLiteSqliteOpenHelper helper, final DBService.DaoSet daoSet) {
        // 探测 0 号表是否存在。假设探测不存在，需要初始化所有数据表
        final DatabaseTableConfig config = BeanChatMessage.chatMessageTableConfig(0);
        GenericRawResults<String[]> genericRawResults = null;
        try {
            genericRawResults = daoSet.create(config, null).queryRaw(
                    "SELECT * FROM " + config.getTableName() + " LIMIT 1");
            if (genericRawResults == null) {
                return;
            }
        } catch (SQLException e) {
            for (int i = 0; i < 64; ++i) {
                final DatabaseTableConfig configAll = BeanChatMessage.chatMessageTableConfig(i);
                try {
                    // A failure at one index is logged, and the loop goes on with the next index.
                    TableUtils.createTableIfNotExists(helper.getConnectionSource(), configAll);
                } catch (SQLException e1) {
                    Log.e(TAG, Trace.once().msg("create table " + i + " error"));
                }
                DaoManager.clearDaoCache();
            }
        } finally {
            if (genericRawResults != null) {
                try {
                    genericRawResults.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Hummer.FixConversationsIfNeeded";
    }
}

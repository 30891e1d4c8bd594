/*
 * Collects database operations as a queue of deferred Action objects and runs them in insertion
 * order when process is called. A chain such as new DBActions().createTableIfNeeded(cfg).create(m,
 * cfg) does nothing until a DBService runs it. Each builder method wraps its arguments in an
 * anonymous Action, appends it to the shared commands list and returns this, so calls can be
 * chained. Every command either gets its DAO from the DaoSet passed to process or works on the
 * table through the helper's connection source. An exception thrown by any command, including the
 * BreakByGuard thrown by a guard, leaves process at once and skips the commands after it.
 */
package com.syroren.im.db;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作组合
 * <p>
 * 按添加顺序依次执行其中的数据库操作
 * <p>
 * 此接口的使用方法参见{@link DBService}
 */
@SuppressWarnings({"TryFinallyCanBeTryWithResources"})
public final class DBActions implements DBService.Action {

    // Receives the single row looked up by queryById; it is called synchronously from inside
    // process, on whatever thread runs the chain, and gets null when no row has that id.
    public interface QueryOneAcceptor<R> {
        void onQueryResult(R result);
    }

    // Receives the list produced by queryAll; it is called from inside process before the next
    // queued command starts.
    public interface QueryAcceptor<R> {
        void onQueryResults(List<R> results);
    }

    // Consulted when the guard command runs, not when guard is called; returning true aborts the
    // rest of the chain.
    public interface Guarder {
        boolean shouldBreak();
    }

    // Queued commands in the order they were added. process walks this list front to back and
    // nothing ever removes an entry, so calling process twice runs every command twice.
    private List<DBService.Action> commands = new ArrayList<>();

    /**
     * 创建数据
     *
     * @param model 需要创建的数据
     */
    public <T> DBActions create(final @NonNull T model, final DatabaseTableConfig<T> tableConfig) {
        // Only queues the insert. The model reference itself is captured, so fields changed before
        // process runs are what get written.
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                // The DAO is requested with the model's runtime class plus the optional
                // tableConfig; when tableConfig is null, the DaoSet has only the class to go by.
                // The cast to Class<T> is unchecked.
                Dao<T, ?> dao = set.create(tableConfig, ((Class<T>) model.getClass()));
                dao.create(model);
            }

            @Override
            public String toString() {
                String str = "Create | model: " + model;
                if (tableConfig != null) str += ", table: " + tableConfig.getTableName();
                return str;
            }
        });
        return this;
    }

    /**
     * 创建数据，如果数据已存在则不创建
     *
     * @param model 需要创建的数据
     */
    public <T> DBActions createIfNotExists(final @NonNull T model, final DatabaseTableConfig<T> tableConfig) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                Dao<T, ?> dao = set.create(tableConfig, ((Class<T>) model.getClass()));
                // The existence check is left to the DAO, which in ORMLite looks the row up by the
                // model's id before inserting.
                dao.createIfNotExists(model);
            }

            @Override
            public String toString() {
                String str = "createIfNotExists | model: " + model;
                if (tableConfig != null) str += ", table: " + tableConfig.getTableName();
                return str;
            }
        });
        return this;
    }

    /**
     * 删除数据
     *
     * @param model 需要删除的数据
     */
    public <T> DBActions delete(final @NonNull T model, final DatabaseTableConfig<T> tableConfig) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                Dao<T, ?> dao = set.create(tableConfig, ((Class<T>) model.getClass()));
                dao.delete(model);
            }

            @Override
            public String toString() {
                String str = "Delete | model: " + model;
                if (tableConfig != null) str += ", table: " + tableConfig.getTableName();
                return str;
            }
        });
        return this;
    }

    /**
     * 根据id删除数据
     *
     * @param modelClass 数据类型
     * @param id         需要删除的数据id
     */
    public <T, I> DBActions deleteById(final @NonNull Class<T> modelClass, final @NonNull I id) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                // No table config is passed, so the DaoSet has only modelClass to identify the
                // table. The cast to Dao<T, I> is unchecked, so an id of the wrong type is not
                // caught at this point.
                Dao<T, I> dao = (Dao<T, I>) set.create(null, modelClass);
                dao.deleteById(id);
            }

            @Override
            public String toString() {
                return "DeleteById | modelClass: " + modelClass.getSimpleName() + ", id: " + id;
            }
        });
        return this;
    }

    /**
     * 根据id删除数据
     *
     * @param tableConfig 数据表配置
     * @param id          需要删除的数据id
     */
    public <T, I> DBActions deleteById(final @NonNull DatabaseTableConfig<T> tableConfig, final @NonNull I id) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                // Here only the config identifies the table, and the class argument is null.
                Dao<T, I> dao = (Dao<T, I>) set.create(tableConfig, null);
                dao.deleteById(id);
            }

            @Override
            public String toString() {
                return "DeleteById | table: " + tableConfig.getTableName() + ", id: " + id;
            }
        });
        return this;
    }

    /**
     * 清空一类数据
     *
     * @param modelClass 数据类型
     */
    public <T> DBActions deleteAll(final @NonNull Class<T> modelClass) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                // Empties the table through the helper's connection source rather than through a
                // DAO, so this command neither uses nor adds a DaoSet entry.
                TableUtils.clearTable(helper.getConnectionSource(), modelClass);
            }

            @Override
            public String toString() {
                return "DeleteAll | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    /**
     * 清除一类数据
     *
     * @param tableConfig 数据表配置
     */
    public <T> DBActions deleteAll(final @NonNull DatabaseTableConfig<T> tableConfig) {
        // A missing table name is only logged. The command is still queued and later runs with
        // this config.
        if (tableConfig.getTableName() == null) {
            Log.e("DBActions", Trace.once().method("deleteAll").info("使用tableConfigs进行数据清除时，必须为其指定数据表名", null));
        }

        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                TableUtils.clearTable(helper.getConnectionSource(), tableConfig);
            }

            @Override
            public String toString() {
                return "DeleteAll | table: " + tableConfig.getTableName();
            }
        });
        return this;
    }

    /**
     * 查询某类型的全部数据
     *
     * @param modelClass 数据类型
     * @param acceptor   结果接受器
     */
    public <T> DBActions queryAll(final @NonNull Class<T> modelClass, final @NonNull QueryAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                Dao<T, ?> dao = set.create(null, modelClass);
                List<T> results = dao.queryForAll();
                // The list is handed over unchanged. Because QueryAcceptor is used as a raw type,
                // its element type is not checked at compile time.
                acceptor.onQueryResults(results);
            }

            @Override
            public String toString() {
                return "QueryAll | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    /**
     * 查询某类型的全部数据
     *
     * @param tableConfig 数据表配置
     * @param acceptor    结果接收器
     */
    public <T> DBActions queryAll(final @NonNull DatabaseTableConfig<T> tableConfig, final @NonNull QueryAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                Dao<T, ?> dao = set.create(tableConfig, null);
                List<T> results = dao.queryForAll();
                acceptor.onQueryResults(results);
            }

            @Override
            public String toString() {
                return "QueryAll | table: " + tableConfig;
            }
        });
        return this;
    }

    /**
     * 根据ID查找某一类型的特定数据
     *
     * @param modelClass 数据类型
     * @param id         查询的数据ID
     * @param acceptor   结果接收器
     */
    public <T, ID> DBActions queryById(final @NonNull Class<T> modelClass, final @NonNull ID id, final @NonNull QueryOneAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                Dao<T, ID> dao = (Dao<T, ID>) set.create(null, modelClass);
                T result =dao.queryForId(id);
                // The acceptor is called even when queryForId finds nothing, in which case result
                // is null.
                acceptor.onQueryResult(result);
            }

            @Override
            public String toString() {
                return "QueryById | modelClass: " + modelClass.getSimpleName() + ", id: " + id;
            }
        });
        return this;
    }

    /**
     * 根据ID查找某一类型的特定数据
     *
     * @param tableConfig 数据表配置
     * @param id          查询的数据ID
     * @param acceptor    结果接收器
     */
    public <T, ID> DBActions queryById(final @NonNull DatabaseTableConfig<T> tableConfig, final @NonNull ID id, final @NonNull QueryOneAcceptor acceptor) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                Dao<T, ID> dao = (Dao<T, ID>) set.create(tableConfig, null);
                T result =dao.queryForId(id);
                acceptor.onQueryResult(result);
            }

            @Override
            public String toString() {
                return "QueryById | table: " + tableConfig.getTableName() + ", id: " + id;
            }
        });
        return this;
    }

    /**
     * 更新数据
     *
     * @param model 需要更新的数据
     */
    public <T> DBActions update(final @NonNull T model, final DatabaseTableConfig<T> tableConfig) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                // ORMLite updates the row whose id matches the model's id, so a model with no
                // matching row changes nothing.
                Dao<T, ?> dao = set.create(tableConfig, ((Class<T>) model.getClass()));
                dao.update(model);
            }

            @Override
            public String toString() {
                String str = "Update | model: " + model;
                if (tableConfig != null) str += ", table: " + tableConfig.getTableName();
                return str;
            }
        });
        return this;
    }

    /**
     * 创建某一类型的数据库表（如果尚未存在）
     *
     * @param modelClass 数据类型
     */
    public <T> DBActions createTableIfNeeded(final @NonNull Class<T> modelClass) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                // The table is created first, so the DAO requested two steps later is built
                // against a table that exists.
                TableUtils.createTableIfNotExists(helper.getConnectionSource(), modelClass);
                // Clears ORMLite's global DAO cache for every table, not only this one, so the
                // next DaoManager lookup for any class builds a fresh DAO.
                DaoManager.clearDaoCache();
                // Registers a DAO for the new table in the DaoSet; the returned DAO itself is
                // discarded.
                set.create(null, modelClass);
            }

            @Override
            public String toString() {
                return "CreateTableIfNeeded | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    /**
     * 创建某一类型的数据库表（如果尚未存在）
     *
     * @param tableConfig 数据表配置
     */
    public <T> DBActions createTableIfNeeded(final @NonNull DatabaseTableConfig<T> tableConfig) {
        if (tableConfig.getTableName() == null) {
            Log.e("DBActions", Trace.once().method("createTableIfNeeded").info("使用tableConfigs新建数据表时，必须为其指定数据表名", null));
        }

        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                TableUtils.createTableIfNotExists(helper.getConnectionSource(), tableConfig);
                DaoManager.clearDaoCache();
                set.create(tableConfig, null);
            }

            @Override
            public String toString() {
                return "CreateTableIfNeeded | table: " + tableConfig.getTableName();
            }
        });
        return this;
    }

    /**
     * 移除某一类型的数据库表（如果存在）
     *
     * @param modelClass 数据类型
     */
    public <T> DBActions dropTableIfExist(final @NonNull Class<T> modelClass) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                // The true flag makes ORMLite ignore errors from the drop, so a table that does
                // not exist does not throw and the chain continues.
                TableUtils.dropTable(helper.getConnectionSource(), modelClass, true);
                DaoManager.clearDaoCache();
                // The DAO is removed from the DaoSet only after the table is gone. Because no
                // config is passed, the removal is keyed by class alone.
                set.remove(null, modelClass);
            }

            @Override
            public String toString() {
                return "DropTableIfExist | modelClass: " + modelClass.getSimpleName();
            }
        });
        return this;
    }

    /**
     * 移除某一类型的数据库表（如果存在）
     *
     * @param tableConfig 数据表配置
     */
    public <T> DBActions dropTableIfExist(final @NonNull DatabaseTableConfig<T> tableConfig) {
        if (tableConfig.getTableName() == null) {
            Log.e("DBActions", Trace.once().method("dropTableIfExist").info("使用tableConfigs移除数据表时，必须为其指定数据表名", null));
        }

        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                TableUtils.dropTable(helper.getConnectionSource(), tableConfig, true);
                DaoManager.clearDaoCache();
                // Same steps as the class-based drop, but the DaoSet entry is keyed by config
                // only.
                set.remove(tableConfig, null);
            }

            @Override
            public String toString() {
                return "DropTableIfExist | table: " + tableConfig.getTableName();
            }
        });
        return this;
    }

    /**
     * 添加自定义的数据库操作
     *
     * @param action 操作方法
     */
    public DBActions custom(final @NonNull DBService.Action action) {
        // The action is queued as given, so its own toString appears in this chain's description.
        // A nested DBActions runs all of its commands at this point in the order.
        commands.add(action);
        return this;
    }

    /**
     * 数据库操作守卫
     * <p>
     * 当guarder要求中断时，抛出{@link DBService.BreakByGuard}以终止后续操作
     *
     * @param errIfBreak 中断时携带的错误
     * @param guarder    操作校验器
     */
    public DBActions guard(final com.syroren.im.Error errIfBreak, final @NonNull Guarder guarder) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
                // BreakByGuard extends SQLException, so it passes through the throws clause of
                // process and stops the loop. errIfBreak is not marked NonNull and may be null.
                if (guarder.shouldBreak()) throw new DBService.BreakByGuard(errIfBreak);
            }

            @Override
            public String toString() {
                return "Guard";
            }
        });
        return this;
    }

    /**
     * 执行自定义操作
     */
    public DBActions run(final @NonNull Runnable action) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) {
                // Runs on the thread executing the chain. A RuntimeException from the runnable
                // ends the chain the same way an SQLException does.
                action.run();
            }

            @Override
            public String toString() {
                return "Custom";
            }
        });
        return this;
    }

    /**
     * 执行自定义操作
     *
     * @param name 操作名称，用于toString
     */
    public DBActions run(final String name, final @NonNull Runnable action) {
        commands.add(new DBService.Action() {
            @Override
            public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) {
                action.run();
            }

            @Override
            public String toString() {
                // A null name makes toString return null, which shows as {null} in a chain of
                // several commands.
                return name;
            }
        });
        return this;
    }


    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet set) throws SQLException {
        // Commands run one after another with no catch, so the first failure halts the rest.
        // Nothing here opens a transaction or undoes commands that already ran.
        for (DBService.Action action : commands) {
            action.process(helper, set);
        }
    }

    @Override
    public String toString() {
        // A single command is shown on its own; for example, a chain holding only a guard prints
        // Guard.
        if (commands.size() == 1) return commands.get(0).toString();

        List<String> list = new ArrayList<>();
        for (DBService.Action action : commands) {
            list.add("{" + action.toString() +"}");
        }
        // With any other count, each command is wrapped in braces. For example, guard followed by
        // run gives DBActions{{Guard}, {Custom}}, and an empty chain gives DBActions{}.
        return "DBActions{" + TextUtils.join(", ", list) + "}";
    }

}

/*
 * Owns the open SQLite helper and a DAO cache, and touches both only from tasks on one serial
 * queue. Opening, every action and closing are all queued, so each sees the effects of the ones
 * called before it. openService picks the file from the app id and the current user's id and
 * records the version SQLite upgraded from, which getOldVersion exposes so data can be migrated.
 * execute passes each action the helper and the DaoSet and turns thrown exceptions into completion
 * failures.
 */
package com.syroren.im._internals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.services.user.UserService;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.db.DBService;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The chat store's database: one SQLite file per app and user, schema version 4. Actions run one
 * at a time on the database's own thread, in the order they were given; an action may queue
 * further actions. Failures go to the completion as 1003 (or the guard's error).
 */
public final class DBServiceImpl implements DBService, ServiceProvider.Service {

    private static final String TAG = "DBService";
    /**
     * Passed to the helper; raising it makes SQLite call onUpgrade with the previous value on the
     * next open.
     */
    private static final int VERSION = 4;

    /**
     * Serial, and the only place helper and daos are used in this class, which is why the HashMap
     * has no lock.
     */
    private final DispatchQueue queue = new DispatchQueue("hmr.db");
    private final Map<String, Dao<?, ?>> daos = new HashMap<>();
    /**
     * Non-null only between a successful open and a close; execute fails with 1003 while it is
     * null.
     */
    private volatile Helper helper;
    /**
     * Equals VERSION unless the last open upgraded the file; opening a version 3 file, for
     * example, gives 3.
     */
    private volatile int oldVersion = VERSION;

    private static final class Helper extends OrmLiteSqliteOpenHelper {
        /**
         * Stays at VERSION for a new or current file, since onUpgrade is not called then.
         */
        int oldVersion = VERSION;

        Helper(Context context, String name) {
            super(context, name, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            try {
                TableUtils.createTableIfNotExists(connectionSource, BeanConversation.class);
            } catch (SQLException e) {
                // Rethrown as Android's unchecked SQLException because the callback cannot throw
                // the checked one; it surfaces from getWritableDatabase, and openService reports
                // it as 1003.
                throw new android.database.SQLException("create conversation table", e);
            }
        }

        /**
         * Only notes the old version: ChatUpgradeService migrates the data once it opens.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            this.oldVersion = oldVersion;
        }
    }

    private final DaoSet daoSet = new DaoSet() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> Dao<T, ?> create(DatabaseTableConfig<T> tableConfig, Class<T> modelClass) throws SQLException {
            // A config for table t gives "table:t", and no config gives "class:" plus the class
            // name, so two tables of one model class get separate DAOs.
            String key = keyOf(tableConfig, modelClass);
            Dao<T, ?> dao = (Dao<T, ?>) daos.get(key);
            if (dao == null) {
                if (tableConfig != null) {
                    // Not through DaoManager, which hands out the DAO cached for the class (another
                    // table's) when it has none for the config; made here, the DAO still registers
                    // itself for its class, where TableUtils would take it for any table.
                    dao = new BaseDaoImpl<T, Object>(helper.getConnectionSource(), tableConfig) {
                    };
                    DaoManager.unregisterDao(helper.getConnectionSource(), dao);
                } else {
                    dao = DaoManager.createDao(helper.getConnectionSource(), modelClass);
                }
                // Cached until remove is called or the database closes.
                daos.put(key, dao);
            }
            return dao;
        }

        @Override
        public <T> void remove(DatabaseTableConfig<T> tableConfig, Class<T> modelClass) {
            daos.remove(keyOf(tableConfig, modelClass));
        }
    };

    private static String keyOf(DatabaseTableConfig<?> tableConfig, Class<?> modelClass) {
        return tableConfig != null ? "table:" + tableConfig.getTableName() : "class:" + modelClass.getName();
    }

    static String databaseName(long appId, long uid) {
        // Locale.US keeps the digits ASCII: app 7 and user 42 give hmr_7_42.db.
        return String.format(Locale.US, "hmr_%d_%d.db", appId, uid);
    }

    @Override
    public <Act extends Action> void execute(@NonNull Act action) {
        execute(action, null);
    }

    @Override
    public <Act extends Action> void execute(@NonNull final Act action, @Nullable final RichCompletion completion) {
        queue.async(new Runnable() {
            @Override
            public void run() {
                // An action queued before open or after close fails here instead of touching a
                // closed helper.
                if (helper == null) {
                    fail(action, completion, new Error(1003, "Database is not open"));
                    return;
                }
                try {
                    action.process(helper, daoSet);
                    // Success is reported only if process returns without throwing.
                    CompletionUtils.dispatchSuccess(completion);
                } catch (BreakByGuard e) {
                    // A guard inside the action ends it with its own Error instead of 1003.
                    fail(action, completion, e.err);
                } catch (SQLException | RuntimeException e) {
                    // Any other SQL or runtime failure becomes 1003, with the exception attached
                    // as extra.
                    fail(action, completion, new Error(1003, "数据库访问异常" + e.getMessage(), e));
                }
            }
        });
    }

    private static void fail(Action action, RichCompletion completion, Error error) {
        Log.e(TAG, error, Trace.once().method("execute").info("action", action));
        CompletionUtils.dispatchFailure(completion, error);
    }

    @Override
    public int getOldVersion() {
        return oldVersion;
    }

    @Override
    public int getNewVersion() {
        return VERSION;
    }

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{UserService.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public void initService() {
    }

    /**
     * Opens (creating or noting the upgrade of) the database of the current user.
     */
    @Override
    public void openService(@NonNull final RichCompletion completion) {
        // Read on the caller's thread; HMR.open sets me before opening services, so this is the
        // user being opened.
        final User me = HMR.getMe();
        queue.async(new Runnable() {
            @Override
            public void run() {
                try {
                    Helper opened = new Helper(HMRContext.getAppContext(), databaseName(HMRContext.getAppId(), me.getId()));
                    // Opens the file now, so onCreate or onUpgrade run here and any error surfaces
                    // inside this try.
                    opened.getWritableDatabase();
                    // oldVersion is copied before helper is published, so no action runs against
                    // the new helper with a stale version.
                    oldVersion = opened.oldVersion;
                    helper = opened;
                    Log.i(TAG, Trace.once().method("openService").info("oldVersion", oldVersion).info("newVersion", VERSION));
                    CompletionUtils.dispatchSuccess(completion);
                } catch (RuntimeException e) {
                    CompletionUtils.dispatchFailure(completion, new Error(1003, "Cannot open database: " + e.getMessage(), e));
                }
            }
        });
    }

    /**
     * Closes the database once the actions queued before have run.
     */
    @Override
    public void closeService() {
        queue.async(new Runnable() {
            @Override
            public void run() {
                if (helper != null) {
                    helper.close();
                    helper = null;
                }
                // Both caches are cleared even when nothing was open, so the next user's database
                // never gets a DAO bound to this connection.
                daos.clear();
                DaoManager.clearCache();
            }
        });
    }
}

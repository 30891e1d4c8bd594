package com.syroren.im.db;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.model.completion.RichCompletion;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

/**
 * 数据库服务接口
 *
 * Model与数据库的中间层，负责与数据库的交互
 * <p>
 * 数据库操作通过{@link Action}接口进行规范，可借助{@link DBActions}将多个操作组合后交由{@link #execute}执行
 */
public interface DBService {

    /**
     * 数据库操作
     */
    interface Action {
        /**
         * Implementations run inside the chain, and any SQLException they throw ends all remaining
         * actions.
         */
        void process(OrmLiteSqliteOpenHelper helper, DaoSet set) throws SQLException;
    }

    /**
     * Dao集合管理
     */
    interface DaoSet {
        /**
         * 获取数据表对应的Dao
         * @param tableConfig   数据表配置
         * @param modelClass    数据类型
         */
        <T> Dao<T, ?> create(DatabaseTableConfig<T> tableConfig, Class<T> modelClass) throws SQLException;

        /**
         * 移除数据表对应的Dao
         * @param tableConfig   数据表配置
         * @param modelClass    数据表类型
         */
        <T> void remove(DatabaseTableConfig<T> tableConfig, Class<T> modelClass);
    }

    /**
     * 执行数据库操作
     *
     * @param action 数据库操作
     */
    <Act extends Action> void execute(@NonNull Act action);

    /**
     * 执行数据库操作
     *
     * @param action     数据库操作
     * @param completion 回调
     */
    <Act extends Action> void execute(@NonNull Act action, @Nullable RichCompletion completion);

    int getOldVersion();
    int getNewVersion();

    /**
     * 由Guarder触发的操作中断
     */
    public class BreakByGuard extends SQLException {
        /**
         * This is the error given to guard(). It is not marked NonNull there, so it can be null.
         */
        public final com.syroren.im.Error err;
        /**
         * The constructor is package-private, so only code in this package, such as
         * DBActions.guard, can create the exception.
         */
        BreakByGuard(com.syroren.im.Error err) {
            this.err = err;
        }
    }
}

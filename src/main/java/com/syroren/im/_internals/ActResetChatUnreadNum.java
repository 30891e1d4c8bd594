/*
 * Sets one conversation's unread count to zero with a raw UPDATE on conversation_indexes, matching
 * the row whose name equals the target's id string. When no row has that name, nothing changes and
 * no error is raised.
 */
package com.syroren.im._internals;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.db.DBService;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.sql.SQLException;
import java.util.Locale;

public class ActResetChatUnreadNum implements DBService.Action {

    private final static String TAG = "ActResetConversationUnread";

    private Identifiable target;

    /**
     * The column name is filled in by String.format, while the name value is bound as a query
     * argument.
     */
    private static final String SQL = "update conversation_indexes set %s = 0 where name = ?";

    ActResetChatUnreadNum(final Identifiable target) {
        this.target = target;
    }

    @Override
    public void process(final OrmLiteSqliteOpenHelper helper, final DBService.DaoSet daoSet)
            throws SQLException {
        Log.i(TAG, Trace.once(target.toString()));
        final String sql =
                String.format(Locale.US, SQL, "unread_num");
        // The DAO is used only to run raw SQL; the table name comes from the SQL constant, not
        // from the DAO's table config.
        daoSet.create(null, BeanConversation.class).updateRaw(sql, IDFactory.makeString(target));
    }

    @Override
    public String toString() {
        return "Hummer.ResetUnread | target: " + this.target.getId();
    }
}

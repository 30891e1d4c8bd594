/*
 * Database action that replaces the tags column of one conversation_indexes row with a JSON array
 * built from the given tag set. The row is matched on its name column, using the same string form
 * of the target that BeanConversation stores as its key. The write is a raw update through the
 * BeanConversation DAO, which is taken from the DAO set passed to process.
 */
package com.syroren.im._internals;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.db.DBService;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ActUpdateChatTag implements DBService.Action {
    private static final String TAG = "ActUpdateChatTag";
    private static final String SQL = "update conversation_indexes set %s = ? where name = ?";
    private Identifiable target;
    private Set<String> tagSet;

    ActUpdateChatTag(Identifiable target, Set<String> tagSet) {
        this.target = target;
        this.tagSet = tagSet;
    }

    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {
        Log.i(TAG, Trace.once().info("target", target.toString()).info("tag", tagSet));
        String tagStr;
        // The JSONArray array constructor declares JSONException. On that path the column is
        // written as "[]", so it still holds parsable JSON.
        try {
            tagStr = new JSONArray(tagSet.toArray()).toString();
        } catch (JSONException e) {
            tagStr = "[]";
            Log.e(TAG, Trace.once("tag to json error : " + e.getMessage()));
        }
        // Only the column name is formatted into the SQL, while tag text and row name are bound as
        // ? parameters. A name that matches no row updates nothing and raises no error.
        String execSql = String.format(Locale.US, SQL, BeanConversation.FIELD_TAGS);
        Dao<BeanConversation, ?> beanDao = daoSet.create(null, BeanConversation.class);
        beanDao.updateRaw(execSql, tagStr, IDFactory.makeString(target));
    }

    @Override
    public String toString() {
        return "ActUpdateChatTag | target: "+ this.target.getId() + ", tags: "+this.tagSet;
    }
}

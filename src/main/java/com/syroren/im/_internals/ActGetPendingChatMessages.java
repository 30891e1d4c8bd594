/*
 * Loads every message from the pending-message table and hands them to an Acceptor as Message
 * objects in a new list. The acceptor is called inside process, on whatever thread runs the
 * action.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;

import com.syroren.im.db.DBService;
import com.syroren.im.model.chat.Message;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActGetPendingChatMessages implements DBService.Action {

    interface Acceptor {
        void onAcquired(List<Message> pendingList);
    }

    private final Acceptor acceptor;

    ActGetPendingChatMessages(@NonNull final Acceptor acceptor) {
        this.acceptor = acceptor;
    }

    @Override
    public void process(OrmLiteSqliteOpenHelper helper, DBService.DaoSet daoSet) throws SQLException {

        final Dao<BeanMessage, ?> dao = daoSet.create(BeanMessage.pendingConfig(), null);

        final List<BeanMessage> beanMessages = dao.queryForAll();
        final List<Message> messages = BeanMessage.toMessages(beanMessages);

        // Copies into a new ArrayList, so the acceptor receives a list object separate from the
        // one toMessages returned.
        acceptor.onAcquired(new ArrayList<>(messages));
    }

    @Override
    public String toString() {
        return "Hummer." + getClass().getSimpleName();
    }
}

/*
 * Contract for reading the blocked users and following changes to the list. listBlacklist and
 * isBlocked give their answers through an HMR.CompletionArg. Listeners get the whole list on an
 * update, and a single user for each block or unblock event.
 */
package com.syroren.im.service;

import com.syroren.im.HMR;
import com.syroren.im.model.id.User;

import java.util.List;

public interface BlacklistService {

    interface BlacklistListener {
        void onUpdateBlacklist(List<User> blacklist);

        void onBlockedByUser(User user);

        void onBlockUser(User user);

        void onUnblockedByUser(User user);

        void onUnblockUser(User user);
    }

    void addListener(BlacklistListener listener);

    void removeListener(BlacklistListener listener);

    void listBlacklist(HMR.CompletionArg<List<User>> completion);

    void isBlocked(User user, HMR.CompletionArg<Boolean> completion);
}

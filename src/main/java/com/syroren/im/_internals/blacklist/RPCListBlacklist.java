/*
 * Fetches the current user's blacklist. The request goes out with no fields set, and the returned
 * uids are turned into User ids. The completion given at construction then gets either that list
 * or the error, always on the main queue.
 */
package com.syroren.im._internals.blacklist;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.IMRPC;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im.model.id.User;

import java.util.ArrayList;
import java.util.List;

/**
 * ListBlacklist RPC: the users I have blocked, answered on the main queue.
 */
final class RPCListBlacklist extends IMRPC<Im.ListBlacklistRequest, Im.ListBlacklistRequest.Builder, Im.ListBlacklistResponse> {

    private final HMR.CompletionArg<List<User>> completion;

    RPCListBlacklist(HMR.CompletionArg<List<User>> completion) {
        this.completion = completion;
    }

    @Override
    public String getHummerFunction() {
        return "ListBlacklist";
    }

    @Override
    public void buildHummerRequest(@NonNull Im.ListBlacklistRequest.Builder builder) {
    }

    @Override
    public void handleHummerSuccess(@NonNull Im.ListBlacklistResponse response) {
        // The list is built on the thread that handles the response. An empty uid list gives an
        // empty list, not null, to onSuccess.
        final List<User> users = new ArrayList<>();
        for (long uid : response.getUidsList()) {
            users.add(new User(uid));
        }
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                completion.onSuccess(users);
            }
        });
    }

    @Override
    public void handleHummerError(@Nullable Im.ListBlacklistResponse response, @NonNull final Error error) {
        // Failures also go through the main queue, so the completion is called on the same queue
        // either way.
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                completion.onFailed(error);
            }
        });
    }
}

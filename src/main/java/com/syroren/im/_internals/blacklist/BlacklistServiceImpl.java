package com.syroren.im._internals.blacklist;

import android.support.annotation.NonNull;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;
import com.syroren.im.service.BlacklistService;
import com.syroren.im.service.Channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service lifecycle and listeners; the blacklist queries are completed by the blacklist issue and
 * fail until then.
 */
public final class BlacklistServiceImpl implements ServiceProvider.Service, BlacklistService {

    private final List<BlacklistListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{Channel.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public void initService() {
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
    }

    @Override
    public void addListener(BlacklistListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(BlacklistListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void listBlacklist(final HMR.CompletionArg<List<User>> completion) {
        unavailable(completion);
    }

    @Override
    public void isBlocked(User user, final HMR.CompletionArg<Boolean> completion) {
        unavailable(completion);
    }

    private static void unavailable(final HMR.CompletionArg<?> completion) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                if (completion != null) {
                    completion.onFailed(new Error(1005, "Blacklist is not available"));
                }
            }
        });
    }
}

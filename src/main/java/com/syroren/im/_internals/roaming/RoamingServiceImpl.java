/*
 * Roaming service with no work of its own. Its open succeeds at once, and its one inherent
 * dependency, Channel, makes ServiceProvider init and open it after Channel and close it before
 * Channel whenever Channel is registered.
 */
package com.syroren.im._internals.roaming;

import android.support.annotation.NonNull;

import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.service.Channel;
import com.syroren.im.service.RoamingService;

public final class RoamingServiceImpl implements ServiceProvider.Service, RoamingService {

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // Channel must come first in the open order. A dependency that is not registered is
        // ignored by the sort.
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
}

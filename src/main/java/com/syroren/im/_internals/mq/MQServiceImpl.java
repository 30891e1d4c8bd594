package com.syroren.im._internals.mq;

import android.support.annotation.NonNull;

import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.service.Channel;
import com.syroren.im.service.MQService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MQServiceImpl implements ServiceProvider.Service, MQService {

    private final List<Source> sources = new CopyOnWriteArrayList<>();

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
    public void addSource(Source source) {
        sources.add(source);
    }
}

/*
 * Service that, when opened, queues an ActChatUpgrade action on DBService and passes it the
 * completion, so reporting completion is left to that action. It declares DBService as its only
 * inherent dynamic dependency and does nothing in init or close.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.db.DBService;
import com.syroren.im.model.completion.RichCompletion;

public class ChatUpgradeService implements ServiceProvider.Service {
    @Override
    public void initService() {

    }


    @Override
    public void openService(@NonNull RichCompletion rc) {
        DBService dbSvc = HMR.getService(DBService.class);
        dbSvc.execute(new ActChatUpgrade(rc));
    }

    @Override
    public void closeService() {

    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{DBService.class};
    }

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }
}

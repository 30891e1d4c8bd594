/*
 * Implements IpluginImCore, registered against that interface through DartsRegister. Screen
 * requests are forwarded to Navigator. IM questions go to HMR: isImOpened compares the state with
 * Opened, and isBlocked wraps the asynchronous blacklist callback in an Observable.
 */
package com.yy.mobile.plugin.dreamerim.core

import android.app.Activity

import com.syroren.im.HMR
import com.syroren.im.model.id.User
import com.syroren.im.service.BlacklistService
import com.yy.android.sniper.annotation.sneak.DartsRegister
import com.yy.core.IpluginImCore
import com.yy.mobile.plugin.dreamerim.Navigator
import com.yy.mobile.plugin.dreamerim.ui.im.data.ImChatService

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

@DartsRegister(dependent = IpluginImCore::class)
class PluginCoreImpl : IpluginImCore {

    override fun openPersonalChat(activity: Activity?, uid: Long, type: Int) {
        Navigator.openPersonalChat(activity, uid, type)
    }

    override fun openBlackList(activity: Activity?) {
        Navigator.openBlackList(activity)
    }

    override fun openSysNotification(activity: Activity?, uid: Long, officialName: String?, app: String?) {
        // Both nullable strings are asserted non-null, so a null name or app throws
        // NullPointerException before any navigation happens.
        Navigator.openSysNotification(activity, uid, officialName!!, app!!)
    }

    override fun openOfficialActivityMsgCenter(activity: Activity?, uid: Long, officialName: String?, app: String?) {
        // Same non-null assertions as openSysNotification.
        Navigator.openOfficialActivityMsgCenter(activity, uid, officialName!!, app!!)
    }

    override fun isImOpened(): Boolean {
        return HMR.getState() == HMR.State.Opened
    }

    override fun initChatService() {
        ImChatService.onInit()
    }

    // Reports "not blocked" when the IM service is not open or the query fails
    override fun isBlocked(uid: Long): Observable<Boolean> {
        // The state is checked once, when isBlocked is called, not again when the Observable is
        // subscribed.
        if (HMR.getState() == HMR.State.Opened) {
            val user = User(uid)
            // The blacklist query starts only on subscription, and each subscription issues its
            // own query.
            return Observable.create<Boolean>(ObservableOnSubscribe { emitter ->
                HMR.getService(BlacklistService::class.java).isBlocked(user, object : HMR.CompletionArg<Boolean> {
                    override fun onFailed(err: com.syroren.im.Error?) {
                        // A failure becomes false followed by a normal completion, so subscribers
                        // never receive onError here.
                        emitter.onNext(false)
                        emitter.onComplete()
                    }

                    override fun onSuccess(isBlocked: Boolean) {
                        emitter.onNext(isBlocked)
                        emitter.onComplete()
                    }
                })
            })
        }
        // Reached when HMR is not open: emits false at once and completes.
        return Observable.just(false)
    }
}

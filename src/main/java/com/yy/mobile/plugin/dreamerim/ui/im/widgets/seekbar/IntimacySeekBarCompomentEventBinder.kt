/*
 * Subscribes one IntimacySeekBarCompoment to IntimacyChangeEventArgs on the default RxBus and
 * forwards each such event to its onIntimacyChangeEvent. The invoke flag gates both registration
 * and delivery.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.seekbar

import com.yy.android.sniper.api.event.EventProxy
import com.yy.mobile.RxBus
import com.yy.mobile.plugin.dreamerim.core.event.IntimacyChangeEventArgs

class IntimacySeekBarCompomentEventBinder : EventProxy<IntimacySeekBarCompoment>() {
    override fun bindEvent(obj: Any?) {
        // A null or non-fragment argument fails this cast with an exception.
        val host = obj as IntimacySeekBarCompoment
        registerEvents(host)
    }


    /**
     * 把收到的事件分发给目标对象
     */
    fun projectEventConsume(event: Any) {
        if (invoke.get()) {
            if (event is IntimacyChangeEventArgs) {
                target.onIntimacyChangeEvent(event)
            }
        }
    }

    /**
     * 开始监听事件
     */
    fun registerEvents(target: IntimacySeekBarCompoment) {
        // Only the call that flips invoke from false to true subscribes, so repeated binds add no
        // duplicate subscriptions.
        if (invoke.compareAndSet(false, true)) {
            this.target = target
            val disposable =
                RxBus
                    .getDefault()
                    .register(IntimacyChangeEventArgs::class.java, true, true)
                    .subscribe(mProjectConsumer)
            mSniperDisposableList.add(disposable)
        }
    }
}

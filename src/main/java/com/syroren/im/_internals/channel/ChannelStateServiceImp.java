/*
 * Tracks whether the underlying channel is connected and tells registered listeners about each
 * change. openService registers this instance with YYServiceCore, which then delivers raw integer
 * codes to onStatus. onStatus maps each code to a ChannelState and passes it to
 * updateChannelState, which stores the new state and posts a notification to the main dispatch
 * queue. closeService removes the registration. Adding, removing and notifying all lock the
 * listener set, since they can run on different threads.
 */
package com.syroren.im._internals.channel;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChannelStateService;
import com.yy.platform.baseservice.IChannelListener;
import com.yy.platform.baseservice.YYServiceCore;

import java.util.HashSet;

final public class ChannelStateServiceImp implements ServiceProvider.Service, ChannelStateService, IChannelListener.IChannelStatusNotify {

    private static final String TAG = "ChannelStateService";

    /**
     * Starts as Disconnected until the first status arrives; updateChannelState writes it and
     * getState reads it without locking.
     */
    private ChannelStateService.ChannelState mState = ChannelState.Disconnected;
    private final HashSet<ChannelStateService.ChannelStateListener> mListeners = new HashSet<ChannelStateService.ChannelStateListener>();

    @Override
    public void initService() {
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        // new Handler() binds to the calling thread's Looper, so openService must run on a thread
        // that has one.
        YYServiceCore.getInstance().registChannelStatusListener(this, new Handler());
        // Success is reported as soon as registration is done, without waiting for the first
        // status code.
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
        YYServiceCore.getInstance().unregistChannelStatusListener(this);
    }

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // Channel is the only dependency this service declares; the static and planting lists
        // return null rather than empty arrays.
        return new Class[] {
                Channel.class
        };
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public ChannelState getState() {
        return this.mState;
    }

    @Override
    public void addChannelStateListener(@NonNull ChannelStateService.ChannelStateListener stateListener) {
        synchronized (this.mListeners) {
            // HashSet ignores a duplicate add, so a listener registered twice is notified once and
            // dropped by a single remove.
            this.mListeners.add(stateListener);
            Log.i(TAG, Trace.once().method("addChannelStateListener")
                    .info("name", stateListener.getClass().getSimpleName())
                    .info("size", this.mListeners.size()));
        }
    }

    @Override
    public void removeChannelStateListener(@NonNull ChannelStateService.ChannelStateListener stateListener) {
        synchronized (this.mListeners) {
            this.mListeners.remove(stateListener);
            Log.i(TAG, Trace.once().method("removeStateListener")
                    .info("name", stateListener.getClass().getSimpleName())
                    .info("size", this.mListeners.size()));
        }
    }

    private void updateChannelState(final ChannelStateService.ChannelState state) {
        // Codes that map to the same state, such as 0 followed by 2, both Disconnected, produce no
        // notification.
        if (state == this.mState)
            return;
        final ChannelState oldState = this.mState;
        // Set before dispatching, so getState already returns the new state while listeners are
        // still queued; the captured oldState and state keep each queued notification tied to its
        // own transition.
        this.mState = state;

        // Listeners are notified on the main queue
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    Log.i(TAG, Trace.once().method("updateChannelState")
                            .info("fromState", oldState)
                            .info("toState", state)
                            .info("size", mListeners.size()));
                    // Iterating over a clone lets a listener add or remove listeners during its
                    // callback without breaking the loop.
                    for (ChannelStateService.ChannelStateListener listener : (HashSet<ChannelStateService.ChannelStateListener>) mListeners.clone()) {
                        listener.onUpdateChannelState(oldState, state);
                    }
                }
            }
        });
    }

    @Override
    public void onStatus(int status) {
        // 6 means connected; 0, 2, 4 and 5 mean disconnected; anything else is still connecting
        if (status == 6) {
            updateChannelState(ChannelState.Connected);
        } else if (status != 0 && status != 5 && status != 4 && status != 2) {
            updateChannelState(ChannelState.Connecting);
        } else {
            updateChannelState(ChannelState.Disconnected);
        }
    }
}

/*
 * Contract of the transport. Callers hand it RPC objects to run, register handlers for pushed
 * notifications and listeners for connection changes, and subscribe to groupcast groups with a
 * RichCompletion.
 */
package com.syroren.im.service;

import com.syroren.im.Error;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.completion.RichCompletion;

/**
 * The network transport the SDK runs its RPCs and receives its pushes through.
 */
public interface Channel extends ServiceProvider.Service {

    /**
     * An RPC names its service, function and proto type, builds its own request bytes and consumes
     * the response bytes itself, so run has no return value.
     */
    interface RPC {
        String serviceName();

        String getFunctionName();

        String protoType();

        byte[] getRequestBytes() throws Throwable;

        void handleResponse(byte[] responseBytes) throws Throwable;

        void handleError(Error error);
    }

    interface NotificationHandler {
        /**
         * Receives pushed data tagged with its service and function name.
         */
        void onNotify(String serviceName, String functionName, byte[] data);
    }

    interface StateChangedListener {
        void onChannelConnected();

        void onPreChannelConnected();

        void onChannelDisconnected();
    }

    void run(RPC rpc);

    void addNotificationHandler(NotificationHandler handler);

    void removeNotificationHandler(NotificationHandler handler);

    void subscribeGroupcast(String group, RichCompletion completion);

    void unSubscribeGroupcast(String group, RichCompletion completion);

    void addStateListener(StateChangedListener listener);

    void removeStateListener(StateChangedListener listener);
}

/*
 * Reports the channel as one of three states and tells listeners of each change with both the old
 * and the new state.
 */
package com.syroren.im.service;

public interface ChannelStateService {

    enum ChannelState {
        Connected,
        Connecting,
        Disconnected
    }

    interface ChannelStateListener {
        void onUpdateChannelState(ChannelState from, ChannelState to);
    }

    ChannelState getState();

    void addChannelStateListener(ChannelStateListener listener);

    void removeChannelStateListener(ChannelStateListener listener);
}

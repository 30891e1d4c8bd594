// Stand-in for the host's connectivity core; only its state type is used.
package com.yy.core.network;

public interface IConnectivityCore {

    enum ConnectivityState {
        NetworkUnavailable,
        ConnectedViaWifi,
        ConnectedViaMobile
    }
}

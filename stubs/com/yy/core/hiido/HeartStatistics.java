// Stand-in for the host's statistics of how the user entered a channel.
package com.yy.core.hiido;

public class HeartStatistics {

    private static final HeartStatistics INSTANCE = new HeartStatistics();

    private volatile int chnEnt;

    public static HeartStatistics instance() {
        return INSTANCE;
    }

    public void setChnEnt(int entrance) {
        chnEnt = entrance;
    }
}

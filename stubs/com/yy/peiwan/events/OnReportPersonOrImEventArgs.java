// Stand-in for the host's event carrying the IM server's answer to a report, posted on RxBus.
package com.yy.peiwan.events;

import com.yy.core.room.protocol.BaseEntity;

public class OnReportPersonOrImEventArgs {

    public BaseEntity response;

    public OnReportPersonOrImEventArgs(BaseEntity response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "OnReportPersonOrImEventArgs{response=" + response + "}";
    }
}

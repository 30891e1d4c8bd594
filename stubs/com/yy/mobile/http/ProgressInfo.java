// Stand-in for the host http library's progress: bytes so far of total.
package com.yy.mobile.http;

public class ProgressInfo {

    private final long progress;
    private final long total;

    public ProgressInfo(long progress, long total) {
        this.progress = progress;
        this.total = total;
    }

    public long getProgress() {
        return progress;
    }

    public long getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return progress + "/" + total;
    }
}

// Stand-in for the host's generic server answer: a result code, 0 meaning success.
package com.yy.core.room.protocol;

public class BaseEntity {

    public int result;

    public BaseEntity(int result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return result == 0;
    }

    @Override
    public String toString() {
        return "BaseEntity{result=" + result + "}";
    }
}

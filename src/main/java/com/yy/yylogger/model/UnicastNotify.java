package com.yy.yylogger.model;

import java.nio.charset.Charset;

/**
 * A unicast from the log server. The payload is UTF-8 JSON text with the keys "action" and "params".
 */
public class UnicastNotify {
    private byte[] payload;

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getMessage() {
        return payload == null ? "" : new String(payload, Charset.forName("UTF-8"));
    }
}

package com.yy.yylogger.model;

import android.support.annotation.NonNull;

import com.yy.yylogger.Logger;
import com.yy.yylogger.mode.IChannelMode;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Heartbeat RPC telling the log server this channel is online. Request and reply are UTF-8 JSON;
 * a reply code other than 0 is a failure carrying "message".
 */
public class HeartBeat implements IChannelMode.RPC {

    private final String channelId;

    public HeartBeat(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public IChannelMode.ProtoNames getProtoNames() {
        return new IChannelMode.ProtoNames("argo", "heartbeat");
    }

    @Override
    public byte[] getData() {
        try {
            return new JSONObject().put("channelId", channelId).toString().getBytes(Charset.forName("UTF-8"));
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public Error handleResponse(@NonNull byte[] responseData) {
        try {
            JSONObject json = new JSONObject(new String(responseData, Charset.forName("UTF-8")));
            if (json.optInt("code", -1) == 0) {
                return null;
            }
            Logger.logDebug("yylog", "heartbeat refused: " + json.optString("message"));
            return new Error(json.optString("message"));
        } catch (JSONException e) {
            return new Error("heartbeat reply unreadable", e);
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Logger.logDebug("yylog", "heartbeat failed: " + errCode + " " + errMsg);
    }
}

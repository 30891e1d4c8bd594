/*
 * Packs the title, content, binary payload and icon of an offline push into one JSON text and back
 * again. makeString writes the payload in Base64 with NO_WRAP, and makeContent decodes it with the
 * same flag, so each reads what the other writes. Neither one throws: failures give "" or null.
 */
package com.syroren.im.model.chat;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the OS push shows for a message when the receiver is offline.
 */
public final class PushContent {

    private final String title;
    private final String content;
    private final byte[] payload;
    private final String icon;

    public PushContent(String title, String content, byte[] payload, String icon) {
        this.title = title;
        this.content = content;
        this.payload = payload;
        this.icon = icon;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * JSON text of the push content; "" for null.
     */
    public static String makeString(PushContent push) {
        if (push == null) {
            return "";
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("title", push.title);
            jo.put("content", push.content);
            // A null payload is written as "", which makeContent decodes to an empty array, so a
            // round trip turns null into a zero-length payload.
            jo.put("payload", push.payload == null ? "" : Base64.encodeToString(push.payload, Base64.NO_WRAP));
            jo.put("icon", push.icon);
            return jo.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Inverse of makeString; null for empty or unreadable text.
     */
    public static PushContent makeContent(String string) {
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        try {
            JSONObject jo = new JSONObject(string);
            // Null fields were dropped by put, so they and any other missing keys read back as ""
            // through optString. A payload that is not valid Base64 makes Base64.decode throw
            // IllegalArgumentException, which the catch below handles.
            return new PushContent(jo.optString("title"), jo.optString("content"),
                    Base64.decode(jo.optString("payload"), Base64.NO_WRAP), jo.optString("icon"));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "PushContent{" + title + ", " + content + "}";
    }
}

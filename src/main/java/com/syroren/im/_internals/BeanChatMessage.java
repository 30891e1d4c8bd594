/*
 * ORMLite row type for chat messages, stored in tables named chat_message_N, where N is a hash of
 * the conversation target. Because of this, one class maps to many tables through run-time table
 * configs. toMessage and fromMessage convert between rows and the Message model: identifiers,
 * state, push content and content become strings through their factories, and the string-keyed
 * extras map is stored as a JSON object. Reading takes the content from new_content when it is
 * non-empty and from the content column otherwise. fromMessage always writes "" to content and the
 * serialized form to new_content.
 */
package com.syroren.im._internals;

import android.text.TextUtils;

import com.syroren.im._internals.chatsvc.IdentifiableHelper;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.shared.statis.Util;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.PushContent;
import com.syroren.im.model.chat.states.StateFactory;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeanChatMessage implements Serializable {
    private static final String TAG = "BeanChatMessage";

    static final String FIELD_ID = "id";
    static final String FIELD_SENDER = "sender";
    static final String FIELD_RECEIVER = "receiver";
    static final String FIELD_TIMESTAMP = "timestamp";
    static final String FIELD_STATE = "state";
    static final String FIELD_APP_EXTRA = "app_extra";
    static final String FIELD_KV_EXTRA = "kv_extra";
    static final String FIELD_PUSH_CONTENT = "push_content";
    static final String FIELD_CONTENT_TYPE = "content_type";
    static final String FIELD_CONTENT = "content";
    static final String FIELD_NEW_CONTENT = "new_content";
    static final String FIELD_DELETED = "deleted";
    static final String FIELD_MSG_ID = "msg_id";

    /**
     * Primary key, filled from the message uuid.
     */
    @DatabaseField(
            columnName = FIELD_ID,
            id = true, dataType = DataType.STRING)
    String id;

    /**
     * String form of the sender identifier from IDFactory.makeString; it is turned back into an
     * Identifiable by IDFactory.makeId on read.
     */
    @DatabaseField(
            canBeNull = false,
            index = true,
            columnName = FIELD_SENDER,
            dataType = DataType.STRING)
    String sender;

    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_RECEIVER,
            dataType = DataType.STRING,
            index = true)
    String receiver;

    /**
     * Never below 1 when written by fromMessage, which substitutes the current time in
     * milliseconds for a timestamp of 0 or less.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_TIMESTAMP,
            dataType = DataType.LONG)
    long timestamp;

    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_STATE,
            dataType = DataType.STRING)
    String state;

    /**
     * fromMessage maps a null app extra to "", so the column never stores null from that path.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_APP_EXTRA,
            dataType = DataType.STRING,
            defaultValue = "")
    String appExtra;

    /**
     * A JSON object whose values are strings, for example {"k":"v"}, or "" when the map was null
     * or empty.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_KV_EXTRA,
            dataType = DataType.STRING,
            defaultValue = "")
    String kvExtra;

    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_PUSH_CONTENT,
            dataType = DataType.STRING,
            defaultValue = "")
    String pushContent;

    /**
     * Type code from Content.getDataType; on read it is passed back to Content to pick how the
     * stored text is parsed.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_CONTENT_TYPE,
            dataType = DataType.INTEGER)
    int contentType;

    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_CONTENT,
            dataType = DataType.STRING)
    String content;

    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_NEW_CONTENT,
            dataType = DataType.STRING,
            defaultValue = "")
    String newContent;

    /**
     * The private constructor always sets this to false, and toMessage does not read it.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = FIELD_DELETED,
            dataType = DataType.BOOLEAN)
    boolean deleted;

    /**
     * Derived by Util.getMsgId from the stored timestamp and uuid, and indexed for lookups.
     */
    @DatabaseField(
            canBeNull = false,
            index = true,
            columnName = FIELD_MSG_ID,
            dataType = DataType.STRING)
    String msgId;

    /**
     * No-argument constructor that ORMLite needs in order to create instances when reading rows.
     */
    public BeanChatMessage() {
    }

    private BeanChatMessage(String id, String sender, String receiver, long timestamp, String state,
                            String appExtra, String kvExtra, String pushContent, int contentType,
                            String content, String newContent, String msgId) {
        this.id = id;
        this.sender = sender;
        this.receiver = receiver;
        this.timestamp = timestamp;
        this.state = state;
        this.appExtra = appExtra;
        this.kvExtra = kvExtra;
        this.pushContent = pushContent;
        this.contentType = contentType;
        this.content = content;
        this.newContent = newContent;
        this.deleted = false;
        this.msgId = msgId;
    }

    /**
     * Messages of any targets whose hash gives the same index share one table.
     */
    static DatabaseTableConfig<BeanChatMessage> chatMessageTableConfig(Identifiable target) {
        return chatMessageTableConfig(IdentifiableHelper.hash(target));
    }

    /**
     * Only the table name varies; the columns come from the field annotations of this class. For
     * example, index 3 gives table chat_message_3.
     */
    static DatabaseTableConfig<BeanChatMessage> chatMessageTableConfig(int index) {
        DatabaseTableConfig<BeanChatMessage> config = new DatabaseTableConfig<>();
        config.setTableName("chat_message_" + index);
        config.setDataClass(BeanChatMessage.class);
        return config;
    }

    /**
     * Rebuilds a Message field by field. Content is parsed with makeStringContent for old rows and
     * makeContent for rows whose new_content is filled.
     */
    static Message toMessage(BeanChatMessage bean) {
        Message msg = new Message();
        msg.setUuid(bean.id);
        msg.setTimestamp(bean.timestamp);
        msg.setSender(IDFactory.makeId(bean.sender));
        msg.setReceiver(IDFactory.makeId(bean.receiver));
        msg.setState(StateFactory.makeState(bean.state));
        msg.setPushContent(PushContent.makeContent(bean.pushContent));
        // Rows written by newer versions keep their content in new_content
        if (TextUtils.isEmpty(bean.newContent)){
            msg.setContent(Content.makeStringContent(bean.contentType, bean.content));
        }else{
            msg.setContent(Content.makeContent(bean.contentType, bean.newContent));
        }

        msg.setAppExtra(bean.appExtra);
        // An empty column yields an immutable empty map rather than null.
        if (TextUtils.isEmpty(bean.kvExtra)){
            msg.setKvExtra(Collections.<String, String>emptyMap());
        }else{
            // Each key is copied with its value read as a string. For example, {"a":"1","b":"2"}
            // becomes a two-entry map. On a parse error the failure is logged and the extras are
            // left unset on the message, which is still returned.
            try {
                JSONObject json = new JSONObject(bean.kvExtra);
                Map<String, String> extra = new HashMap<>(json.length());
                Iterator keys = json.keys();
                while (keys.hasNext()){
                    String key = (String) keys.next();
                    extra.put(key, json.getString(key));
                }
                msg.setKvExtra(extra);
            }catch (JSONException e){
                Log.e(TAG, Trace.once().method("toMessage")
                        .info("kvExtra", bean.kvExtra)
                        .info("parse error", e.getMessage()));
            }
        }
        return msg;
    }

    /**
     * Keeps input order and skips null results.
     */
    static List<Message> toMessages(List<BeanChatMessage> beans) {
        List<Message> results = new ArrayList<>();
        for (BeanChatMessage bean : beans) {
            Message msg = toMessage(bean);
            if (msg != null) {
                results.add(msg);
            }
        }
        return results;
    }

    /**
     * The timestamp is resolved first because the same value is stored and fed into the msg_id
     * derivation. For example, a message with timestamp 0 gets the current time for both.
     */
    static BeanChatMessage fromMessage(Message msg){
        long ts;
        if (msg.getTimestamp() < 1){
            ts = System.currentTimeMillis();
        }else{
            ts = msg.getTimestamp();
        }
        String kv = "";
        // Null and empty maps both store "", which toMessage reads back as an empty map.
        if (msg.getKvExtra() != null && msg.getKvExtra().size() > 0) {
            JSONObject kvJson = new JSONObject(msg.getKvExtra());
            kv = kvJson.toString();
        }
        return new BeanChatMessage(
                msg.getUuid(),
                IDFactory.makeString(msg.getSender()),
                IDFactory.makeString(msg.getReceiver()),
                ts,
                StateFactory.makeString(msg.getState()),
                msg.getAppExtra() == null ? "" : msg.getAppExtra(),
                kv,
                PushContent.makeString(msg.getPushContent()),
                Content.getDataType(msg.getContent()),
                "",
                Content.makeString(msg.getContent()),
                Util.getMsgId(ts, msg.getUuid()));
    }

    @Override
    public String toString() {
        return "BeanChatMessage{" +
                "id='" + id + '\'' +
                '}';
    }
}

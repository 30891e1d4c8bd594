/*
 * ORMLite entity for the conversation_indexes table, holding one row per conversation keyed by the
 * string form of its target. fromConversation and toConversation convert to and from the Chat
 * model. The latest message is stored as a string through the shared codecs registry, and tags are
 * stored as a JSON array string. Reading tolerates bad data: it logs the problem and falls back to
 * an empty tag set or skips an unreadable tag. The Chat itself is built through ChatUtils.newChat.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.shared.CodecManager;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName = "conversation_indexes")
public class BeanConversation implements Serializable {
    private static final String TAG = "BeanConversation";

    /**
     * Shared registry used to turn the latest message into a string and back. Decoding is always
     * requested with type CODEC_TYPE_NAME, while encoding takes only the message.
     */
    public static final CodecManager<String, String, Message> codecs = new CodecManager<>();

    static final String CODEC_TYPE_NAME = "chat_latest_message";

    static final String FieldName = "name";
    static final String FieldExtra = "extra";

    static final String FIELD_UNREAD_NUM = "unread_num";
    static final String FIELD_LATEST_MSG = "latest_msg";
    static final String FIELD_TIMESTAMP = "timestamp";
    static final String FIELD_PRIORITY = "priority";
    static final String FIELD_TAGS = "tags";


    /**
     * Primary key, IDFactory.makeString of the conversation target; ActUpdateChatTag selects rows
     * by this column.
     */
    @DatabaseField(
            columnName = FieldName,
            id = true,
            unique = true)
    String name;

    @DatabaseField(
            columnName = FieldExtra)
    String extra;

    @DatabaseField(
            columnName = FIELD_UNREAD_NUM,
            dataType = DataType.LONG)
    long unreadNum;

    /**
     * "" stands for no latest message; toConversation turns an empty or null value into a null
     * message.
     */
    @DatabaseField(
            columnName = FIELD_LATEST_MSG,
            dataType = DataType.STRING,
            defaultValue = "")
    String latestMsg;

    @DatabaseField(
            columnName = FIELD_TIMESTAMP,
            dataType = DataType.LONG)
    long timestamp;


    @DatabaseField(
            columnName = FIELD_PRIORITY,
            dataType = DataType.INTEGER)
    int priority;

    /**
     * JSON array text such as ["work","vip"], written here by fromConversation and directly by
     * ActUpdateChatTag.
     */
    @DatabaseField(
            columnName = FIELD_TAGS,
            dataType = DataType.STRING)
    String tags;

    public BeanConversation() {
    }

    /**
     * Full constructor; extra may be null, while name, latestMsg and tags are expected non-null.
     */
    public BeanConversation(@NonNull String name,
                            @Nullable String extra,
                            long unreadNum,
                            @NonNull String latestMsg,
                            long timestamp,
                            int priority,
                            @NonNull String tags) {
        this.name = name;
        this.extra = extra;
        this.unreadNum = unreadNum;
        this.latestMsg = latestMsg;
        this.timestamp = timestamp;
        this.priority = priority;
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "BeanConversation{" + name + "}";
    }

    /**
     * The latest message goes through codecs.encode only when present. Tags become a JSON array,
     * so the set {"a","b"} is stored as ["a","b"].
     */
    static BeanConversation fromConversation(@NonNull Chat conversation) {
        BeanConversation bean = new BeanConversation();
        bean.name = IDFactory.makeString(conversation.getTarget());
        bean.extra = conversation.getExtra();
        bean.unreadNum = conversation.getUnreadNum();
        if (conversation.getLatestMsg() != null){
            bean.latestMsg = codecs.encode(conversation.getLatestMsg());
        }else{
            bean.latestMsg = "";
        }
        bean.timestamp = conversation.getTimestamp();
        bean.priority = conversation.getPriority();
        JSONArray tagJson = new JSONArray(conversation.getTags());
        bean.tags = tagJson.toString();
        return bean;
    }

    /**
     * Returns null for a row with no name. The result may also be null when ChatUtils.newChat
     * fails.
     */
    static Chat toConversation(@NonNull BeanConversation bean) {
        if (bean.name == null){
            Log.w(TAG, "chat name is null");
            return null;
        }

        Identifiable target = IDFactory.makeId(bean.name);
        Message msg;
        if (bean.latestMsg != null && bean.latestMsg.length() > 0) {
            msg = codecs.decode(CODEC_TYPE_NAME, bean.latestMsg);
        } else {
            msg = null;
        }
        JSONArray tagJson;
        // Malformed tag text is logged and treated as an empty array, so the Chat is still built,
        // with no tags.
        try {
            tagJson = new JSONArray(bean.tags);
        }catch (JSONException e){
            Log.e(TAG, Trace.once().method("toConversation").info("toArray error", e.getMessage()));
            tagJson = new JSONArray();
        }
        // A LinkedHashSet keeps the stored order and drops repeats. For example, ["a","b","a"]
        // becomes {a, b}.
        Set<String> tags = new LinkedHashSet<>(tagJson.length());
        for (int i = 0; i < tagJson.length(); i ++){
            // Elements are read one by one, so an unreadable element is logged and dropped without
            // losing the others.
            try {
                tags.add(tagJson.getString(i));
            }catch (JSONException e){
                Log.e(TAG, Trace.once().method("toConversation").info("getString error", e.getMessage()));
            }
        }
        return ChatUtils.newChat(target,
                bean.extra,
                bean.unreadNum,
                msg,
                bean.timestamp,
                bean.priority,
                tags);
    }

    /**
     * One bean per chat, in input order.
     */
    static List<BeanConversation> fromConversations(@NonNull List<Chat> conversations) {
        List<BeanConversation> beans = new ArrayList<>();
        for (Chat conversation : conversations) {
            beans.add(fromConversation(conversation));
        }
        return beans;
    }

    /**
     * Rows that cannot be turned into a Chat are left out of the result.
     */
    static List<Chat> toConversations(@NonNull List<BeanConversation> beans) {
        List<Chat> conversations = new ArrayList<>();
        for (BeanConversation bean : beans) {
            if (toConversation(bean) != null) {
                conversations.add(toConversation(bean));
            }
        }
        return conversations;
    }
}

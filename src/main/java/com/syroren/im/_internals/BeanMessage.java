/*
 * ORMLite row type for messages whose body comes from a pluggable codec. codecs.encode turns a
 * Message into a key and content pair, and the type from codecs.getDataType is stored so the
 * matching decoder is chosen when reading. The class maps through run-time table configs to
 * per-conversation tables named conversation_ plus the target string, and to the single
 * pending_chat_messages table.
 */
package com.syroren.im._internals;

import com.syroren.im._internals.shared.CodecManager;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class BeanMessage implements Serializable {
    /**
     * Shared codec registry: encode yields a DBMessageData, getDataType names the codec type, and
     * decode rebuilds the Message from that type and the stored pair.
     */
    public static final CodecManager<String, DBMessageData, Message>
            codecs = new CodecManager<>();
    static final String FieldKey = "key";
    static final String FieldContent = "content";
    static final String FieldType = "type";
    static final String FieldDelFlag = "deleted";
    static final String FieldTimestamp = "ts";


    /**
     * Primary key, taken from the key the codec produces for the message.
     */
    @DatabaseField(
            columnName = FieldKey,
            id = true,
            dataType = DataType.STRING)
    String key;

    @DatabaseField(
            canBeNull = false,
            columnName = FieldContent,
            dataType = DataType.STRING)
    String content;

    /**
     * Codec type name; toMessage passes it to codecs.decode to select the decoder.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = FieldType,
            dataType = DataType.STRING)
    String type;

    /**
     * Always false for beans built by the private constructor.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = FieldDelFlag,
            dataType = DataType.BOOLEAN)
    boolean deleted;

    /**
     * Stays 0 when the constructor gets a null timestamp.
     */
    @DatabaseField(
            canBeNull = false,
            columnName = FieldTimestamp,
            dataType = DataType.LONG)
    long ts;

    public BeanMessage() {
    }

    /**
     * A null timestamp leaves ts at its default of 0 instead of unboxing null.
     */
    private BeanMessage(String key,
                        String type,
                        String content,
                        Long timestamp) {
        this.content = content;
        this.key = key;
        this.type = type;
        this.deleted = false;
        if (timestamp != null){
            this.ts = timestamp;
        }
    }

    @Override
    public String toString() {
        return "BeanMessage{" + key + ", " + type + ", " + content + "}";
    }

    static DatabaseTableConfig<BeanMessage> conversationConfig(Identifiable target) {
        DatabaseTableConfig<BeanMessage> config = new DatabaseTableConfig<>();
        // The table name embeds the full target string, so each target gets its own table.
        config.setTableName("conversation_" + IDFactory.makeString(target));
        config.setDataClass(BeanMessage.class);
        return config;
    }

    static DatabaseTableConfig<BeanMessage> pendingConfig() {
        DatabaseTableConfig<BeanMessage> config = new DatabaseTableConfig<>();
        config.setTableName("pending_chat_messages");
        config.setDataClass(BeanMessage.class);
        return config;
    }

    /**
     * Whatever codecs.decode returns is passed through, including null.
     */
    static Message toMessage(BeanMessage bean) {
        return codecs.decode(bean.type, new DBMessageData(bean.key, bean.content));
    }

    /**
     * Keeps input order and skips messages that decode to null.
     */
    static List<Message> toMessages(List<BeanMessage> beans) {
        List<Message> results = new ArrayList<>();
        for (BeanMessage bean : beans) {
            Message msg = toMessage(bean);
            if (msg != null) {
                results.add(msg);
            }
        }
        return results;
    }

    static List<BeanMessage> fromMessages(List<Message> msgs) {
        List<BeanMessage> results = new ArrayList<>();
        for (Message msg : msgs) {
            // Each message gets its own currentTimeMillis reading, so timestamps within one batch
            // can differ.
            results.add(fromMessage(msg, System.currentTimeMillis()));
        }
        return results;
    }

    /**
     * Encodes once for key and content, and asks the registry separately for the type name stored
     * beside them.
     */
    static BeanMessage fromMessage(Message msg, Long timestamp){
        DBMessageData dbData = codecs.encode(msg);
        return new BeanMessage(
                dbData.key,
                codecs.getDataType(msg),
                dbData.content,
                timestamp
        );
    }

    /**
     * Immutable key and content pair passed between the codecs and BeanMessage rows.
     */
    public static class DBMessageData{
        public final String key;
        public final String content;

        public DBMessageData(String key, String content) {
            this.key = key;
            this.content = content;
        }

        @Override
        public String toString() {
            return "DBMessageData{" + key + ", " + content + "}";
        }
    }
}

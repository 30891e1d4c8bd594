/*
 * Chat-storage module loader. It supplies ChatStoreService and ChatUpgradeService, and at module
 * init registers JSON codecs that turn Message objects into stored form and back. Two message
 * codecs, keyed "hmr_text_message" and "chat_message", wrap the JSON in a DBMessageData together
 * with the uuid. The conversation codec, "chat_latest_message", stores the JSON string directly
 * and also carries appExtra and pushContent. Each decoder reads back the keys its encoder writes.
 */
package com.syroren.im._internals;

import com.syroren.im._internals.shared.CodecManager;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.PushContent;
import com.syroren.im.model.chat.states.StateFactory;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.service.ChatStoreService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SPChatStoreModuleLoader implements ServiceProvider.ModuleLoader {

    @Override
    public void initModule() {
        registerChatMessageCodecs();
    }

    @Override
    public Map<Class, ServiceProvider.Service> getServices() {
        // Each call builds a new map with new service instances, using an anonymous HashMap
        // subclass whose initializer fills it.
        return new HashMap<Class, ServiceProvider.Service>() {
            {
                put(ChatStoreService.class, new ChatStoreServiceImpl());
                put(ChatUpgradeService.class, new ChatUpgradeService());
            }
        };
    }

    private static void registerChatMessageCodecs() {
        // Both message codecs encode identically; they differ only in decode, where
        // "hmr_text_message" reads its content from a "text" key as content type 0.
        BeanMessage.codecs.register(generateCodec("hmr_text_message"));
        BeanMessage.codecs.register(generateCodec("chat_message"));
        BeanConversation.codecs.register(generateLatestMessageCodec());
    }

    private static CodecManager.Codec<String, String, Message>
    generateLatestMessageCodec() {
        return new CodecManager.Codec<String, String, Message>() {
            @Override
            public String getDataType() {
                // Key under which BeanConversation finds this codec.
                return "chat_latest_message";
            }

            @Override
            public Class<? extends Message> getModelClass() {
                return Message.class;
            }

            @Override
            public String encode(Message model) throws JSONException {
                JSONObject jo = new JSONObject();
                jo.put("uuid", model.getUuid());
                jo.put("ts", model.getTimestamp());
                jo.put("sender", IDFactory.makeString(model.getSender()));
                jo.put("receiver", IDFactory.makeString(model.getReceiver()));
                jo.put("state", StateFactory.makeString(model.getState()));
                jo.put("contentType", Content.getDataType(model.getContent()));
                jo.put("content", Content.makeString(model.getContent()));
                // A null appExtra is stored as an empty string, so data from this encoder always
                // decodes with a non-null appExtra.
                jo.put("appExtra", model.getAppExtra() == null ? "" : model.getAppExtra());
                jo.put("pushContent", PushContent.makeString(model.getPushContent()));
                return jo.toString();
            }

            @Override
            public Message decode(String data) throws JSONException {
                // getString, getLong and getInt throw JSONException when a key is missing, so
                // uuid, ts, sender, receiver and state are required.
                JSONObject jo = new JSONObject(data);
                Message message = new Message();
                message.setUuid(jo.getString("uuid"));
                message.setTimestamp(jo.getLong("ts"));
                message.setSender(IDFactory.makeId(jo.getString("sender")));
                message.setReceiver(IDFactory.makeId(jo.getString("receiver")));
                message.setState(StateFactory.makeState(jo.getString("state")));
                // The has checks let data without these optional keys still decode, leaving the
                // fields unset.
                if (jo.has("appExtra")) {
                    message.setAppExtra(jo.getString("appExtra"));
                }
                if (jo.has("pushContent")) {
                    PushContent pushContent = PushContent.makeContent(jo.getString("pushContent"));
                    message.setPushContent(pushContent);
                }
                if ("hmr_text_message".equals(getDataType())) {
                    message.setContent(Content.makeContent(0, jo.getString("text")));
                } else {
                    message.setContent(Content.makeContent(jo.getInt("contentType"),
                            jo.getString("content")));
                }
                return message;
            }
        };
    }

    private static CodecManager.Codec<String, BeanMessage.DBMessageData, Message>
    generateCodec(final String dataType) {
        return new CodecManager.Codec<String, BeanMessage.DBMessageData, Message>() {
            @Override
            public String getDataType() {
                return dataType;
            }

            @Override
            public Class<? extends Message> getModelClass() {
                return Message.class;
            }

            @Override
            public BeanMessage.DBMessageData encode(Message model) throws JSONException {
                JSONObject jo = new JSONObject();
                jo.put("uuid", model.getUuid());
                jo.put("ts", model.getTimestamp());
                jo.put("sender", IDFactory.makeString(model.getSender()));
                jo.put("receiver", IDFactory.makeString(model.getReceiver()));
                jo.put("state", StateFactory.makeString(model.getState()));
                jo.put("contentType", Content.getDataType(model.getContent()));
                jo.put("content", Content.makeString(model.getContent()));
                // The uuid is passed separately as well as inside the JSON content.
                return new BeanMessage.DBMessageData(model.getUuid(), jo.toString());
            }

            @Override
            public Message decode(BeanMessage.DBMessageData data) throws JSONException {
                // data.content holds the JSON string produced by encode.
                JSONObject jo = new JSONObject(data.content);
                Message message = new Message();
                message.setUuid(jo.getString("uuid"));
                message.setTimestamp(jo.getLong("ts"));
                message.setSender(IDFactory.makeId(jo.getString("sender")));
                message.setReceiver(IDFactory.makeId(jo.getString("receiver")));
                message.setState(StateFactory.makeState(jo.getString("state")));
                // For "hmr_text_message" the content comes from "text" with type 0; for other
                // types it is rebuilt from contentType and content.
                if ("hmr_text_message".equals(getDataType())) {
                    message.setContent(Content.makeContent(0, jo.getString("text")));
                } else {
                    message.setContent(Content.makeContent(jo.getInt("contentType"),
                            jo.getString("content")));
                }
                return message;
            }
        };
    }

}

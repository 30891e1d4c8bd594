/*
 * Holds a chat message's identity, timestamp, parties, state, contents and app extras, all with
 * plain getters and setters. The two-argument constructor makes an outgoing message, while the
 * empty one leaves every field unset for callers to fill. Identity and hashing rest on the uuid
 * alone.
 */
package com.syroren.im.model.chat;

import com.syroren.im.HMR;
import com.syroren.im.model.chat.states.Init;
import com.syroren.im.model.id.Identifiable;

import java.util.Map;
import java.util.UUID;

/**
 * A chat message. Two instances are the same message when their uuids are equal.
 */
public class Message {

    /**
     * Where a message is in its life: see the classes in model.chat.states.
     */
    public static abstract class State {
    }

    /**
     * The only field that equals and hashCode read.
     */
    private String uuid;
    private long timestamp;
    private Identifiable sender;
    private Identifiable receiver;
    private State state;
    private PushContent pushContent;
    private Content content;
    private String appExtra;
    private Map<String, String> kvExtra;

    /**
     * Every field stays null or 0. Without a uuid the message equals no other.
     */
    public Message() {
    }

    /**
     * A new message from me to the target, with a fresh uuid.
     */
    public Message(Identifiable target, Content content) {
        // A random uuid, so each new message is a distinct message.
        this.uuid = UUID.randomUUID().toString();
        // Wall-clock milliseconds at creation.
        this.timestamp = System.currentTimeMillis();
        this.sender = HMR.getMe();
        this.receiver = target;
        this.content = content;
        // A new message starts in the Init state.
        this.state = new Init();
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Identifiable getSender() {
        return sender;
    }

    public void setSender(Identifiable sender) {
        this.sender = sender;
    }

    public Identifiable getReceiver() {
        return receiver;
    }

    public void setReceiver(Identifiable receiver) {
        this.receiver = receiver;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public PushContent getPushContent() {
        return pushContent;
    }

    public void setPushContent(PushContent pushContent) {
        this.pushContent = pushContent;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public String getAppExtra() {
        return appExtra;
    }

    public void setAppExtra(String appExtra) {
        this.appExtra = appExtra;
    }

    public Map<String, String> getKvExtra() {
        return kvExtra;
    }

    /**
     * Keeps the map passed, not a copy.
     */
    public void setKvExtra(Map<String, String> kvExtra) {
        this.kvExtra = kvExtra;
    }

    @Override
    public boolean equals(Object o) {
        // Timestamp, state and content may differ between two equal messages.
        return o instanceof Message && uuid != null && uuid.equals(((Message) o).uuid);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal uuids give equal hashes, and a missing uuid hashes to 0.
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public String toString() {
        return "Message{" + uuid + ", " + sender + " -> " + receiver + ", " + timestamp
                + ", " + state + ", " + content + "}";
    }
}

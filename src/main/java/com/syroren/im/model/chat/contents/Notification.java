/*
 * Holds one notification text, fixed at construction. The class has no registerCodecs, so it has
 * no type number or encoded form.
 */
package com.syroren.im.model.chat.contents;

import com.syroren.im.model.chat.Content;

/**
 * A notification text pushed to the user; it is shown, not stored.
 */
public class Notification extends Content {

    private final String notification;

    public Notification(String notification) {
        this.notification = notification;
    }

    public String getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "Notification{" + notification + "}";
    }
}

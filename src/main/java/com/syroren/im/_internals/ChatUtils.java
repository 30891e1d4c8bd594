/*
 * Helper that builds Chat instances for the database layer by calling Chat's seven-argument
 * declared constructor.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;

import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im.model.Chat;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.Identifiable;

import java.lang.reflect.Constructor;
import java.util.Set;

public class ChatUtils {
    private static final String TAG = "ChatUtils";

    static Chat newChat(@NonNull Identifiable target,
                        String extra,
                        Long unreadNum,
                        Message latestMsg,
                        long timestamp,
                        int priority,
                        @NonNull Set<String> tags){
        try {
            // Chat's constructor is not public, so it is reached through reflection
            Constructor<Chat> chatConstructor = Chat.class.getDeclaredConstructor(
                    Identifiable.class,
                    String.class,
                    Long.class,
                    Message.class,
                    long.class,
                    int.class,
                    Set.class);
            // Without this, newInstance throws IllegalAccessException for a constructor that is
            // not public.
            chatConstructor.setAccessible(true);
            // Arguments follow the declared parameter order. unreadNum is a boxed Long here, while
            // timestamp and priority are primitives.
            return chatConstructor.newInstance(target, extra, unreadNum, latestMsg, timestamp, priority, tags);
        }catch (Exception e){
            // Any failure, such as a missing constructor or one that throws, is logged with the
            // target string and turns into a null return, which BeanConversation.toConversations
            // leaves out.
            Log.e(TAG, Trace.once().method("newChat")
                    .info("target", IDFactory.makeString(target))
                    .info("error", e.getMessage()));
        }
        return null;
    }
}

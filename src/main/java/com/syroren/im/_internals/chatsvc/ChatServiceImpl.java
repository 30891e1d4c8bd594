package com.syroren.im._internals.chatsvc;

import android.support.annotation.NonNull;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.mq.Source;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.shared.DispatchQueue;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.ChatStoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service lifecycle, extensions and listeners; sending and receiving are completed by the chat
 * service issue (send fails until then).
 */
public final class ChatServiceImpl implements ServiceProvider.Service, ChatService {

    public interface SendingExtension {
        Channel.RPC makeSendingRPC(Message message, RichCompletion completion);
    }

    public interface ParserExtension {
        Message parseMessage(Im.Msg originalMsg, Source source);

        Message parseMessage(String messageId, String cid, byte[] payload);
    }

    private static final List<SendingExtension> sendingExtensions = new ArrayList<>();
    private static final List<ParserExtension> parserExtensions = new ArrayList<>();

    private final Map<Identifiable, List<MessageListener>> messageListeners = new HashMap<>();
    private final Map<Message, List<StateListener>> stateListeners = new HashMap<>();

    /**
     * Registering again an extension of the same class replaces it.
     */
    public static synchronized void registerSendingExtension(SendingExtension extension) {
        replaceOrAdd(sendingExtensions, extension);
    }

    public static synchronized void registerParserExtension(ParserExtension extension) {
        replaceOrAdd(parserExtensions, extension);
    }

    private static <E> void replaceOrAdd(List<E> list, E extension) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getClass() == extension.getClass()) {
                list.set(i, extension);
                return;
            }
        }
        list.add(extension);
    }

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{Channel.class, ChatStoreService.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return null;
    }

    @Override
    public void initService() {
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
    }

    @Override
    public void send(Message message, final HMR.Completion completion) {
        DispatchQueue.main.async(new Runnable() {
            @Override
            public void run() {
                if (completion != null) {
                    completion.onFailed(new Error(1005, "Sending is not available"));
                }
            }
        });
    }

    @Override
    public synchronized void addMessageListener(Identifiable target, MessageListener listener) {
        List<MessageListener> list = messageListeners.get(target);
        if (list == null) {
            list = new ArrayList<>();
            messageListeners.put(target, list);
        }
        list.add(listener);
    }

    @Override
    public synchronized void removeMessageListener(Identifiable target, MessageListener listener) {
        List<MessageListener> list = messageListeners.get(target);
        if (list != null) {
            list.remove(listener);
        }
    }

    @Override
    public synchronized void addStateListener(Message message, StateListener listener) {
        List<StateListener> list = stateListeners.get(message);
        if (list == null) {
            list = new ArrayList<>();
            stateListeners.put(message, list);
        }
        list.add(listener);
    }

    @Override
    public synchronized void removeStateListener(Message message, StateListener listener) {
        if (message == null) {
            for (List<StateListener> list : stateListeners.values()) {
                list.remove(listener);
            }
            return;
        }
        List<StateListener> list = stateListeners.get(message);
        if (list != null) {
            list.remove(listener);
        }
    }
}

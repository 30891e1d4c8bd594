/*
 * Pulls messages from the backend for each added source that has a private queue. openService
 * starts a self-rescheduling task per such source on the main looper. The task pulls once at once,
 * then again after each interval, until closeService removes it. A pull reads the saved offset and
 * runs RPCPullMessages from it. It hands each message to ChatServiceImpl.receive with its source,
 * then stores the offset the response returns.
 */
package com.syroren.im._internals.mq;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.syroren.im.HMR;
import com.syroren.im._internals.PrefStorage;
import com.syroren.im._internals.chatsvc.ChatServiceImpl;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.proto.Im;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChatService;
import com.syroren.im.service.MQService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fetches what the backend holds for me: a private source is pulled on open and at its interval,
 * from the offset kept per user; its messages go to the chat service. No backend queue serves a
 * shared source, so it is only logged.
 */
public final class MQServiceImpl implements ServiceProvider.Service, MQService {

    private static final String TAG = "MQService";
    /**
     * One key serves all sources, so every private source pulls from the same saved position.
     */
    private static final String OffsetKey = "mq_private_offset";

    /**
     * These are copy-on-write lists, so openService iterates a snapshot and a source added
     * meanwhile is polled only from the next open.
     */
    private final List<Source> sources = new CopyOnWriteArrayList<>();
    private final List<Runnable> pollings = new CopyOnWriteArrayList<>();
    /**
     * Polling tasks are posted to the main looper, so every pull after the first starts on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        return new Class[]{Channel.class, PrefStorage.class, ChatService.class};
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
        for (final Source source : sources) {
            if (source.privateSource == null) {
                Log.i(TAG, Trace.once().method("openService").msg("no backend queue").info("source", source));
                continue;
            }
            Runnable polling = new Runnable() {
                @Override
                public void run() {
                    pull(source);
                    // postDelayed takes milliseconds, so pollingInterval is read in milliseconds.
                    // The task reposts itself each time, which makes it periodic until removed.
                    handler.postDelayed(this, source.privateSource.pollingInterval);
                }
            };
            pollings.add(polling);
            // The first pull runs right away on openService's thread, before success is reported.
            polling.run();
        }
        CompletionUtils.dispatchSuccess(completion);
    }

    @Override
    public void closeService() {
        for (Runnable polling : pollings) {
            // Removing by the same Runnable instance cancels the pending repeat. The list is then
            // cleared so the next open creates fresh tasks.
            handler.removeCallbacks(polling);
        }
        pollings.clear();
    }

    @Override
    public void addSource(Source source) {
        sources.add(source);
    }

    private void pull(final Source source) {
        Long offset = PrefStorage.storage().execute(new PrefStorage.Query<Long>() {
            @Override
            public Long run(SharedPreferences pref) {
                // A missing offset, or a null result from the storage, starts the pull from 0.
                return pref.getLong(OffsetKey, 0);
            }
        });
        HMR.getService(Channel.class).run(new RPCPullMessages(offset == null ? 0 : offset, new RPCPullMessages.Completion() {
            @Override
            public void onPulled(final Im.PullMessagesResponse response) {
                ChatServiceImpl chatService = (ChatServiceImpl) HMR.getService(ChatService.class);
                for (Im.Msg msg : response.getMsgsList()) {
                    // The non-null source marks these as pulled, so receive skips any uuid already
                    // received or pushed earlier.
                    chatService.receive(msg, source);
                }
                PrefStorage.storage().execute(new PrefStorage.Edit() {
                    @Override
                    public void run(SharedPreferences.Editor pref) {
                        // Saved only after the whole batch has gone through receive, so the next
                        // pull starts from the returned offset.
                        pref.putLong(OffsetKey, response.getOffset());
                    }
                });
            }
        }));
    }
}

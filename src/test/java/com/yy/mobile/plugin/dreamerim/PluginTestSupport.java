/*
 * Shared harness for all plug-in tests. initialize() resets the backend and starts the plug-in on
 * the test's Robolectric application, and login and logout go through the host's AuthCoreImpl and
 * block until HMR reports Opened or Closed. result and error turn SDK completions into return
 * values by waiting with HMRTest.await. The rest are view helpers: open() starts the activity the
 * host last asked for, touch and tap send motion events through the activity, and text and string
 * read UI strings. initialize() must run before login, and tests log out in tearDown so the next
 * initialize finds the IM closed.
 */
package com.yy.mobile.plugin.dreamerim;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im.HMRTest;
import com.syroren.im._internals.chatsvc.MessageParser;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.store.FetchingClauses;
import com.syroren.im.model.id.Identifiable;
import com.syroren.im.service.ChatStoreService;
import com.yy.android.small.pluginbase.IPluginManager;
import com.yy.core.auth.AuthCoreImpl;
import com.yy.core.auth.IAuthCore;
import com.yy.mobile.config.BasicConfig;
import com.yymobile.core.CoreManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.Consumer;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the plug-in as the host does, logs users in and out through the host's auth core; helpers the tests share. */
public final class PluginTestSupport {

    private PluginTestSupport() {
    }

    /** Resets the backend, gives the plug-in this test's application and initialises it. */
    public static void initialize() {
        // An IM left open by an earlier test is closed before the backend is reset under it.
        if (HMR.getState() == HMR.State.Opened) {
            logout();
        }
        Backend.reset();
        BasicConfig.getInstance().setAppContext(RuntimeEnvironment.getApplication());
        PluginEntryPoint.INSTANCE.initialize(new IPluginManager() {
        });
    }

    public static AuthCoreImpl auth() {
        return (AuthCoreImpl) CoreManager.getCore(IAuthCore.class);
    }

    /** Logs uid in with a backend-issued token and waits until the plug-in has opened the IM. */
    public static void login(long uid) {
        // The auth call returns before the IM is open; waiting means callers always see it opened.
        auth().login(uid);
        HMRTest.await(() -> HMR.getState() == HMR.State.Opened);
    }

    /** Logs out and waits until the IM is closed. */
    public static void logout() {
        auth().logout();
        HMRTest.await(() -> HMR.getState() == HMR.State.Closed);
    }

    /** Starts the activity the host was last asked to start, with that intent. */
    public static <T extends Activity> ActivityController<T> open(Activity host, Class<T> screen) {
        // The shadow consumes the recorded intent, so each call takes the next started activity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Asserting the class guards against starting a different screen than the caller expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Idling runs the work the new screen posted during setup, such as its first load.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The SDK's call answers through its completion; its result (null when the call gives none). */
    @SuppressWarnings("unchecked")
    public static <T> T result(Consumer<HMR.CompletionArg<T>> call) {
        // box[1] marks completion, true on success or the Error on failure, so a success with a
        // null result still ends the wait; box[0] holds the result.
        final Object[] box = new Object[2];
        call.accept(new HMR.CompletionArg<T>() {
            @Override
            public void onSuccess(T result) {
                box[0] = result;
                box[1] = true;
            }

            @Override
            public void onFailed(Error error) {
                box[1] = error;
            }
        });
        HMRTest.await(() -> box[1] != null);
        // A failed call becomes an AssertionError carrying the error's text, failing the test at
        // once.
        if (box[1] instanceof Error) {
            throw new AssertionError(box[1].toString());
        }
        return (T) box[0];
    }

    /** Runs the SDK's call with a completion and waits for it; the error, null on success. */
    public static Error error(Consumer<HMR.Completion> call) {
        final Object[] box = new Object[1];
        call.accept(new HMR.Completion() {
            @Override
            public void onSuccess() {
                // Any non-null value ends the wait; the string is only a marker.
                box[0] = "ok";
            }

            @Override
            public void onFailed(Error error) {
                box[0] = error;
            }
        });
        HMRTest.await(() -> box[0] != null);
        return box[0] instanceof Error ? (Error) box[0] : null;
    }

    /** Measures and lays out view at width x height, so that its rows are on screen. */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The messages the store keeps for the chat with target. */
    public static List<Message> stored(Identifiable target) {
        ChatStoreService store = HMR.getService(ChatStoreService.class);
        // The fetch goes through result(), so it is waited on and a failed fetch throws.
        return result(c -> store.fetchMessages(store.getChat(target), new FetchingClauses(), c));
    }

    /** The content as the wire carries it. */
    public static byte[] wire(Content content) {
        return MessageParser.makeContentBytes(content).toByteArray();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    public static void touch(Activity screen, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        screen.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps the middle of view through the screen's touch dispatch. */
    public static void tap(Activity screen, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Down and up fall at the same point with no time between, so the view sees a click, not a
        // long press.
        touch(screen, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        touch(screen, MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        // Idling runs handlers the click posted before the caller checks their effect.
        ShadowLooper.idleMainLooper();
    }
}

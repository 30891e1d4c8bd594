/*
 * Robolectric tests for the HMR lifecycle: registering a channel, init, open for a uid, and close,
 * in both delegate and autonomous channel modes. They also check the id string forms and the
 * content codec registry. The static helpers await, openHmr, closeHmr and delegateChannel are
 * shared with the other test classes, which open and close HMR the same way. Backend.reset before
 * each test keeps tokens and bindings from leaking between tests.
 */
package com.syroren.im;

import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.id.AppSession;
import com.syroren.im.model.id.Group;
import com.syroren.im.model.id.IDFactory;
import com.syroren.im.model.id.User;
import com.syroren.im.service.Channel;
import com.syroren.im.service.ChatStoreService;
import com.yy.mobile.plugin.dreamerim.PluginTestSupport;
import com.yy.platform.baseservice.YYServiceCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HMRTest {

    /** Runs the main looper until done holds (10 s at most). */
    public static void await(BooleanSupplier done) {
        // The deadline is checked only after a failed poll and a looper pass, so a condition that
        // holds on the first call never touches the clock.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Callbacks posted to the main looper only run when it is idled, so without this a
            // completion that is waiting on the looper would never arrive.
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // A short sleep lets work on other threads make progress between polls instead of
                // spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers the channel, inits with app id 7 and opens for uid; the error, null on success. */
    public static Error openHmr(Channel channel, long uid, com.syroren.im.model.auth.TokenProvider tokenProvider) {
        // The order matters: the channel must be registered before init, and init before open; uid
        // becomes the signed-in user on success.
        HMR.registerChannel(channel);
        HMR.init(RuntimeEnvironment.getApplication(), 7);
        return PluginTestSupport.error(c -> HMR.open(uid, "area/type/name", null, tokenProvider, c));
    }

    public static void closeHmr() {
        assertNull(PluginTestSupport.error(HMR::close));
    }

    /** In DelegateMode the host owns the network core. */
    public static Channel delegateChannel() {
        // App id 7 matches the id passed to HMR.init in openHmr, so the host core and HMR agree on
        // the app.
        YYServiceCore.initWithGSLB(RuntimeEnvironment.getApplication(), 7, "", null, null);
        return new ServiceChannel(new ServiceChannel.DelegateMode());
    }

    @Before
    public void setUp() {
        Backend.reset();
    }

    @Test
    public void opensAndClosesInDelegateMode() {
        assertNull(openHmr(delegateChannel(), 42, null));
        assertEquals(HMR.State.Opened, HMR.getState());
        // isMe compares against the uid passed to open, here 42.
        assertTrue(HMR.isMe(new User(42)));
        assertNotNull(HMR.getService(ChatStoreService.class));

        closeHmr();
        assertEquals(HMR.State.Closed, HMR.getState());
        assertNull(HMR.getMe());
    }

    @Test
    public void autonomousModeBindsWithTheOpenersToken() {
        final List<Long> asked = new ArrayList<>();
        assertNull(openHmr(new ServiceChannel(new ServiceChannel.AutonomousMode(2)), 43, uid -> {
            asked.add(uid);
            return Backend.issueToken(uid);
        }));
        assertEquals(HMR.State.Opened, HMR.getState());
        // The provider is asked exactly once, and only for the opener's uid 43.
        assertEquals(Collections.singletonList(43L), asked);
        assertTrue(Backend.isBound(43));

        closeHmr();
        // The unbinding after close is asynchronous, so the test polls for it instead of asserting
        // right away.
        await(() -> !Backend.isBound(43));
    }

    @Test
    public void refusedTokenFailsTheOpen() {
        // The bytes of "forged" were never issued by Backend, so binding is refused and the open
        // completes with an error.
        Error error = openHmr(new ServiceChannel(new ServiceChannel.AutonomousMode(2)), 44, uid -> "forged".getBytes());
        assertNotNull(error);
        assertEquals(HMR.State.Closed, HMR.getState());
        assertNull(HMR.getMe());
        // A failed open leaves no user set and no binding behind.
        assertTrue(!Backend.isBound(44));
    }

    @Test
    public void idStringForms() {
        // makeId and makeString need HMR to be initialised, which is why the channel is registered
        // and init is called first.
        HMR.registerChannel(delegateChannel());
        HMR.init(RuntimeEnvironment.getApplication(), 7);
        assertEquals(new User(42), IDFactory.makeId("user_42"));
        assertEquals("user_42", IDFactory.makeString(new User(42)));
        assertEquals(new Group(7), IDFactory.makeId("group_7"));
        assertEquals("group_7", IDFactory.makeString(new Group(7)));
        assertEquals(new AppSession("chat", 10), IDFactory.makeId("app_10_chat"));
        assertEquals("app_10_chat", IDFactory.makeString(new AppSession("chat", 10)));
        // An app string needs both the number and the name; "app_10" has no name, so no id is
        // built.
        assertNull(IDFactory.makeId("app_10"));
    }

    static class First extends Content {
    }

    static class Second extends Content {
    }

    /**
     * Builds a stub codec for type 9999 whose string decoder returns a new First or Second, so the
     * test can tell which registration answered.
     */
    private static Content.Codec codec(final Class<? extends Content> cls) {
        return new Content.Codec() {
            public Class<? extends Content> contentClass() {
                return cls;
            }

            public int type() {
                return 9999;
            }

            public Content makeChatContent(byte[] data) {
                return null;
            }

            public byte[] makePBBytes(Content content) {
                return new byte[0];
            }

            public Content makeChatContent(String data) {
                return cls == First.class ? new First() : new Second();
            }

            public String makeDBString(Content content) {
                return "";
            }
        };
    }

    @Test
    public void contentCodecRegistry() {
        HMR.registerChannel(delegateChannel());
        HMR.init(RuntimeEnvironment.getApplication(), 7);
        Image image = new Image();
        image.originUrl = "http://files/a.png";
        image.width = 3;
        image.height = 4;
        // The built-in Image codec uses data type 1; the round trip through makeString and
        // makeContent keeps the URL and the size.
        assertEquals(1, Content.getDataType(image));
        Image back = (Image) Content.makeContent(1, Content.makeString(image));
        assertEquals("http://files/a.png", back.originUrl);
        assertEquals(4, back.height);

        // a type registered again takes the new codec; the old class no longer has one
        Content.registerCodec(codec(First.class));
        Content.registerCodec(codec(Second.class));
        // Both stubs claim type 9999, and the decoder that answers is the one for Second, so the
        // later registration replaced the earlier one.
        assertTrue(Content.makeContent(9999, "") instanceof Second);
        assertEquals(-1, Content.getDataType(new First()));
        // A type with no registered codec decodes to null instead of throwing.
        assertNull(Content.makeContent(12345, ""));
    }
}

/*
 * Checks that the plug-in ties the host's auth life cycle to the IM SDK: login through
 * PluginTestSupport opens the IM and binds the uid at the backend, and logout or a kick-off closes
 * and unbinds it, while a login with no token fails. blocked() turns IpluginImCore's asynchronous
 * isBlocked into a value by waiting for its answer. logged() searches Robolectric's captured log
 * for a message under a tag.
 */
package com.yy.mobile.plugin.dreamerim;

import android.support.v4.app.FragmentActivity;

import com.syroren.im.HMRTest;
import com.yy.android.sniper.api.darts.DartsApi;
import com.yy.core.IpluginImCore;
import com.yy.core.yyp.smart.SmartFlyper;
import com.yy.mobile.plugin.dreamerim.core.PluginCoreImpl;
import com.yy.mobile.plugin.dreamerim.core.im.IImService;
import com.yy.mobile.plugin.dreamerim.ui.im.MessageTabFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;
import backend.ImServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The host's start, login and logout reach the IM SDK through the plug-in; IpluginImCore answers from it. */
@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {

    private IpluginImCore core;

    @Before
    public void setUp() {
        PluginTestSupport.initialize();
        core = DartsApi.getDartsNullable(IpluginImCore.class);
    }

    @After
    public void tearDown() {
        PluginTestSupport.logout();
    }

    private boolean blocked(long uid) {
        // The one-element array lets the lambda store the answer; null marks it as not yet
        // answered.
        final Boolean[] answer = new Boolean[1];
        core.isBlocked(uid).subscribe(b -> answer[0] = b);
        HMRTest.await(() -> answer[0] != null);
        return answer[0];
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loginOpensTheImAndLogoutClosesIt() {
        assertTrue(core instanceof PluginCoreImpl);
        assertNotNull(SmartFlyper.getInstance().create(IImService.class));
        // The block exists before login, yet reads false until the IM is open; after 300 logs in
        // it reads true for 301 and false for 302.
        ImServer.block(300, 301);
        assertFalse(blocked(301));

        PluginTestSupport.login(300);
        assertTrue(core.isImOpened());
        assertTrue(Backend.isBound(300));
        assertTrue(logged("HummerSDK", "opened"));
        assertTrue(blocked(301));
        assertFalse(blocked(302));

        PluginTestSupport.logout();
        assertFalse(core.isImOpened());
    }

    @Test
    public void kickOffClosesTheIm() {
        PluginTestSupport.login(300);
        // The kick-off comes from the auth core instead of a logout, and both closing and
        // unbinding are awaited.
        PluginTestSupport.auth().kickOff(new byte[0], 1);
        HMRTest.await(() -> !core.isImOpened() && !Backend.isBound(300));
    }

    @Test
    public void loginWithoutTokenFailsToOpen() {
        // A null token makes the open fail, which shows in the log, and nothing is bound.
        PluginTestSupport.auth().login(300, null);
        HMRTest.await(() -> logged("ImSdkManager", "HMR open | onFailed"));
        assertFalse(core.isImOpened());
        assertFalse(Backend.isBound(300));
    }

    @Test
    public void openingReachesTheMessageTab() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so it is in place before the login opens the
        // IM.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MessageTabFragment()).commitNow();
        PluginTestSupport.login(300);
        assertTrue(logged("MessageTabFragment", "onOpenHummerSuccess userId=300"));
    }
}

/*
 * Drives the system-notice screen and the activity message centre end to end under Robolectric.
 * notice() pushes a JSON notice through the in-process ImServer and waits for the chat store's
 * unread count to rise. open() asks IpluginImCore to open the matching screen and then starts the
 * intent the host recorded, and list, row, pull and emptyShown read or drive that screen's
 * RecyclerView. setUp logs in as ME and clears the shared NavigationUtilApi recorder; tearDown
 * restores both privacy flags and logs out. One paging scenario runs against both screens by
 * passing each screen's view-id table.
 */
package com.yy.mobile.plugin.dreamerim;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syroren.im.HMR;
import com.syroren.im.HMRTest;
import com.syroren.im.model.Chat;
import com.syroren.im.model.id.AppSession;
import com.syroren.im.service.ChatStoreService;
import com.yy.android.sniper.api.darts.DartsApi;
import com.yy.core.IpluginImCore;
import com.yy.mobile.PluginBus;
import com.yy.mobile.event.PrivacyCheckEvent;
import com.yy.mobile.plugin.dreamerim.ui.im.activity.OfficialActivityMsgCenterActivity;
import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysNoticationActivity;
import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysTextChatContent;
import com.yy.mobile.util.AppState;
import com.yy.mobile.util.PrivacyConfig;
import com.yy.mobile.ylink.bridge.CoreApiManager;
import com.yy.mobile.ylink.bridge.coreapi.NavigationUtilApi;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import backend.ImServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.tap;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.text;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.touch;

/** The system-notice screen and the activity message centre, opened through IpluginImCore, over notices an official account sends. */
@RunWith(RobolectricTestRunner.class)
public class OfficialNoticesTest {

    /**
     * open() sends SYS to the system-notice screen; every other id, ACT here, goes to the activity
     * message centre.
     */
    private static final long ME = 500, SYS = 1234567, ACT = 10000;
    private static final String TYPE = "chat";
    /**
     * Each table holds the list id first, then a row's title, content and time views, in the order
     * pages() reads them as ids[1] to ids[3].
     */
    private static final int[] SYS_ROW = {R.id.sys_recycle_view, R.id.title_tv, R.id.content_tv, R.id.time_tv};
    private static final int[] ACT_ROW = {R.id.official_activity_recycle_view, R.id.tv_msg_title, R.id.tv_msg_sub_title, R.id.tv_msg_time};

    private IpluginImCore core;
    private FragmentActivity host;
    private NavigationUtilApi navigation;

    @Before
    public void setUp() {
        PluginTestSupport.initialize();
        core = DartsApi.getDartsNullable(IpluginImCore.class);
        core.initChatService();
        PluginTestSupport.login(ME);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        navigation = CoreApiManager.getInstance().getApi(NavigationUtilApi.class);
        // The recorder is cleared because the tap test compares its whole content as one string,
        // so entries from earlier tests would break that comparison.
        navigation.records.clear();
    }

    @After
    public void tearDown() {
        // Both flags go back to true because the tap test sets them false midway; left false,
        // later tests' taps would be swallowed.
        PrivacyConfig.privacyAgreed = true;
        AppState.privacyAgreed = true;
        PluginTestSupport.logout();
    }

    /** The official account id sends notice i; waits until it is stored (so notices get distinct times). */
    private void notice(long id, int i, String action, String pic) {
        // The count is read before sending so the wait below has an exact target. Waiting for each
        // notice to be stored before the next is sent is what gives consecutive notices distinct
        // times and a fixed order.
        final long before = unread(id);
        try {
            String json = new JSONObject().put("title", "t" + i).put("msg", "m" + i).put("officialname", "official")
                    .put("officialicon", "").put("action", action).put("pic", pic).toString();
            ImServer.sendFromAppSession(TYPE, id, ME, PluginTestSupport.wire(new SysTextChatContent(json)));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        HMRTest.await(() -> unread(id) == before + 1);
    }

    private static long unread(long id) {
        // Before the first notice the chat does not exist yet, and that counts as zero unread.
        Chat chat = HMR.getService(ChatStoreService.class).getChat(new AppSession(TYPE, id));
        return chat == null ? 0 : chat.getUnreadNum();
    }

    /** Opens the screen of the official account id the way the host does. */
    private ActivityController<? extends Activity> open(long id) {
        if (id == SYS) {
            core.openSysNotification(host, id, "official", TYPE);
        } else {
            core.openOfficialActivityMsgCenter(host, id, "official", TYPE);
        }
        // PluginTestSupport.open asserts that the host's last started intent names this class, so
        // it must match the core method chosen above.
        Class<? extends Activity> type = id == SYS ? SysNoticationActivity.class : OfficialActivityMsgCenterActivity.class;
        return PluginTestSupport.open(host, type);
    }

    private static RecyclerView list(Activity screen) {
        // The screen's class picks which table's list id to look up, so the same helpers serve
        // both screens.
        return screen.findViewById(screen instanceof SysNoticationActivity ? SYS_ROW[0] : ACT_ROW[0]);
    }

    private static void awaitRows(Activity screen, int count) {
        HMRTest.await(() -> list(screen).getAdapter().getItemCount() == count);
    }

    private static View row(Activity screen, int position) {
        // Scrolling and then idling the main looper lets the RecyclerView lay the row out; without
        // it findViewByPosition gives null for an offscreen position.
        list(screen).scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list(screen).getLayoutManager().findViewByPosition(position);
    }

    /** The base activity's empty view (the content's last child, over the list) is showing. */
    private static boolean emptyShown(Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        // When no empty view has been added, the last child is the refresh layout itself and the
        // check is false; otherwise the added view must also be visible.
        return last.getId() != R.id.smart_refresh_layout && last.getVisibility() == View.VISIBLE;
    }

    /** Scrolls the list to its top and drags it down past the refresh header. */
    private static void pull(Activity screen) {
        RecyclerView list = list(screen);
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        touch(screen, MotionEvent.ACTION_DOWN, x, at[1] + 10);
        // The drag starts 10 px below the list's top and moves in twenty 20 px steps, 400 px in
        // all, so the refresh layout tracks it as a finger drag before the release at 410 px.
        for (int dy = 20; dy <= 400; dy += 20) {
            touch(screen, MotionEvent.ACTION_MOVE, x, at[1] + 10 + dy);
        }
        touch(screen, MotionEvent.ACTION_UP, x, at[1] + 410);
    }

    /**
     * No notices: the empty view. 21 notices (the newest with a picture and an action): the newest 20, oldest first,
     * scrolled to the newest; pulling down adds the oldest before them, pulling again toasts "无更多数据".
     */
    private void pages(long id, int[] ids) {
        ActivityController<? extends Activity> screen = open(id);
        Activity empty = screen.get();
        // The first open happens before any notice so the empty view can be seen; that screen is
        // destroyed so the second open loads the notices fresh.
        HMRTest.await(() -> emptyShown(empty));
        screen.pause().stop().destroy();
        for (int i = 0; i <= 20; i++) {
            // Only notice 20, the newest, carries an action and a picture, so the picture and
            // look-more views can be checked as shown on it and hidden on notice 19.
            notice(id, i, i == 20 ? "https://example.invalid/a" : "", i == 20 ? "file:///nonexistent/p.png" : "");
        }
        screen = open(id);
        Activity a = screen.get();
        // 21 notices are stored but only 20 rows appear, t1 to t20, which is the first page; t0 is
        // left for the pull.
        awaitRows(a, 20);
        assertFalse(emptyShown(a));
        // The last visible position being 19 means the list opens scrolled to the newest notice at
        // the bottom.
        assertEquals(19, ((LinearLayoutManager) list(a).getLayoutManager()).findLastVisibleItemPosition());
        View newest = row(a, 19), older = row(a, 18);
        assertEquals("t20 m20 刚刚", text(newest, ids[1]) + " " + text(newest, ids[2]) + " " + text(newest, ids[3]));
        assertEquals("t19", text(older, ids[1]));
        // Only the system-notice row layout has the picture and look-more views.
        if (id == SYS) {
            assertEquals(View.VISIBLE, newest.findViewById(R.id.pic_iv).getVisibility());
            assertEquals(View.VISIBLE, newest.findViewById(R.id.look_more_tv).getVisibility());
            assertEquals(View.GONE, older.findViewById(R.id.pic_iv).getVisibility());
            assertEquals(View.GONE, older.findViewById(R.id.look_more_tv).getVisibility());
        }
        pull(a);
        // The first pull inserts the oldest notice, t0, at position 0, so the rows stay oldest
        // first.
        awaitRows(a, 21);
        assertEquals("t0", text(row(a, 0), ids[1]));
        pull(a);
        // The second pull finds nothing older, so the toast appears and the count stays 21.
        HMRTest.await(() -> "无更多数据".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(21, list(a).getAdapter().getItemCount());
        screen.pause().stop().destroy();
    }

    @Test
    public void sysNoticePages() {
        pages(SYS, SYS_ROW);
    }

    @Test
    public void activityMessagePages() {
        pages(ACT, ACT_ROW);
    }

    @Test
    public void liveNoticeIsAppended() {
        // For each id, one notice is stored before opening and a second arrives while the screen
        // is open; the live one must be appended as row 1.
        for (long id : new long[]{SYS, ACT}) {
            notice(id, 0, "", "");
            Activity a = open(id).get();
            awaitRows(a, 1);
            notice(id, 1, "", "");
            awaitRows(a, 2);
            assertEquals("t1", text(row(a, 1), (id == SYS ? SYS_ROW : ACT_ROW)[1]));
        }
    }

    /** A tap on the notice opens its action through the host (navigate / openLink); without privacy agreed it is swallowed. */
    @Test
    public void tapOpensTheLinkUnlessPrivacyIsNotAgreed() {
        List<PrivacyCheckEvent> checks = new ArrayList<>();
        // Privacy-check events posted on the plug-in bus are collected so the test can see that
        // each swallowed tap posts exactly one.
        Disposable d = PluginBus.getInstance().register(PrivacyCheckEvent.class, false, false).subscribe(checks::add);
        notice(SYS, 0, "yy://sys", "");
        notice(ACT, 1, "https://example.invalid/act", "");
        Activity sys = open(SYS).get();
        awaitRows(sys, 1);
        // The system screen is tapped on its look-more view and the activity centre on its content
        // area; the expected record shows the first led to navigate and the second to openLink,
        // each with its own activity.
        tap(sys, row(sys, 0).findViewById(R.id.look_more_tv));
        Activity act = open(ACT).get();
        awaitRows(act, 1);
        tap(act, row(act, 0).findViewById(R.id.ll_msg_content_area));
        assertEquals("[navigate[" + sys + ", yy://sys], openLink[" + act + ", https://example.invalid/act]]",
                navigation.records.toString());

        // The two screens read different flags, PrivacyConfig on the system screen and AppState on
        // the activity centre, so each is cleared just before its own tap.
        PrivacyConfig.privacyAgreed = false;
        tap(sys, row(sys, 0).findViewById(R.id.sys_msg_ll));
        AppState.privacyAgreed = false;
        tap(act, row(act, 0).findViewById(R.id.ll_msg_content_area));
        d.dispose();
        // The count stays at the two earlier navigations, while each swallowed tap posted one
        // check carrying the screen it came from.
        assertEquals(2, navigation.records.size());
        assertEquals(2, checks.size());
        assertTrue(checks.get(0).activity == sys && checks.get(1).activity == act);
    }

    @Test
    public void leavingResetsUnread() {
        for (long id : new long[]{SYS, ACT}) {
            notice(id, 0, "", "");
            notice(id, 1, "", "");
            ActivityController<? extends Activity> screen = open(id);
            awaitRows(screen.get(), 2);
            // Opening and loading the screen leaves unread at 2; only destroying it brings the
            // count to 0, which is awaited below.
            assertEquals(2, unread(id));
            screen.pause().stop().destroy();
            HMRTest.await(() -> unread(id) == 0);
        }
    }
}

/*
 * Robolectric UI tests of the blacklist screen, opened from a host activity through
 * IpluginImCore.openBlackList while signed in as user 1300. Each test first sets up profiles and
 * blocks in the fake backend (Users, ImServer, FileServer), then opens the screen and polls until
 * the RecyclerView shows the expected nicks. The tests cover the title count, the empty state and
 * pull to refresh, unblocking with its confirm dialog and toasts, a row tap that opens a profile
 * once per fast double tap, and a row rebound to another user. setUp initialises the plugin
 * support and logs in before each test, and tearDown logs out after it.
 */
package com.yy.mobile.plugin.dreamerim;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syroren.im.HMR;
import com.syroren.im.HMRTest;
import com.syroren.im.model.id.User;
import com.syroren.im.service.BlacklistService;
import com.yy.android.sniper.api.darts.DartsApi;
import com.yy.common.ui.widget.ActionBar;
import com.yy.core.IpluginImCore;
import com.yy.core.user.bean.ZyUserInfo;
import com.yy.mobile.plugin.dreamerim.ui.im.blacklist.BlackListActivity;
import com.yy.mobile.plugin.dreamerim.ui.im.blacklist.BlackListAdapter;
import com.yy.mobile.ylink.bridge.CoreApiManager;
import com.yy.mobile.ylink.bridge.coreapi.NavigationUtilApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.FileServer;
import backend.ImServer;
import backend.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The blacklist screen opened by IpluginImCore.openBlackList, with users blocked in the backend. */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

    private static final long ME = 1300;

    private BlackListActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        PluginTestSupport.initialize();
        PluginTestSupport.login(ME);
    }

    @After
    public void tearDown() {
        PluginTestSupport.logout();
    }

    private void open() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DartsApi.getDartsNullable(IpluginImCore.class).openBlackList(host);
        // The screen started by the host is taken from PluginTestSupport.open; the list is looked
        // up only after that, so it belongs to this screen.
        screen = PluginTestSupport.open(host, BlackListActivity.class).get();
        list = screen.findViewById(R.id.recyclerView);
    }

    /**
     * The profile is added before the block, so the screen can show the nick and avatar; blocking
     * a uid with no Users entry gives a row without a profile.
     */
    private static void block(long uid, String nick, String avatar) {
        Users.add(uid, nick, avatar);
        ImServer.block(ME, uid);
    }

    private View row(int i) {
        // This returns null for a position the layout manager has not laid out yet.
        return list.getLayoutManager().findViewByPosition(i);
    }

    private TextView text(int i, int id) {
        return (TextView) row(i).findViewById(id);
    }

    /** Waits until the list shows these nicks in order. */
    private void awaitNames(String... nicks) {
        HMRTest.await(() -> {
            // Each poll lays the list out at 480 by 800 so that rows for newly bound data exist
            // before they are read.
            PluginTestSupport.layout(list, 480, 800);
            if (list.getAdapter().getItemCount() != nicks.length) {
                return false;
            }
            for (int i = 0; i < nicks.length; i++) {
                // Checks both that each row exists and that its name matches, so a count that is
                // right with stale row text still keeps waiting.
                if (row(i) == null || !nicks[i].equals(text(i, R.id.tv_name).getText().toString())) {
                    return false;
                }
            }
            return true;
        });
    }

    private String title() {
        return ((ActionBar) screen.findViewById(R.id.action_bar)).getTitle().toString();
    }

    private int noData() {
        return screen.findViewById(R.id.no_data_text).getVisibility();
    }

    private void unblock(int i) {
        // Clears old toasts so the wait below only ends on a toast from this unblock.
        ShadowToast.reset();
        text(i, R.id.btn_unblock).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first dialog item must be the unblock action, and clicking item 0 confirms it.
        assertEquals(screen.getString(R.string.str_to_unblock), dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        HMRTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private static List<User> serviceList() {
        return PluginTestSupport.result(HMR.getService(BlacklistService.class)::listBlacklist);
    }

    @Test
    public void listsBlockedUsersWithCountInTitle() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds a real 4 by 4 PNG so that the avatar loader has an image to decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        block(1301, "Ann", FileServer.upload(png.toByteArray(), "ann.png"));
        block(1302, "Bob", "");
        open();
        awaitNames("Ann", "Bob");
        // The title carries the count of listed users in parentheses.
        assertEquals("Blocked users (2)", title());
        assertEquals(View.GONE, noData());
        ImageView avatar = row(0).findViewById(R.id.iv_avatar);
        // Ann's avatar loads asynchronously and ends up as a bitmap; Bob's empty avatar is not
        // checked.
        HMRTest.await(() -> avatar.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void emptyListShowsNoDataThenPullShowsNewlyBlocked() {
        open();
        HMRTest.await(() -> noData() == View.VISIBLE);
        // With no blocked users the title has no count and the no data text is shown.
        assertEquals("Blocked users", title());
        assertEquals(0, list.getAdapter().getItemCount());

        block(1303, "Cid", "");
        View pull = screen.findViewById(R.id.mSmartRefreshLayout);
        // The drag length in pixels scales with screen density; at density 1 it is 140, so the
        // pointer moves 10, 60, 200.
        float step = 60 * screen.getResources().getDisplayMetrics().density * 2 + 20;
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 60, 60 + step};
        for (int i = 0; i < ys.length; i++) {
            // One down and two moves with the same event time build a downward pull that the
            // refresh layout should take as a refresh gesture.
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        // Releasing at the last y ends the pull and triggers the reload that picks up Cid.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 60 + step, 0));
        awaitNames("Cid");
        assertEquals("Blocked users (1)", title());
        assertEquals(View.GONE, noData());
    }

    @Test
    public void unblockTurnsRowDoneAndFailuresToast() {
        block(1301, "Ann", "");
        block(1302, "Bob", "");
        open();
        awaitNames("Ann", "Bob");

        unblock(1);
        assertEquals(screen.getString(R.string.str_unblock_success), ShadowToast.getTextOfLatestToast());
        // A successful unblock reaches the server, and the service's blacklist then holds only
        // Ann.
        assertFalse(ImServer.isBlocked(ME, 1302));
        assertEquals(Collections.singletonList(new User(1301)), serviceList());
        // The unblocked user stays listed; only the state of the row changes.
        awaitNames("Ann", "Bob");
        TextView done = text(1, R.id.btn_unblock);
        assertEquals(screen.getString(R.string.str_black_list_unblock_done), done.getText().toString());
        assertFalse(done.isClickable());
        // A done row shows the done text, can no longer be clicked, and uses the gray button
        // background.
        assertEquals(R.drawable.seletor_corner_gray_button, shadowOf(done.getBackground()).getCreatedFromResId());
        assertTrue(text(0, R.id.btn_unblock).isClickable());

        // Ann was unblocked elsewhere meanwhile: the server refuses.
        ImServer.unblock(ME, 1301);
        unblock(0);
        assertEquals(screen.getString(R.string.str_unblock_failed), ShadowToast.getTextOfLatestToast());
        // After a failure the row keeps its normal unblock text.
        assertEquals(screen.getString(R.string.str_black_list_unblock), text(0, R.id.btn_unblock).getText().toString());
    }

    @Test
    public void rowTapOpensProfileOnceForFastDoubleTap() {
        block(1304, "Dee", "");
        open();
        awaitNames("Dee");
        // records collects every navigation call, and it is cleared so only this test's taps are
        // counted.
        List<NavigationUtilApi.Record> records = CoreApiManager.getInstance().getApi(NavigationUtilApi.class).records;
        records.clear();
        row(0).performClick();
        row(0).performClick();
        // Two taps with no time between them open the profile once.
        assertEquals(1, records.size());
        assertEquals("toUserInfoPage", records.get(0).method);
        // The profile page gets the screen and the tapped uid 1304.
        assertEquals(Arrays.asList(screen, 1304L), records.get(0).args);
        // After 600 ms of clock time a tap is let through again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        row(0).performClick();
        assertEquals(2, records.size());
    }

    private void refresh() {
        // Calls onRefresh directly, skipping the touch gesture used in the pull test.
        screen.onRefresh(screen.findViewById(R.id.mSmartRefreshLayout));
    }

    @Test
    public void rowReboundForUserWithoutProfileKeepsNothingOfThePreviousUser() {
        block(1301, "Ann", "");
        open();
        awaitNames("Ann");
        // Ann moves behind 1305, who has no profile.
        ImServer.unblock(ME, 1301);
        // Unblocking and then blocking Ann again puts her after 1305, so row 0 now shows 1305, who
        // has no profile.
        ImServer.block(ME, 1305);
        ImServer.block(ME, 1301);
        refresh();
        // Row 0 is rebound from Ann to 1305, and 1305's empty nick is shown.
        awaitNames("", "Ann");
        text(0, R.id.btn_unblock).performClick();
        // The unblock button of the profile-less row opens no dialog, so nothing kept from Ann's
        // binding makes it act.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lateUnblockOfUserNoLongerListedMarksNoRow() {
        block(1301, "Ann", "");
        block(1302, "Bob", "");
        open();
        awaitNames("Ann", "Bob");
        ImServer.unblock(ME, 1302);
        // After the refresh Bob is no longer listed, and only Ann is left.
        refresh();
        awaitNames("Ann");
        // The answer to an unblock of Bob sent before the refresh arrives now.
        ((BlackListAdapter) list.getAdapter()).markUnblocked(new ZyUserInfo(1302, "Bob", ""));
        awaitNames("Ann");
        // Ann's row, now at Bob's old position 0, is not marked done and stays clickable.
        assertTrue(text(0, R.id.btn_unblock).isClickable());
    }
}

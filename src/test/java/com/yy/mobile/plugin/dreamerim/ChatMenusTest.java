/*
 * Exercises the personal chat screen's menus and panels under Robolectric. It covers how the
 * emoticon panel, the extend grid and the soft keyboard replace one another, sending text with an
 * emoticon code, the action bar's more menu for reporting and blocking, the intimacy bar driven by
 * RxBus events, and a text-only input menu. setUp logs in ME and builds a FragmentActivity host.
 * open launches the chat from host and keeps its controller in screen so a test can pause and
 * resume it. Helpers idle the main looper after clicks so delayed UI work runs before assertions,
 * and tearDown turns the network back on before logout because one test switches it off.
 */
package com.yy.mobile.plugin.dreamerim;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syroren.im._internals.chatsvc.MessageParser;
import com.syroren.im._internals.proto.Im;
import com.syroren.im.model.chat.contents.Text;
import com.yy.common.ui.widget.ActionBar;
import com.yy.core.im.eventargs.OnBlackUserEventArgs;
import com.yy.mobile.RxBus;
import com.yy.mobile.event.PermissionRequestEvent;
import com.yy.mobile.plugin.dreamerim.core.event.IntimacyChangeEventArgs;
import com.yy.mobile.plugin.dreamerim.ui.im.chat.PersonalChatActivity;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.menu.ChatInputMenu;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.seekbar.IntimacySeekBarCompoment;
import com.yy.mobile.richtext.EmoticonFilter;

import io.reactivex.disposables.Disposable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.ImServer;
import backend.Users;

import static android.os.Looper.getMainLooper;
import static com.syroren.im.HMRTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.yy.mobile.plugin.dreamerim.PluginTestSupport.string;
import static org.robolectric.Shadows.shadowOf;

/** Personal chat: emoticon panel and extend grid, the more menu's report and block, the intimacy bar. */
@RunWith(RobolectricTestRunner.class)
public class ChatMenusTest {

    private static final long ME = 100, PEER = 200;
    private FragmentActivity host;
    /**
     * Controller of the chat most recently opened; blockThenUnblock pauses and resumes it.
     */
    private ActivityController<PersonalChatActivity> screen;

    @Before
    public void setUp() {
        PluginTestSupport.initialize();
        PluginTestSupport.login(ME);
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Backend.setNetworkAvailable(true);
        PluginTestSupport.logout();
    }

    private PersonalChatActivity open() {
        Navigator.openPersonalChat(host, PEER, 1);
        screen = PluginTestSupport.open(host, PersonalChatActivity.class);
        return screen.get();
    }

    private static void idle(long ms) {
        // First advances the clock by ms, running tasks that fall due, then runs whatever is due
        // right now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        ShadowLooper.idleMainLooper();
    }

    private static void click(PersonalChatActivity chat, int id) {
        chat.findViewById(id).performClick();
        // 400 ms gives delayed panel changes after a click time to finish.
        idle(400);
    }

    /** Opens the action bar's more menu and returns its content. */
    private static View moreMenu(PersonalChatActivity chat) {
        ((ActionBar) chat.findViewById(R.id.action_bar)).getRightView().performClick();
        idle(0);
        // The more menu is a PopupWindow, found as the application's latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private static void visible(PersonalChatActivity chat, int id, boolean visible) {
        // The view's resource entry name is the failure message; any state other than VISIBLE or
        // GONE as expected fails.
        assertEquals(chat.getResources().getResourceEntryName(id), visible ? View.VISIBLE : View.GONE,
                chat.findViewById(id).getVisibility());
    }

    @Test
    public void emoticonInsertedAndSent() {
        PersonalChatActivity chat = open();
        EditText input = chat.findViewById(R.id.et_sendmessage);
        InputMethodManager imm = (InputMethodManager) chat.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the test can see that opening the emoji panel hides it.
        imm.showSoftInput(input, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        click(chat, R.id.btn_emoji);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        visible(chat, R.id.emojicon_menu_container, true);
        // Opening the extend grid also hides the emoji panel.
        click(chat, R.id.btn_more);
        visible(chat, R.id.extend_menu, true);
        visible(chat, R.id.emojicon_menu_container, false);
        // Tapping the message area closes the extend container.
        click(chat, R.id.chat_msg_layout);
        visible(chat, R.id.extend_menu_container, false);
        click(chat, R.id.btn_emoji);
        input.setText("hi");
        // Places the caret after "hi" so the emoticon code is appended at the end.
        input.setSelection(2);
        ViewGroup panel = chat.findViewById(R.id.emojicon_menu_container);
        ((GridView) panel.getChildAt(0)).performItemClick(null, 0, 0);
        assertEquals("hi/e01", input.getText().toString());

        click(chat, R.id.btn_send);
        await(() -> !ImServer.messages(PEER).isEmpty());
        Im.Msg stored = ImServer.messages(PEER).get(0);
        // Parses the stored wire content back into Text, which shows the server got the raw code
        // and not a rendered glyph.
        assertEquals("hi/e01", ((Text) MessageParser.parseContent(stored.getContent(), 0, Im.Action.kNormal)
                .getContent()).getText());
        ListView list = chat.findViewById(R.id.list);
        await(() -> list.getAdapter().getCount() == 1);
        // Lets the list lay out its child before the row is read.
        idle(0);
        TextView row = list.getChildAt(0).findViewById(R.id.tv_chatcontent);
        Spanned shown = (Spanned) row.getText();
        EmoticonFilter.GlyphSpan[] glyphs = shown.getSpans(0, shown.length(), EmoticonFilter.GlyphSpan.class);
        // The row renders the code as one GlyphSpan starting at offset 2, right after "hi".
        assertEquals(1, glyphs.length);
        assertEquals(2, shown.getSpanStart(glyphs[0]));
    }

    private void report(PersonalChatActivity chat) {
        moreMenu(chat).findViewById(R.id.btn_report).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Always chooses the dialog's first item; the report then records type 2.
        shadowOf(dialog).clickOnItem(0);
        idle(0);
    }

    @Test
    public void reportUploadsScreenshotAndReports() throws Exception {
        PersonalChatActivity chat = open();
        List<Object> asked = new ArrayList<>();
        // Collects permission requests only during the first report attempt.
        Disposable heard = RxBus.getDefault().register(PermissionRequestEvent.class, true, false).subscribe(asked::add);
        report(chat);
        heard.dispose();
        // Without storage permission the first attempt asks once and files no report.
        assertEquals(1, asked.size());
        assertTrue(Users.reports().isEmpty());

        // With both storage permissions granted, the second attempt goes on to upload a
        // screenshot.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        report(chat);
        await(() -> !Users.reports().isEmpty());
        idle(0);
        Users.Report r = Users.reports().get(0);
        assertEquals(ME, r.reporter);
        assertEquals(PEER, r.target);
        assertEquals(2, r.type);
        // evidence is the uploaded screenshot's url; it is also the failure message so a wrong url
        // gets printed.
        assertTrue(r.evidence, r.evidence.endsWith("_report_screen.png"));
        try (InputStream in = new URL(r.evidence).openStream()) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // The first four bytes must be the PNG signature; ISO-8859-1 maps byte 0x89 to the
            // single char in the literal.
            assertEquals("\u0089PNG", new String(head, StandardCharsets.ISO_8859_1));
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(string(R.string.str_report_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportFailsWhenUploadFails() {
        PersonalChatActivity chat = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the network off the screenshot upload fails; tearDown switches it back on.
        Backend.setNetworkAvailable(false);
        report(chat);
        // A failed upload still closes the dialog, shows the failure toast and files no report.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(string(R.string.str_report_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(Users.reports().isEmpty());
    }

    @Test
    public void blockThenUnblock() {
        PersonalChatActivity chat = open();
        TextView label = moreMenu(chat).findViewById(R.id.btn_black);
        // The label offers blocking while PEER is not blocked.
        assertEquals(string(R.string.str_to_blacklist), label.getText().toString());
        label.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(ImServer.isBlocked(ME, PEER));
        assertEquals(string(R.string.str_black_success), ShadowToast.getTextOfLatestToast());
        // The chat stays open right after the success toast and has finished within another 1000
        // ms.
        assertFalse(chat.isFinishing());
        idle(1000);
        assertTrue(chat.isFinishing());

        // A reopened chat reads the block state, so the label now offers unblocking.
        chat = open();
        label = moreMenu(chat).findViewById(R.id.btn_black);
        assertEquals(string(R.string.str_to_unblock), label.getText().toString());
        // Unblocking happens straight from the menu, without a confirmation dialog.
        label.performClick();
        idle(0);
        assertFalse(ImServer.isBlocked(ME, PEER));
        assertEquals(string(R.string.str_unblock_success), ShadowToast.getTextOfLatestToast());
        // Reopening the menu shows the label switched back to blocking.
        assertEquals(string(R.string.str_to_blacklist),
                ((TextView) moreMenu(chat).findViewById(R.id.btn_black)).getText().toString());

        // Each block event is posted between pause and resume; one for another uid leaves the chat
        // open, and one naming PEER finishes it.
        screen.pause();
        RxBus.getDefault().post(new OnBlackUserEventArgs(PEER + 1));
        screen.resume();
        assertFalse(chat.isFinishing());
        screen.pause();
        RxBus.getDefault().post(new OnBlackUserEventArgs(PEER));
        screen.resume();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void intimacyBarFollowsChanges() {
        PersonalChatActivity chat = open();
        // The bar lives in the top bar container, hosted there by an IntimacySeekBarCompoment
        // fragment.
        ViewGroup container = chat.findViewById(R.id.im_top_bar_container);
        View bar = container.findViewById(R.id.seekbar);
        assertNotNull(bar);
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.im_top_bar_container)
                instanceof IntimacySeekBarCompoment);
        // The first value of the event is the number the bar shows, read back after idling.
        RxBus.getDefault().post(new IntimacyChangeEventArgs(6000, 8000, 5200));
        idle(3000);
        assertEquals("6000", ((TextView) bar.findViewById(R.id.tv_seekbar_love_value)).getText().toString());
        // After the change the animation view is shown, and the more button opens a dialog.
        assertEquals(View.VISIBLE, bar.findViewById(R.id.seekbar_love_svga).getVisibility());
        bar.findViewById(R.id.seekbar_more_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // An event with every value zero hides the whole bar at once, with no idling needed.
        RxBus.getDefault().post(new IntimacyChangeEventArgs(0, 0, 0));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void textOnlyMenuKeepsVoiceSwitchHiddenAfterEmoji() {
        ChatInputMenu menu = new ChatInputMenu(host);
        // Built with true, the menu keeps the voice switch hidden, and tapping the emoji button
        // does not bring it back.
        menu.initPrimaryMenu(true);
        assertEquals(View.GONE, menu.findViewById(R.id.btn_set_mode_voice).getVisibility());
        menu.findViewById(R.id.btn_emoji).performClick();
        assertEquals(View.GONE, menu.findViewById(R.id.btn_set_mode_voice).getVisibility());
    }

    @Test
    public void intimacyBarLeftBeforeItsAnimationStartsShowsNoHighlight() {
        PersonalChatActivity chat = open();
        View bar = chat.findViewById(R.id.seekbar);
        RxBus.getDefault().post(new IntimacyChangeEventArgs(6000, 8000, 5200));
        // The bar is removed from its parent right after the event, before the 3000 ms that would
        // otherwise let its update run.
        idle(0);
        ((ViewGroup) bar.getParent()).removeView(bar);
        idle(3000);
        Drawable highlight = ((ImageView) bar.findViewById(R.id.seekbar_forground_view)).getDrawable();
        // Draws the highlight onto a 20x20 bitmap; no recorded ovals means no highlight was drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        highlight.setBounds(0, 0, 20, 20);
        highlight.draw(canvas);
        assertEquals(0, shadowOf(canvas).getOvalPaintHistoryCount());
    }
}

/*
 * Drives the personal chat screen under Robolectric against in-process file and IM servers to
 * check image messages end to end. It covers picking files through the navigation API's photo
 * picker, uploading them and sending them to PEER, offline and failed uploads, the preview opened
 * by tapping a thumbnail, and [dyimg] tags drawn as image spans inside text rows. setUp logs in ME
 * and points uploads at FileServer. Each test calls openChat before any other helper, because png
 * writes into chat's cache directory and the other helpers read chat's views. navigation records
 * every call, so last can look up the arguments of the most recent one.
 */
package com.yy.mobile.plugin.dreamerim;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syroren.im._internals.services.upload.UploadServiceImp;
import com.syroren.im.model.chat.Content;
import com.syroren.im.model.chat.Message;
import com.syroren.im.model.chat.contents.Image;
import com.syroren.im.model.chat.contents.Text;
import com.syroren.im.model.chat.states.Archived;
import com.syroren.im.model.chat.states.Failed;
import com.yy.mobile.plugin.dreamerim.ui.im.adapter.MessagesAdapter;
import com.yy.mobile.plugin.dreamerim.ui.im.chat.PersonalChatActivity;
import com.yy.mobile.ylink.bridge.CoreApiManager;
import com.yy.mobile.ylink.bridge.coreapi.NavigationUtilApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import backend.FileServer;
import backend.ImServer;

import static com.syroren.im.HMRTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat images: pick and send, tap to preview, inline images in texts. */
@RunWith(RobolectricTestRunner.class)
public class ChatImagesTest {

    /**
     * ME is the logged-in user; PEER is the other side of the chat, and its server-side message
     * list is what the tests inspect.
     */
    private static final long ME = 100, PEER = 200;

    /**
     * Set by openChat and null until then, so png, pickFromPicker, adapter and rowView only work
     * after it.
     */
    private PersonalChatActivity chat;
    /**
     * Fetched after login; it records navigation calls and lets a test answer the photo picker.
     */
    private NavigationUtilApi navigation;

    @Before
    public void setUp() {
        PluginTestSupport.initialize();
        // Routes uploads to the test file server; failedUploadShowsStatusIcon replaces this value
        // again before opening its chat.
        UploadServiceImp.serverUrl = FileServer.baseUrl();
        PluginTestSupport.login(ME);
        navigation = CoreApiManager.getInstance().getApi(NavigationUtilApi.class);
    }

    @After
    public void tearDown() {
        PluginTestSupport.logout();
    }

    @Test
    public void pickedPicturesAreUploadedAndSent() throws Exception {
        openChat();
        // The two files differ in size, so their uploaded bytes can be told apart.
        File a = png("a.png", 400, 300), b = png("b.png", 100, 500);
        pickFromPicker(0);
        // Picker button 0 must produce exactly this argument list, with the chat activity first.
        assertEquals(Arrays.asList(chat, 2010, 3, 1), last("openPhotoPicker").args);
        // Answering with two paths makes the chat send two image messages in the order given.
        navigation.answerPhotoPicker(a.getAbsolutePath(), b.getAbsolutePath());
        // Lets the picker answer be handled on the main looper; the uploads finish later, which is
        // why the next step waits with await.
        shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<Message> rows = adapter().getMessages();
        // rows is the adapter's own list, so await sees it fill in; both rows must reach Archived,
        // meaning uploaded and sent.
        await(() -> rows.size() == 2 && rows.get(0).getState() instanceof Archived && rows.get(1).getState() instanceof Archived);
        // Downloads each originUrl back and compares bytes, which shows row 0 holds a and row 1
        // holds b, both unchanged.
        assertArrayEquals(Files.readAllBytes(a.toPath()), get(((Image) rows.get(0).getContent()).originUrl));
        assertArrayEquals(Files.readAllBytes(b.toPath()), get(((Image) rows.get(1).getContent()).originUrl));
        // Exactly two messages on the server shows that each image was sent once.
        assertEquals(2, ImServer.messages(PEER).size());
        View row = rowView(1);
        // After archiving, the thumbnail is shown and the sending spinner is hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_image_view).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.pb_sending).getVisibility());
    }

    @Test
    public void offlinePicturesAreDeletedAndNotSent() throws Exception {
        openChat();
        File a = png("a.png", 10, 10);
        pickFromPicker(1);
        // Button 1 produces a different argument list from button 0; only the exact list is
        // checked.
        assertEquals(Arrays.asList(chat, 2011, 1, 1), last("openPhotoPicker").args);
        // A null active network makes the device look offline before the picker answers.
        shadowOf(chat.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        navigation.answerPhotoPicker(a.getAbsolutePath());
        shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(200));
        // When offline, the picked file is deleted instead of uploaded, a toast explains why, and
        // no row is added.
        assertFalse(a.exists());
        assertEquals("Network unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals(0, adapter().getCount());
    }

    @Test
    public void failedUploadShowsStatusIcon() throws Exception {
        // An upload path the file server does not serve makes the upload fail; it has to be set
        // before openChat.
        UploadServiceImp.serverUrl = FileServer.baseUrl() + "/gone";
        openChat();
        File a = png("a.png", 40, 30);
        pickFromPicker(0);
        navigation.answerPhotoPicker(a.getAbsolutePath());
        shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> adapter().getCount() == 1 && adapter().getMessages().get(0).getState() instanceof Failed);
        // A failed message shows the status icon, and nothing reaches the server.
        assertEquals(View.VISIBLE, rowView(0).findViewById(R.id.msg_status).getVisibility());
        assertEquals(0, ImServer.messages(PEER).size());
    }

    @Test
    public void tappedImageOpensPreviewOfAllImages() throws Exception {
        // The first image is landscape (400x300) and the second portrait (300x400).
        String first = FileServer.upload(pngBytes(400, 300), "1.png");
        String second = FileServer.upload(pngBytes(300, 400), "2.png");
        openChat();
        receive(image(first));
        // A text row sits between the images so the preview can be seen to skip it.
        receive(new Text("between"));
        receive(image(second));
        await(() -> adapter().getCount() == 3);
        // Position 2 is the second image, after the text row.
        ImageView row = rowView(2).findViewById(R.id.tv_image_view);
        await(() -> row.getDrawable() instanceof BitmapDrawable); // the downloaded thumbnail
        // image() declares 400x300 for every message, so the row comes out wider than tall even
        // though this file is 300x400.
        assertTrue(row.getMinimumWidth() > row.getMinimumHeight());
        row.performClick();
        NavigationUtilApi.Record preview = last("openImagePreview");
        // The preview gets every image url in the chat in order, with no text, and index 1 for the
        // tapped second image.
        assertEquals(Arrays.asList(first, second), preview.args.get(1));
        assertEquals(1, preview.args.get(2));
    }

    @Test
    public void inlineImageIsDownloadedOrShownAsFailed() throws Exception {
        String url = FileServer.upload(pngBytes(200, 200), "inline.png");
        openChat();
        receive(new Text("[dyimg]" + url + "[/dyimg]"));
        // Points at a file that was never uploaded, so this download fails.
        receive(new Text("[dyimg]" + FileServer.baseUrl() + "/files/none.png[/dyimg]"));
        await(() -> adapter().getCount() == 2);
        TextView loaded = rowView(0).findViewById(R.id.tv_chatcontent), failed = rowView(1).findViewById(R.id.tv_chatcontent);
        // The loaded row must end with an ImImageSpan, and the failed row with a placeholder whose
        // text field holds the failure label.
        await(() -> "ImImageSpan".equals(shownSpan(loaded).getClass().getSimpleName()) && "加载失败".equals(label(shownSpan(failed))));
        // A non-zero bounds width shows the downloaded drawable was given a size.
        assertTrue(shownSpan(loaded).getDrawable().getBounds().width() > 0);
    }

    private void openChat() {
        // A bare activity that serves only as the caller of the chat navigation.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.openPersonalChat(host, PEER, 1);
        // Brings up the PersonalChatActivity started from host, with PEER as uid and type 1.
        chat = PluginTestSupport.open(host, PersonalChatActivity.class).get();
    }

    /** Opens the extend menu, taps its picture item (checking its label) and picks the dialog's button. */
    private void pickFromPicker(int button) {
        chat.findViewById(R.id.btn_more).performClick();
        // The 400 ms idle lets the extend menu appear before its first grid child is read.
        shadowOf(chat.getMainLooper()).idleFor(Duration.ofMillis(400));
        View item = ((GridView) chat.findViewById(R.id.extend_menu)).getChildAt(0);
        assertEquals(chat.getString(R.string.im_chat_activity_takepic), ((TextView) item.findViewById(R.id.text)).getText().toString());
        item.performClick();
        // button is the index of the dialog item to choose; the tests use 0 and 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(button);
    }

    private NavigationUtilApi.Record last(String method) {
        // Scans from newest to oldest so the latest call to method wins; if there is none, it
        // fails with an AssertionError.
        for (int i = navigation.records.size() - 1; i >= 0; i--) {
            if (navigation.records.get(i).method.equals(method)) {
                return navigation.records.get(i);
            }
        }
        throw new AssertionError("no " + method);
    }

    private MessagesAdapter adapter() {
        return (MessagesAdapter) ((ListView) chat.findViewById(R.id.list)).getAdapter();
    }

    /** The on-screen view of row position, after a layout pass. */
    private View rowView(int position) {
        ListView list = chat.findViewById(R.id.list);
        // Lays the list out at 1080x4000 so every row these tests create has a child view;
        // getChildAt takes an offset from the first visible position.
        PluginTestSupport.layout(list, 1080, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The image span drawn for the [dyimg] tag of a text row (the last one set wins). */
    private static DynamicDrawableSpan shownSpan(TextView row) {
        Spanned text = (Spanned) row.getText();
        DynamicDrawableSpan[] spans = text.getSpans(0, text.length(), DynamicDrawableSpan.class);
        // An empty span array would throw here, so callers only pass rows whose text carries a
        // [dyimg] tag.
        return spans[spans.length - 1];
    }

    /** The overlay text of a placeholder span ("加载中", "加载失败"), null for a loaded image. */
    private static String label(Object span) {
        // Walks up from the span's class because text may be declared on a superclass; the first
        // class that declares it wins, and a span with no such field gives null.
        for (Class<?> c = span.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("text");
                f.setAccessible(true);
                return (String) f.get(span);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    private void receive(Content content) {
        // sendAs has to return 0 for the message to count as delivered from PEER to ME.
        assertEquals(0, ImServer.sendAs(PEER, ME, PluginTestSupport.wire(content)));
    }

    private static Image image(String url) {
        Image image = new Image();
        image.originUrl = url;
        // The declared size is always 400x300, whatever the size of the file behind url.
        image.width = 400;
        image.height = 300;
        return image;
    }

    private File png(String name, int width, int height) throws IOException {
        // Uses chat's cache directory, so openChat must run first.
        File file = new File(chat.getCacheDir(), name);
        Files.write(file.toPath(), pngBytes(width, height));
        return file;
    }

    private static byte[] pngBytes(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image; only the dimensions differ between files.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies chunks until read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void inlineSquarePhotoIsCroppedAndShown() throws Exception {
        // A square 300x300 source shows that equal sides still give a drawn span.
        String url = FileServer.upload(pngBytes(300, 300), "square.png");
        openChat();
        receive(new Text("[dyimg]" + url + "[/dyimg]"));
        await(() -> adapter().getCount() == 1);
        TextView row = rowView(0).findViewById(R.id.tv_chatcontent);
        await(() -> "ImImageSpan".equals(shownSpan(row).getClass().getSimpleName()));
        // A non-zero height shows the drawable was sized after any cropping.
        assertTrue(shownSpan(row).getDrawable().getBounds().height() > 0);
    }
}

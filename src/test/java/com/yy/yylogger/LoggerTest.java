package com.yy.yylogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yy.yylogger.marshal.Marshallable;
import com.yy.yylogger.mode.Autonomous;
import com.yy.yylogger.mode.IChannelMode;
import com.yy.yylogger.model.LogModel;
import com.yy.yylogger.scope.ScopeAll;
import com.yy.yylogger.utils.StorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backend.Backend;
import backend.LogService;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /** Kept like a real app keeps its Application: Logger holds it only weakly and only from the first init. */
    private static Context appContext;

    @Before
    public void setUp() {
        if (appContext == null) {
            appContext = RuntimeEnvironment.getApplication();
        }
        Logger.init(7, appContext);
        Backend.reset();
        Logger.setServerUrls(LogService.baseUrl() + "upload", LogService.baseUrl() + "add.do");
        Autonomous.tokenUrl = LogService.baseUrl() + "token/";
    }

    @Test
    public void logLineGoesToModuleFileWithLevelAndPrefix() throws Exception {
        Logger.addModule("chat", true);
        Logger.addModule("raw", false);
        Logger.logInfo("raw", "plain line");
        Logger.logError("chat", "boom");
        await(() -> content("raw").equals("<i> plain line\n"));
        assertTrue(content("chat"), content("chat").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} <e> boom\n"));
    }

    @Test
    public void lineQueuedFirstButHandledAfterALaterOneIsWritten() throws Exception {
        Logger.addModule("race", false);
        // One thread has queued its line but not yet sent its message when another thread logs.
        LogModel first = new LogModel("race", "first-id", "<i> first\n");
        ((Queue<LogModel>) staticField("logQueue")).offer(first);
        Logger.logInfo("race", "second");
        await(() -> content("race").contains("second"));
        ((Handler) staticField("writerHandler")).obtainMessage(1, first).sendToTarget();
        await(() -> content("race").contains("first"));
    }

    @Test
    public void string16ReadsBackNonAsciiText() {
        Marshallable out = new Marshallable();
        out.putString16("\u65e5\u5fd7 caf\u00e9");
        Marshallable in = new Marshallable();
        in.fromBytes(out.toBytes());
        assertEquals("\u65e5\u5fd7 caf\u00e9", in.getString16());
    }

    @Test
    public void joinHeartbeatsUploadsOnLogActionAndLeaveStops() throws Exception {
        long uid = 9001;
        Logger.logWarn("yylog", "before upload");
        await(() -> content("yylog").contains("<w> before upload"));

        join(uid);
        await(() -> LogService.heartbeats().stream().anyMatch(h -> h.endsWith(":" + uid)));

        assertTrue(LogService.requestLogs(uid, "ticket-7"));
        byte[] body = upload();
        assertEquals("ticket-7", field(body, "extra"));
        assertEquals(String.valueOf(uid), field(body, "channelId"));
        assertTrue(zipText(body).contains("before upload"));

        leave();
        try {
            ((Timer) staticField("heartBeatTimer")).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            throw new AssertionError("heartbeat timer still running after leave");
        } catch (IllegalStateException cancelled) {
            // leave cancelled the heartbeats
        }
        assertFalse(LogService.requestLogs(uid, "ticket-8"));

        // Joining again after leave binds again and hears the server.
        join(uid);
        assertTrue(LogService.requestLogs(uid, "ticket-9"));
        leave();
    }

    private static void join(long uid) throws InterruptedException {
        CountDownLatch bound = new CountDownLatch(1);
        Logger.join(new Autonomous(), uid, new ScopeAll(), new IChannelMode.LoginCallback() {
            @Override
            public void success(String data) {
                bound.countDown();
            }

            @Override
            public void failed(int code, int subCode, String msg) {
            }
        });
        assertTrue(bound.await(10, TimeUnit.SECONDS));
    }

    private static void leave() throws InterruptedException {
        CountDownLatch unbound = new CountDownLatch(1);
        Logger.leave(new IChannelMode.LogoutCallback() {
            @Override
            public void success(String data) {
                unbound.countDown();
            }

            @Override
            public void failed(int code, int subCode, String msg) {
            }
        });
        assertTrue(unbound.await(10, TimeUnit.SECONDS));
    }

    private static Object staticField(String name) throws Exception {
        Field field = Logger.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void reportUploadsUnderServerLogIdAndRefusalReachesListener() throws Exception {
        Logger.logWarn("yylog", "report me");
        await(() -> content("yylog").contains("report me"));
        List<String> heard = new ArrayList<>();
        Logger.ReportListener listener = new Logger.ReportListener() {
            @Override
            public void onReportSuccess() {
                heard.add("ok");
            }

            @Override
            public void onReportFailure(String errorMessage) {
                heard.add("failed: " + errorMessage);
            }
        };
        Logger.report("uid=5&desc=crash", new ScopeAll(), listener);
        assertEquals("LOG-1", field(upload(), "extra"));
        await(() -> heard.size() == 1);
        Logger.report("uid=5", new ScopeAll(), listener);
        await(() -> heard.size() == 2);
        assertEquals("[ok, failed: desc missing]", heard.toString());

        // A reply without a log id (here the upload server's) reaches the listener as a failure.
        Logger.setServerUrls(LogService.baseUrl() + "upload", LogService.baseUrl() + "upload");
        Logger.report("uid=5&desc=crash", new ScopeAll(), listener);
        await(() -> heard.size() == 3);
        assertTrue(heard.get(2), heard.get(2).startsWith("failed: "));
    }

    private static String content(String module) throws IOException {
        File dir = new File(StorageUtils.getExternalDir(Logger.getContext()), "yylogger/log");
        StringBuilder text = new StringBuilder();
        File[] files = dir.listFiles((d, name) -> name.startsWith(module + "_") && name.endsWith(".txt"));
        for (File f : files == null ? new File[0] : files) {
            text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /** Waits (real time, while running the main looper and moving its clock) until the condition holds. */
    static void await(Callable condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    interface Callable {
        boolean call() throws Exception;
    }

    private static byte[] upload() throws Exception {
        await(() -> !LogService.uploads().isEmpty());
        return LogService.uploads().get(0);
    }

    private static String field(byte[] body, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"\r\n\r\n([^\r]*)\r\n")
                .matcher(new String(body, StandardCharsets.ISO_8859_1));
        return m.find() ? m.group(1) : null;
    }

    private static String zipText(byte[] body) throws IOException {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int start = s.indexOf("PK\u0003\u0004");
        StringBuilder text = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, start, body.length - start))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                text.append(e.getName()).append('\n').append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }
}

package com.yy.yylogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.yy.yylogger.mode.Autonomous;
import com.yy.yylogger.mode.IChannelMode;
import com.yy.yylogger.scope.ScopeAll;
import com.yy.yylogger.utils.StorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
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

    private HttpServer server;
    private final BlockingQueue<byte[]> uploads = new LinkedBlockingQueue<>();
    private final AtomicInteger logIds = new AtomicInteger(40);

    @Before
    public void setUp() throws IOException {
        if (appContext == null) {
            appContext = RuntimeEnvironment.getApplication();
        }
        Logger.init(7, appContext);
        Backend.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", ex -> {
            uploads.add(readAll(ex.getRequestBody()));
            reply(ex, "{\"code\":0}");
        });
        server.createContext("/add.do", ex -> {
            String form = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            reply(ex, form.contains("desc=") ? "{\"code\":0,\"object\":\"LOG-" + logIds.incrementAndGet() + "\"}"
                    : "{\"code\":1,\"message\":\"desc missing\"}");
        });
        server.createContext("/token/", ex -> {
            long uid = Long.parseLong(ex.getRequestURI().getPath().substring("/token/".length()));
            reply(ex, "{\"object\":\"" + new String(Backend.issueToken(uid)) + "\"}");
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Logger.setServerUrls(base + "/upload", base + "/add.do");
        Autonomous.tokenUrl = base + "/token/";
    }

    @After
    public void tearDown() {
        server.stop(0);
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
    public void joinHeartbeatsUploadsOnLogActionAndLeaveStops() throws Exception {
        long uid = 9001;
        LogService logService = new LogService();
        Backend.register(LogService.NAME, logService);
        Logger.logWarn("yylog", "before upload");
        await(() -> content("yylog").contains("<w> before upload"));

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
        await(() -> logService.heartbeats().stream().anyMatch(h -> h.endsWith(":" + uid)));

        assertTrue(logService.requestLogs(uid, "ticket-7"));
        byte[] body = uploads.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        assertEquals("ticket-7", field(body, "extra"));
        assertEquals(String.valueOf(uid), field(body, "channelId"));
        assertTrue(zipText(body).contains("before upload"));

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
        Field timer = Logger.class.getDeclaredField("heartBeatTimer");
        timer.setAccessible(true);
        try {
            ((Timer) timer.get(null)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            throw new AssertionError("heartbeat timer still running after leave");
        } catch (IllegalStateException cancelled) {
            // leave cancelled the heartbeats
        }
        assertFalse(logService.requestLogs(uid, "ticket-8"));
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
        byte[] body = uploads.poll(10, TimeUnit.SECONDS);
        assertNotNull(body);
        assertEquals("LOG-41", field(body, "extra"));
        await(() -> heard.size() == 1);
        Logger.report("uid=5", new ScopeAll(), listener);
        await(() -> heard.size() == 2);
        assertEquals("[ok, failed: desc missing]", heard.toString());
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
                text.append(e.getName()).append('\n').append(new String(readAll(zip), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}

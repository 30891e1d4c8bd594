/*
 * A static logger that formats lines, queues them and writes them on one background thread to
 * per-module sinks, flushing in batches. It also keeps a channel session, and unicast requests or
 * reports on that session zip the log directory and upload it. init must run first: every other
 * public entry point checks the initialized flag, and the writer thread, queue and default module
 * are created only there. Each log call sets lastLogId, enqueues a LogModel and posts a message to
 * writerHandler; debug and info wait 50 ms to batch, while warn and error drain and flush at once.
 * Uploads run one at a time on uploadExecutor.
 */
package com.yy.yylogger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.yy.platform.baseservice.IChannelListener;
import com.yy.yylogger.mode.IChannelMode;
import com.yy.yylogger.model.HeartBeat;
import com.yy.yylogger.model.LogModel;
import com.yy.yylogger.model.UnicastNotify;
import com.yy.yylogger.module.IModule;
import com.yy.yylogger.module.ModuleImp;
import com.yy.yylogger.scope.IScope;
import com.yy.yylogger.utils.HttpUtils;
import com.yy.yylogger.utils.LogUtils;
import com.yy.yylogger.utils.StorageUtils;
import com.yy.yylogger.utils.ZipHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志接口类
 */
public class Logger {

    /**
     * Marks level ints by source only: 0 debug, 1 info, 2 warn, 3 error, matching levelName.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Level {
    }

    /**
     * report delivers both callbacks through ReportResponse on the main thread, so implementations
     * may touch UI.
     */
    public interface ReportListener {
        void onReportSuccess();
        void onReportFailure(String errorMessage);
    }

    /**
     * Bound to the main looper at class load; ReportResponse posts listener callbacks through it.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 初始化日志接口
     * 前台可以在打印日志前的任何时机调用。
     * Logger提供了一个默认的模块"yylog"，同时也提供了addModule接口供前台添加自定义的模块
     * @param appId 业务方id
     * @param context 避免内存泄漏，都用appContext
     */
    public static void init(long appId, Context context) {
        // Only the first call takes effect; later calls with another appId or context are ignored.
        if (!initialized) {
            initialized = true;
            Logger.appId = appId;

            uploadUrl = "https://conf.logservice.example/webservice/sdk/log/upload";
            addLogUrl = "https://conf.logservice.example/webservice/sdk/log/add.do";
            // Only the application context is held, and weakly, so getContext can return null once
            // it is collected.
            appContext = new WeakReference<>(context.getApplicationContext());

            logQueue = new ConcurrentLinkedQueue<>();
            writerThread = new HandlerThread("LogWriterThread");
            writerThread.start();
            // Module writes, flushes and closes in this class all happen inside this callback, so
            // they run on the single writer thread.
            writerHandler = new Handler(writerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch(msg.what) {
                        // Delayed single entry: if a warn or error drain already took it off the
                        // queue, contains is false and it is skipped, so nothing is written twice.
                        case 1: {
                            LogModel log = (LogModel)msg.obj;

                            if(logQueue.contains(log)) {
                                // Counts writes since the last flush; read and reset only on this
                                // thread.
                                pendingLogCount++;
                                modules.get(log.getModuleName()).write(log.getContent());
                                logQueue.remove(log);

                                // Modules are flushed and closed when this is the newest entry
                                // written so far, when nothing else is queued, or after 1000
                                // writes since the last flush.
                                if (log.getLogId().equals(lastLogId) || logQueue.isEmpty() || pendingLogCount >= 1000) {
                                    // Every module is flushed and closed, not just the one this
                                    // entry went to.
                                    for (String item : modules.keySet()) {
                                        modules.get(item).flush();
                                        modules.get(item).close();
                                    }
                                    pendingLogCount = 0;
                                }
                            }
                            break;
                        }
                        // Sent for warn and error: writes the queued entries in order, then
                        // flushes and closes all modules and resets the counter; their delayed
                        // case-1 messages then find them gone.
                        case 2: {
                            Log.d("yylog", "warning flush log");
                            for (LogModel log : logQueue) {
                                modules.get(log.getModuleName()).write(log.getContent());
                                logQueue.poll();
                            }

                            for (String item : modules.keySet()) {
                                modules.get(item).flush();
                                modules.get(item).close();
                            }
                            pendingLogCount = 0;
                            break;
                        }
                        // Writes what is still queued without removing it, flushes and closes all
                        // modules, then quits the writer looper, after which this handler
                        // processes no more messages.
                        case 3: {
                            Logger.logDebug("yylog", "flush log");
                            for (LogModel log : logQueue) {
                                modules.get(log.getModuleName()).write(log.getContent());
                            }

                            for (String item : modules.keySet()) {
                                modules.get(item).flush();
                                modules.get(item).close();
                            }
                            writerThread.getLooper().quit();
                            break;
                        }
                    }
                    return true;
                }
            });

            // Default module with needPrefix true, so its lines carry the time prefix; it must be
            // added after initialized is set, or addModule ignores it.
            addModule("yylog", true);
            logInfo("yylog", "init yylogger, version is: 1.0.3");
        }
    }

    /**
     * 增加一个模块
     * 前台可以在打印日志前的任何时机调用。
     * @param moduleName 模块名字
     * @param needPrefix 是否需要添加一些前缀，比如打印时间，打印级别
     */
    public static void addModule(String moduleName, boolean needPrefix) {
        // Does nothing before init; adding an existing name replaces the earlier module.
        if(initialized) {
            ModuleImp module = new ModuleImp(moduleName, moduleFlag, needPrefix);
            if(modules == null) {
                modules = new ConcurrentHashMap<>();
            }

            modules.put(moduleName, module);
        }
    }

    /**
     * 加入频道后调用
     * @param channelMode 频道类
     * @param channelId 频道号
     * @param listener 加入频道回调
     */
    public static void join(IChannelMode channelMode, long channelId, IScope scope, IChannelMode.LoginCallback listener) {
        // A second join before leave is ignored.
        if(initialized && joined == false) {
            Logger.channelMode = channelMode;
            Logger.channelId = channelId;
            Logger.scope = scope;

            Logger.unicastNotify = new IChannelListener.IServiceUnicastNotify() {
                @Override
                public void onUnicast(long uid, String serviceName, String action, String type, byte[] payload) {
                    Logger.logDebug("yylog", "logAction: " + uid + serviceName + action);
                    // Only the configured service and action are handled; the payload must be JSON
                    // whose action is logAction, and its params string becomes the upload's extra.
                    // A JSONException, such as a missing params key, is printed and nothing is
                    // uploaded.
                    if(serviceName.equals(unicastServiceName)
                            && action.equals(unicastAction)) {
                        try {
                            UnicastNotify unicastNotify = new UnicastNotify();
                            unicastNotify.setPayload(payload);

                            String message = unicastNotify.getMessage();
                            Logger.logDebug("yylog", message);
                            JSONObject json = new JSONObject(message);

                            if (json.getString("action").equals("logAction")) {
                                String extra = json.getString("params");
                                uploadLogs(Logger.scope, extra);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // The same unicastNotify object is passed to logout in leave so the channel can drop
            // this listener.
            channelMode.login(appId, channelId, listener, unicastNotify);

            // The heartbeat fires immediately (delay 0), then every 45000 ms on the Timer's own
            // thread, sending the channel id as a string.
            heartBeatTimer = new Timer();
            heartBeatTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.channelMode.rpcCall2(new HeartBeat(String.valueOf(channelId)));
                }
            }, 0, 45000);

            joined = true;
        }
    }

    /**
     * 离开频道后调用
     * @param listener 离开频道回调
     */
    public static void leave(IChannelMode.LogoutCallback listener) {
        // join must have run first, since channelMode and heartBeatTimer are set only there; a
        // cancelled Timer cannot be reused, so the next join creates a new one.
        if(initialized) {
            channelMode.logout(listener, unicastNotify);
            heartBeatTimer.cancel();
            joined = false;
        }
    }

    /**
     * 写日志到文件
     * @param level 日志级别
     * @param msg 日志内容
     */
    private static void writeLog(String moduleName, @Level int level, String msg) {
        // Runs on the caller's thread, and the module must already exist because modules.get is
        // dereferenced directly. Example: info "hi\n" in a prefixed module becomes time prefix + "
        // <i> hi\n", and without the prefix it becomes "<i> hi\n".
        String logMsg;
        if (modules.get(moduleName).needsPrefix()) {
            logMsg = LogUtils.getTimePrefix() + " <" + levelName(level) + "> " + msg;
        } else {
            logMsg = "<" + levelName(level) + "> " + msg;
        }
        // lastLogId names the newest enqueued entry; when the writer reaches that entry in case 1,
        // it flushes.
        lastLogId = UUID.randomUUID().toString();
        Message writerMsg = new Message();
        writerMsg.obj = new LogModel(moduleName, lastLogId, logMsg);
        // Enqueued before the message is sent, so the writer finds the entry in the queue when the
        // message arrives.
        logQueue.offer((LogModel)writerMsg.obj);

        // Levels 2 and 3 go out at once and force a full flush; levels 0 and 1 wait 50 ms so
        // bursts are written together.
        if(level >= 2) {
            writerMsg.what = 2;
            writerHandler.sendMessage(writerMsg);
        } else {
            writerMsg.what = 1;
            writerHandler.sendMessageDelayed(writerMsg, 50);
        }
    }

    /**
     * Reports a problem: posts the form-encoded params to addLogUrl; the log id in the reply starts
     * the upload of the scope's files, and the listener hears the outcome on the main thread.
     */
    public static void report(String params, IScope scope, ReportListener listener) {
        // Does nothing before init; each call posts on its own new thread through UploadTask.
        if (initialized) {
            ReportResponse response = new ReportResponse();
            response.scope = scope;
            response.reportListener = listener;
            UploadTask task = new UploadTask();
            task.callback = response;
            task.params = params;
            new Thread(task).start();
        }
    }

    /**
     * Points log uploads and reports at other servers (init sets the defaults).
     */
    public static void setServerUrls(String uploadUrl, String addLogUrl) {
        // Does not check initialized; if init runs later, it overwrites both URLs with its
        // defaults.
        Logger.uploadUrl = uploadUrl;
        Logger.addLogUrl = addLogUrl;
    }

    /**
     * Callback for HttpUtils post and upload; ReportResponse implements it for report.
     */
    public interface HttpResponse {
        void onSuccess(String result);

        void onFailure(String errorMessage);
    }

    /**
     * Runs on uploadExecutor. Any previous zip is deleted first. Scope "all" takes every file in
     * the log directory, otherwise only the names listed by the scope. Nothing is uploaded if
     * zipping fails.
     */
    static void uploadLogs(final IScope scope, final String extra) {
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Every upload uses this one fixed zip path, so a previous zip is replaced.
                String zipFilePath = StorageUtils.getExternalDir(getContext()).getPath() + "/yylogger/logfile.zip";
                File zip = new File(zipFilePath);
                if (zip.exists()) {
                    zip.delete();
                }

                File logDir = new File(StorageUtils.getExternalDir(getContext()).getPath() + "/yylogger/log");
                File[] logFiles;
                // listFiles returns null if the directory is missing or unreadable, and that value
                // is passed to ZipHelper as is.
                if (scope.getType().equals("all")) {
                    logFiles = logDir.listFiles();
                } else {
                    logFiles = logDir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            // A file is kept only if its name exactly matches one in the scope's
                            // list.
                            return scope.getFileNames().contains(name);
                        }
                    });
                }

                boolean generated = ZipHelper.zipFiles(logFiles, zipFilePath);

                if (!generated)
                    return;

                // Both timestamps are the current time, in the form yyyy-MM-dd  HH:mm:ss with two
                // spaces.
                String startTime = dateFormat.format(new Date());
                String endTime = dateFormat.format(new Date());

                // The outcome is only logged to the yylog module, not returned to the caller; the
                // remote file name is appId + "_android_logfile.zip", for example
                // 42_android_logfile.zip.
                HttpUtils.upload(new HttpResponse() {
                    @Override
                    public void onSuccess(String result) {
                        Logger.logDebug("yylog", "上传成功:\n " + result);
                    }

                    @Override
                    public void onFailure(String e) {
                        Logger.logDebug("yylog", "上传失败: " + e);
                    }
                }, Logger.uploadUrl, zipFilePath, String.valueOf(Logger.channelId), startTime, endTime, extra, appId + "_android_logfile.zip");
            }
        });
    }

    /**
     * Returns null once the weakly held context is collected.
     */
    public static Context getContext() {
        return appContext.get();
    }

    /**
     * Echoes to logcat only in debuggable apps, while the file write happens whenever init has
     * run; the added newline makes each entry end its own line.
     */
    public static void logDebug(String moduleName, String msg) {
        if(initialized) {
            if (isDebuggable(getContext())) {
                Log.d(moduleName, msg);
            }
            writeLog(moduleName, 0, msg + "\n");
        }
    }

    public static void logInfo(String moduleName, String msg) {
        if(initialized) {
            if (isDebuggable(getContext())) {
                Log.i(moduleName, msg);
            }
            writeLog(moduleName, 1, msg + "\n");
        }
    }

    public static void logWarn(String moduleName, String msg) {
        if(initialized) {
            if (isDebuggable(getContext())) {
                Log.w(moduleName, msg);
            }
            writeLog(moduleName, 2, msg + "\n");
        }
    }

    public static void logError(String moduleName, String msg) {
        if(initialized) {
            if (isDebuggable(getContext())) {
                Log.e(moduleName, msg);
            }
            writeLog(moduleName, 3, msg + "\n");
        }
    }

    /**
     * Any exception, including one from a null context, counts as not debuggable.
     */
    private static boolean isDebuggable(Context context) {
        try {
            return 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Values outside 0..3 fall back to "d".
     */
    private static String levelName(@Level int level) {
        String ret = "d";
        switch (level) {
            case 0: {
                ret = "d";
                break;
            }
            case 1: {
                ret = "i";
                break;
            }
            case 2: {
                ret = "w";
                break;
            }
            case 3: {
                ret = "e";
                break;
            }
        }
        return ret;
    }

    private static Handler writerHandler;
    private static HandlerThread writerThread;
    private static ConcurrentLinkedQueue<LogModel> logQueue;

    private static WeakReference<Context> appContext;
    private static Map<String, IModule> modules;
    private static Timer heartBeatTimer;

    private static long appId;
    private static long channelId;
    /**
     * Set on the callers' threads and compared on the writer thread.
     */
    private static String lastLogId;
    /**
     * Passed to every new ModuleImp unchanged.
     */
    private static int moduleFlag = 1;
    private static int pendingLogCount;

    private static boolean joined = false;
    private static boolean initialized = false;

    private static String uploadUrl;
    static String addLogUrl;

    private static IChannelListener.IServiceUnicastNotify unicastNotify;

    private static IChannelMode channelMode;
    private static IScope scope;
    /**
     * Public so callers can change which unicast service and action trigger an upload; each
     * incoming unicast is checked against the current values.
     */
    public static String unicastServiceName = "argo";
    public static String unicastAction = "logAction";

    final private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
    /**
     * Uploads share the zip path and dateFormat, so they run one after another on this thread.
     */
    final private static ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
}

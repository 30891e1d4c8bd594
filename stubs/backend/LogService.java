// Stand-in for the log server. Its channel service ("argo") takes the logger's heartbeats (also from
// clients not yet bound, uid 0) and asks a bound user's logger for its logs by a unicast push. Its HTTP
// part, under /log/ on FileServer's server, keeps uploaded log files (POST upload), answers reports
// (POST add.do: a log id when the form has desc, a refusal when not) and tokens (GET token/<uid>).
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class LogService implements Backend.Service {

    public static final String NAME = "argo";
    static final String PATH = "/log/";

    private static final LogService INSTANCE = new LogService();
    private static final List<String> heartbeats = new ArrayList<>();
    private static final List<byte[]> uploads = new ArrayList<>();
    private static int logIds;

    static void register() {
        Backend.register(NAME, INSTANCE);
    }

    static synchronized void reset() {
        heartbeats.clear();
        uploads.clear();
        logIds = 0;
    }

    /** "http://127.0.0.1:port/log/": upload, add.do and token/ are under it. */
    public static String baseUrl() {
        return FileServer.baseUrl() + PATH;
    }

    @Override
    public byte[] handle(long uid, String funcName, byte[] data, String protoType) throws Backend.Refusal {
        if (!"heartbeat".equals(funcName)) {
            throw new Backend.Refusal(404, "no function " + funcName);
        }
        try {
            String channelId = new JSONObject(new String(data, "UTF-8")).getString("channelId");
            synchronized (LogService.class) {
                heartbeats.add(uid + ":" + channelId);
            }
            return new JSONObject().put("code", 0).put("message", "ok").toString().getBytes("UTF-8");
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            throw new Backend.Refusal(400, "bad heartbeat");
        }
    }

    /** Answers a request to the HTTP part (path below /log/); null when there is no such path. */
    static String http(String path, byte[] body) throws java.io.IOException {
        try {
            if (path.equals("upload")) {
                synchronized (LogService.class) {
                    uploads.add(body);
                }
                return new JSONObject().put("code", 0).toString();
            } else if (path.equals("add.do")) {
                for (String pair : new String(body, "UTF-8").split("&")) {
                    if (URLDecoder.decode(pair.split("=", 2)[0], "UTF-8").equals("desc")) {
                        return new JSONObject().put("code", 0).put("object", "LOG-" + nextLogId()).toString();
                    }
                }
                return new JSONObject().put("code", 1).put("message", "desc missing").toString();
            } else if (path.startsWith("token/")) {
                long uid = Long.parseLong(path.substring("token/".length()));
                return new JSONObject().put("object", new String(Backend.issueToken(uid))).toString();
            }
            return null;
        } catch (JSONException | NumberFormatException e) {
            throw new java.io.IOException(e);
        }
    }

    private static synchronized int nextLogId() {
        return ++logIds;
    }

    /** Heartbeats taken so far, each "uid:channelId" (uid 0 when the client was not bound). */
    public static synchronized List<String> heartbeats() {
        return new ArrayList<>(heartbeats);
    }

    /** The bodies of the log uploads received so far (multipart forms with the zip), oldest first. */
    public static synchronized List<byte[]> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Asks uid's logger to upload its logs; false when uid is not reachable. */
    public static boolean requestLogs(long uid, String params) {
        try {
            String json = new JSONObject().put("action", "logAction").put("params", params).toString();
            return Backend.unicast(uid, NAME, "logAction", json.getBytes("UTF-8"));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            return false;
        }
    }
}

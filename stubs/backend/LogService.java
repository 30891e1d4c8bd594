// Stand-in for the log server's channel service ("argo"): takes the logger's heartbeats (also from
// clients not yet bound, uid 0) and asks a bound user's logger for its logs by a unicast push.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LogService implements Backend.Service {

    public static final String NAME = "argo";

    private final List<String> heartbeats = new ArrayList<>();

    @Override
    public synchronized byte[] handle(long uid, String funcName, byte[] data, String protoType) throws Backend.Refusal {
        if (!"heartbeat".equals(funcName)) {
            throw new Backend.Refusal(404, "no function " + funcName);
        }
        try {
            heartbeats.add(uid + ":" + new JSONObject(new String(data, "UTF-8")).getString("channelId"));
            return new JSONObject().put("code", 0).put("message", "ok").toString().getBytes("UTF-8");
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            throw new Backend.Refusal(400, "bad heartbeat");
        }
    }

    /** Heartbeats taken so far, each "uid:channelId" (uid 0 when the client was not bound). */
    public synchronized List<String> heartbeats() {
        return new ArrayList<>(heartbeats);
    }

    /** Asks uid's logger to upload its logs; false when uid is not reachable. */
    public boolean requestLogs(long uid, String params) {
        try {
            String json = new JSONObject().put("action", "logAction").put("params", params).toString();
            return Backend.unicast(uid, NAME, "logAction", json.getBytes("UTF-8"));
        } catch (JSONException | java.io.UnsupportedEncodingException e) {
            return false;
        }
    }
}

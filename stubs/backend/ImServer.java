// Part of the stand-in backend: the IM proxy service (messages per user, app sessions, blacklists).
package backend;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.syroren.im._internals.proto.Im;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ImServer implements Backend.Service {

    /** Service names IMRPC builds for the plug-in's regions "shenzhen/test/2" and "china/private/share". */
    public static final String[] SERVICE_NAMES = {"svc_shenzhen_cim_test_2_proxy", "svc_china_cim_private_share_proxy"};
    public static final String FUNC_PREFIX = "cim.proto.ProxyService.";
    /** Pushes: service PUSH_SERVICE, function ON_MESSAGE (Im.Msg bytes) or ON_BLACKLIST (Im.BlacklistNotify bytes). */
    private static final String PUSH_SERVICE = "cim.proto.ProxyService";
    private static final String ON_MESSAGE = "OnMessage";
    private static final String ON_BLACKLIST = "OnBlacklist";
    private static final int CODE_BLACKLIST = 3001;

    private static final ImServer INSTANCE = new ImServer();
    // Every message a user sent or received, in order; pulls return the received ones.
    private static final Map<Long, List<Im.Msg>> messages = new HashMap<>();
    // Messages of each app session ("type/id"), both ways.
    private static final Map<String, List<Im.Msg>> appSessions = new HashMap<>();
    private static final Map<Long, Set<Long>> blacklists = new HashMap<>();

    static void register() {
        for (String name : SERVICE_NAMES) {
            Backend.register(name, INSTANCE);
        }
    }

    static synchronized void reset() {
        messages.clear();
        appSessions.clear();
        blacklists.clear();
    }

    @Override
    public byte[] handle(long uid, String funcName, byte[] data, String protoType) throws Backend.Refusal {
        if (uid == 0) {
            throw new Backend.Refusal(401, "not bound");
        }
        try {
            switch (funcName.startsWith(FUNC_PREFIX) ? funcName.substring(FUNC_PREFIX.length()) : funcName) {
                case "SendP2PMessage": {
                    int code = sendP2P(uid, Im.SendP2PMessageRequest.parseFrom(data).getMsg());
                    return Im.SendP2PMessageResponse.newBuilder().setCode(code)
                            .setMsg(code == 0 ? "ok" : "blacklist").build().toByteArray();
                }
                case "SendAppSessionMessage": {
                    Im.Msg msg = Im.SendAppSessionMessageRequest.parseFrom(data).getMsg();
                    store(stamp(msg.toBuilder().setFromUid(uid).setToUid(0)));
                    return Im.SendAppSessionMessageResponse.newBuilder().setMsg("ok").build().toByteArray();
                }
                case "PullMessages":
                    return pull(uid, Im.PullMessagesRequest.parseFrom(data).getOffset());
                case "ListBlacklist":
                    return Im.ListBlacklistResponse.newBuilder().setMsg("ok").addAllUids(list(uid)).build().toByteArray();
                default:
                    throw new Backend.Refusal(404, "no function " + funcName);
            }
        } catch (InvalidProtocolBufferException e) {
            throw new Backend.Refusal(400, "bad request");
        }
    }

    private static int sendP2P(long fromUid, Im.Msg msg) {
        if (isBlocked(msg.getToUid(), fromUid)) {
            return CODE_BLACKLIST;
        }
        Im.Msg stored = stamp(msg.toBuilder().setFromUid(fromUid).setAppSessionId(0).setAppSessionType(""));
        store(stored);
        Backend.unicast(stored.getToUid(), PUSH_SERVICE, ON_MESSAGE, stored.toByteArray());
        return 0;
    }

    private static Im.Msg stamp(Im.Msg.Builder b) {
        if (b.getUuid().isEmpty()) {
            b.setUuid(UUID.randomUUID().toString());
        }
        if (b.getTimestamp() == 0) {
            b.setTimestamp(System.currentTimeMillis());
        }
        return b.build();
    }

    private static synchronized void store(Im.Msg msg) {
        if (msg.getFromUid() != 0) {
            listOf(msg.getFromUid()).add(msg);
        }
        if (msg.getToUid() != 0 && msg.getToUid() != msg.getFromUid()) {
            listOf(msg.getToUid()).add(msg);
        }
        if (msg.getAppSessionId() != 0) {
            String key = msg.getAppSessionType() + "/" + msg.getAppSessionId();
            if (!appSessions.containsKey(key)) {
                appSessions.put(key, new ArrayList<Im.Msg>());
            }
            appSessions.get(key).add(msg);
        }
    }

    private static List<Im.Msg> listOf(long uid) {
        if (!messages.containsKey(uid)) {
            messages.put(uid, new ArrayList<Im.Msg>());
        }
        return messages.get(uid);
    }

    private static synchronized byte[] pull(long uid, long offset) {
        List<Im.Msg> all = listOf(uid);
        Im.PullMessagesResponse.Builder res = Im.PullMessagesResponse.newBuilder().setMsg("ok").setOffset(all.size());
        for (int i = (int) Math.max(0, offset); i < all.size(); i++) {
            if (all.get(i).getToUid() == uid) {
                res.addMsgs(all.get(i));
            }
        }
        return res.build().toByteArray();
    }

    /** Plays user fromUid sending content to toUid through the same RPC a client uses; the result code (0, 3001). */
    public static int sendAs(long fromUid, long toUid, byte[] content) {
        Im.SendP2PMessageRequest req = Im.SendP2PMessageRequest.newBuilder().setSelfUid(fromUid)
                .setMsg(Im.Msg.newBuilder().setFromUid(fromUid).setToUid(toUid).setContent(ByteString.copyFrom(content))).build();
        try {
            return Im.SendP2PMessageResponse.parseFrom(Backend.call(fromUid, SERVICE_NAMES[0],
                    FUNC_PREFIX + "SendP2PMessage", req.toByteArray(), "yy-rp-pb")).getCode();
        } catch (Backend.Refusal | InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An app session (official account) sends content to toUid: stored for both and pushed to toUid. */
    public static Im.Msg sendFromAppSession(String type, long id, long toUid, byte[] content) {
        Im.Msg msg = stamp(Im.Msg.newBuilder().setAppSessionType(type).setAppSessionId(id).setToUid(toUid)
                .setContent(ByteString.copyFrom(content)));
        store(msg);
        Backend.unicast(toUid, PUSH_SERVICE, ON_MESSAGE, msg.toByteArray());
        return msg;
    }

    /** Every message uid sent or received, oldest first. */
    public static synchronized List<Im.Msg> messages(long uid) {
        return new ArrayList<>(listOf(uid));
    }

    /** Every message to or from an app session, oldest first. */
    public static synchronized List<Im.Msg> appSessionMessages(String type, long id) {
        List<Im.Msg> list = appSessions.get(type + "/" + id);
        return list == null ? new ArrayList<Im.Msg>() : new ArrayList<>(list);
    }

    /** owner blocks target; both hear it when bound. False when target was already blocked. */
    public static boolean block(long owner, long target) {
        synchronized (ImServer.class) {
            if (!blacklists.containsKey(owner)) {
                blacklists.put(owner, new LinkedHashSet<Long>());
            }
            if (!blacklists.get(owner).add(target)) {
                return false;
            }
        }
        notifyBlacklist(owner, target, true);
        return true;
    }

    /** owner unblocks target; both hear it when bound. False when target was not blocked. */
    public static boolean unblock(long owner, long target) {
        synchronized (ImServer.class) {
            Set<Long> set = blacklists.get(owner);
            if (set == null || !set.remove(target)) {
                return false;
            }
        }
        notifyBlacklist(owner, target, false);
        return true;
    }

    /** The users owner has blocked, in the order blocked. */
    private static synchronized List<Long> list(long owner) {
        Set<Long> set = blacklists.get(owner);
        return set == null ? new ArrayList<Long>() : new ArrayList<>(set);
    }

    public static synchronized boolean isBlocked(long owner, long target) {
        Set<Long> set = blacklists.get(owner);
        return set != null && set.contains(target);
    }

    private static void notifyBlacklist(long owner, long target, boolean blocked) {
        byte[] data = Im.BlacklistNotify.newBuilder().setOwner(owner).setTarget(target).setBlocked(blocked).build().toByteArray();
        Backend.unicast(owner, PUSH_SERVICE, ON_BLACKLIST, data);
        if (target != owner) {
            Backend.unicast(target, PUSH_SERVICE, ON_BLACKLIST, data);
        }
    }
}

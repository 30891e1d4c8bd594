// Stand-in for the servers behind the network-service SDK: ONE in-process backend that the
// stand-in com.yy.platform.baseservice.YYServiceCore talks to. It keeps the issued tokens, the
// connected and bound clients, string-group subscriptions and the network switch; requests are
// answered by the Service registered under the request's service name.
package backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Backend {

    /** One server-side service. uid is the caller's bound uid (0 when unbound). */
    public interface Service {
        byte[] handle(long uid, String funcName, byte[] data, String protoType) throws Refusal;
    }

    /** A refusal by the server, with its server result code. */
    public static class Refusal extends Exception {
        public final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A connected client (one per YYServiceCore). Calls must only queue, never block. */
    public interface Client {
        void onUnicast(String serviceName, String funcName, byte[] data);

        void onBroadcast(long fromUid, String serviceName, String funcName, byte[] data);

        void onGroupBroadcast(String group, long fromUid, String serviceName, String funcName, byte[] data);

        void onStatus(int status);
    }

    private static final int STATUS_CONNECTED = 6;
    private static final int STATUS_DISCONNECTED = 0;

    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<String, Long> tokens = new HashMap<>();
    private static final List<Client> clients = new ArrayList<>();
    private static final Map<Client, Long> bound = new HashMap<>();
    private static final Map<Client, Set<String>> groups = new HashMap<>();
    private static boolean networkAvailable = true;

    static {
        ImServer.register();
        LogService.register();
    }

    private Backend() {
    }

    /** Registers (or replaces) the handler of a service name. */
    public static synchronized void register(String serviceName, Service service) {
        services.put(serviceName, service);
    }

    /** Issues a login token for uid (as the auth server does); bind accepts it for that uid only. */
    public static synchronized byte[] issueToken(long uid) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, uid);
        return token.getBytes();
    }

    /**
     * Forgets tokens, bindings, subscriptions, messages, blacklists, files, users, reports, heartbeats
     * and log uploads and turns the network on; services and connections stay.
     */
    public static void reset() {
        synchronized (Backend.class) {
            tokens.clear();
            bound.clear();
            groups.clear();
        }
        ImServer.reset();
        LogService.reset();
        FileServer.reset();
        Users.reset();
        setNetworkAvailable(true);
    }

    /** Connects a client; returns the current channel status (6 or 0). */
    public static synchronized int connect(Client client) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
        return networkAvailable ? STATUS_CONNECTED : STATUS_DISCONNECTED;
    }

    public static synchronized String bind(Client client, long uid, byte[] token) throws Refusal {
        Long owner = token == null ? null : tokens.get(new String(token));
        if (owner == null || owner != uid) {
            throw new Refusal(401, "token refused for uid " + uid);
        }
        for (Map.Entry<Client, Long> e : new HashMap<>(bound).entrySet()) {
            if (e.getValue() == uid) {
                bound.remove(e.getKey());
            }
        }
        bound.put(client, uid);
        return "bound " + uid;
    }

    public static synchronized String unbind(Client client) {
        Long uid = bound.remove(client);
        return "unbound " + uid;
    }

    /** The uid the client is bound to, 0 if none. */
    public static synchronized long boundUid(Client client) {
        Long uid = bound.get(client);
        return uid == null ? 0 : uid;
    }

    public static synchronized boolean isBound(long uid) {
        return bound.containsValue(uid);
    }

    /** One request of user uid to a service (also how a test plays another user's client). */
    public static byte[] call(long uid, String serviceName, String funcName, byte[] data, String protoType) throws Refusal {
        Service service;
        synchronized (Backend.class) {
            service = services.get(serviceName);
        }
        if (service == null) {
            throw new Refusal(404, "no service " + serviceName);
        }
        return service.handle(uid, funcName, data, protoType);
    }

    /** Pushes to the client bound to uid; false when it is not bound or the network is off. */
    public static boolean unicast(long uid, String serviceName, String funcName, byte[] data) {
        Client target = null;
        synchronized (Backend.class) {
            if (!networkAvailable) {
                return false;
            }
            for (Map.Entry<Client, Long> e : bound.entrySet()) {
                if (e.getValue() == uid) {
                    target = e.getKey();
                }
            }
        }
        if (target == null) {
            return false;
        }
        target.onUnicast(serviceName, funcName, data);
        return true;
    }

    /** Pushes to every connected client. */
    public static void broadcast(long fromUid, String serviceName, String funcName, byte[] data) {
        for (Client c : reachable(null)) {
            c.onBroadcast(fromUid, serviceName, funcName, data);
        }
    }

    /** Pushes to the clients subscribed to the string group. */
    public static void groupBroadcast(String group, long fromUid, String serviceName, String funcName, byte[] data) {
        for (Client c : reachable(group)) {
            c.onGroupBroadcast(group, fromUid, serviceName, funcName, data);
        }
    }

    public static synchronized void subscribe(Client client, Set<String> names) {
        Set<String> set = groups.get(client);
        if (set == null) {
            set = new HashSet<>();
            groups.put(client, set);
        }
        set.addAll(names);
    }

    public static synchronized void unsubscribe(Client client, Set<String> names) {
        Set<String> set = groups.get(client);
        if (set != null) {
            set.removeAll(names);
        }
    }

    private static synchronized boolean isSubscribed(Client client, String group) {
        Set<String> set = groups.get(client);
        return set != null && set.contains(group);
    }

    /** Turns the network on or off: off makes requests fail as no-network; clients hear the status. */
    public static void setNetworkAvailable(boolean available) {
        List<Client> all;
        synchronized (Backend.class) {
            if (networkAvailable == available) {
                return;
            }
            networkAvailable = available;
            all = new ArrayList<>(clients);
        }
        for (Client c : all) {
            c.onStatus(available ? STATUS_CONNECTED : STATUS_DISCONNECTED);
        }
    }

    public static synchronized boolean isNetworkAvailable() {
        return networkAvailable;
    }

    /** Fails as no-network when the network is off (how a host core's server call fails then). */
    public static void requireNetwork() throws IOException {
        if (!isNetworkAvailable()) {
            throw new IOException("no network");
        }
    }

    private static synchronized List<Client> reachable(String group) {
        List<Client> result = new ArrayList<>();
        if (networkAvailable) {
            for (Client c : clients) {
                if (group == null || isSubscribed(c, group)) {
                    result.add(c);
                }
            }
        }
        return result;
    }
}

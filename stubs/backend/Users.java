// Part of the stand-in backend: the user/profile store and the reports users file against each other.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Users {

    public static final class User {
        public final long uid;
        public final String nick;
        public final String avatar;

        User(long uid, String nick, String avatar) {
            this.uid = uid;
            this.nick = nick;
            this.avatar = avatar;
        }
    }

    public static final class Report {
        public final long reporter;
        public final long target;
        /** What the report carries, e.g. the uploaded screenshot's URL. */
        public final String evidence;
        public final int type;

        Report(long reporter, long target, String evidence, int type) {
            this.reporter = reporter;
            this.target = target;
            this.evidence = evidence;
            this.type = type;
        }
    }

    private static final Map<Long, User> users = new HashMap<>();
    private static final List<Report> reports = new ArrayList<>();

    private Users() {
    }

    /** Adds or replaces a user's profile. */
    public static synchronized User add(long uid, String nick, String avatar) {
        User user = new User(uid, nick, avatar);
        users.put(uid, user);
        return user;
    }

    /** The user's profile, null when unknown. */
    public static synchronized User get(long uid) {
        return users.get(uid);
    }

    public static synchronized void report(long reporter, long target, String evidence, int type) {
        reports.add(new Report(reporter, target, evidence, type));
    }

    public static synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    static synchronized void reset() {
        users.clear();
        reports.clear();
    }
}

/*
 * Process-wide singleton giving SharedPreferences access scoped to the logged-in user, app and
 * region. It runs as a service opened after UserService. openService captures the current user and
 * opens a preferences file named from app id, user id and service name, and closeService clears
 * both again. Both execute overloads run a callback only while opened for a user that HMR.isMe
 * still accepts; otherwise they log and return null or do nothing. The open and close counters are
 * used only in diagnostic snapshots.
 */
package com.syroren.im._internals;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.services.user.UserService;
import com.syroren.im._internals.shared.ServiceProvider;
import com.syroren.im.model.completion.CompletionUtils;
import com.syroren.im.model.completion.RichCompletion;
import com.syroren.im.model.id.User;

import java.util.Locale;

public final class PrefStorage implements ServiceProvider.Service {
    private static final String TAG = "PrefStorage";
    /**
     * Static counts of every open and close call, including no-op ones; they are only printed by
     * serviceSnapshot.
     */
    private static int NumberOfOpening;
    private static int NumberOfClosing;

    // Singleton
    private PrefStorage() {
    }

    private static PrefStorage sharedStorage;

    /**
     * Created lazily on first call; SPCoreModuleLoader registers this same instance as a service.
     */
    public static PrefStorage storage() {
        if (sharedStorage == null) {
            sharedStorage = new PrefStorage();
        }
        return sharedStorage;
    }

    public interface Query<ResultType> {
        ResultType run(SharedPreferences pref);
    }

    public interface Edit {
        void run(SharedPreferences.Editor pref);
    }

    /**
     * Set together in openService and cleared together in closeService; isValidContext needs both.
     */
    private SharedPreferences preferences = null;
    private User me = null;

    public <ResultType> ResultType execute(Query<ResultType> query) {
        if (!isValidContext()) {
            Log.w(TAG, Trace.once()
                    .method("execute")
                    .msg("Bad Context : %s ", serviceSnapshot()));
            // Callers must cope with null here whatever ResultType is.
            return null;
        }
        return query.run(preferences);
    }

    public void execute(Edit edit) {
        if (!isValidContext()) {
            Log.w(TAG, Trace.once()
                    .method("execute")
                    .msg("Bad Context : %s ", serviceSnapshot()));
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        edit.run(editor);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the edit is visible to the next query.
        editor.apply();
    }

    private boolean isValidContext() {
        // The HMR.isMe check ties access to the user captured at open, so storage opened for one
        // user is refused under another.
        return (preferences != null) && HMR.isMe(me);
    }

    private String serviceSnapshot() {
        return "me: " + HMR.getMe()
                + ", isRunning: " + (preferences != null)
                + ", opening: " + NumberOfOpening
                + ", closing: " + NumberOfClosing;
    }

    @Override
    public Class[] staticDependencies() {
        return null;
    }

    @Override
    public Class[] inherentDynamicDependencies() {
        // UserService is listed as a dependency because opening reads the current user.
        return new Class[]{UserService.class};
    }

    @Override
    public Class[] plantingDynamicDependencies() {
        return new Class[]{};
    }

    @Override
    public void initService() {
        //doNothing
    }

    @Override
    public void openService(@NonNull RichCompletion completion) {
        ++NumberOfOpening;

        // Only opens from the fully closed state; a repeated open just logs a warning.
        if (me == null && preferences == null) {
            me = HMR.getMe();

            if (me == null) {
                Log.e(TAG, Trace.once()
                        .method("openService")
                        .info("无效的Me对象:" + HMR.getMe()
                                        + ", " + serviceSnapshot(),
                                null));
                // Fails with 1011 and clears nothing, so the next open can try again.
                CompletionUtils.dispatchFailure(completion,
                        new Error(1011, "User not login."));
                return;
            }

            String svcName = String.format(Locale.US,
                    "svc_%s_cim_%s_%s_proxy",
                    HMRContext.region.area, HMRContext.region.type, HMRContext.region.name);
            // Example: appId 10, user 42 and service "svc_cn_cim_t_n_proxy" give
            // "im_10_42_svc_cn_cim_t_n_proxy".
            String prefName = String.format(Locale.US,
                    "im_%d_%d_%s",
                    HMRContext.getAppId(), me.getId(), svcName);
            preferences = HMRContext.getAppContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            Log.i(TAG, Trace.once()
                    .method("open")
                    .info("prefName", prefName));
            if (preferences == null) {
                Log.e(TAG, Trace.once()
                        .method("openService")
                        .info("无法创建Preferences文件 | " + serviceSnapshot(), null));
            }

            // Success is dispatched even after the null-preferences error above.
            CompletionUtils.dispatchSuccess(completion);
        } else {
            Log.w(TAG, Trace.once()
                    .method("open")
                    .msg("Nonsense opening: " + serviceSnapshot()));
        }
    }

    @Override
    public void closeService() {
        ++NumberOfClosing;
        Log.i(TAG, Trace.once().method("close"));

        // Closing when not opened, or after the current user changed, only logs and keeps the
        // fields.
        if (!isValidContext()) {
            Log.w(TAG, Trace.once().method("close")
                    .msg("Nonsense closing: ", serviceSnapshot()));
            return;
        }

        preferences = null;
        me = null;
    }
}

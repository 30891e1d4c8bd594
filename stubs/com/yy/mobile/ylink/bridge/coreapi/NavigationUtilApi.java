// Stand-in for the host's navigation API: records every call; the photo picker is answered by answerPhotoPicker.
package com.yy.mobile.ylink.bridge.coreapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NavigationUtilApi {

    /** One navigation call: the method name and its arguments. */
    public static class Record {
        public final String method;
        public final List<Object> args;

        Record(String method, Object... args) {
            this.method = method;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    public final List<Record> records = new CopyOnWriteArrayList<>();

    private Activity pickerActivity;
    private int pickerRequestCode;

    public void openPhotoPicker(Activity activity, int requestCode, int maxCount, int flags) {
        records.add(new Record("openPhotoPicker", activity, requestCode, maxCount, flags));
        pickerActivity = activity;
        pickerRequestCode = requestCode;
    }

    /** The user picked paths in the open picker: the activity gets RESULT_OK with String[] "portrait_clip_key". */
    public void answerPhotoPicker(String... paths) {
        Activity activity = pickerActivity;
        if (activity == null) {
            throw new IllegalStateException("no photo picker open");
        }
        pickerActivity = null;
        Intent data = new Intent();
        data.putExtra("portrait_clip_key", paths);
        try {
            Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onResult.setAccessible(true);
            onResult.invoke(activity, pickerRequestCode, Activity.RESULT_OK, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public void openUserProfile(Activity activity, long uid) {
        records.add(new Record("openUserProfile", activity, uid));
    }

    public void toUserInfoPage(Activity activity, long uid) {
        records.add(new Record("toUserInfoPage", activity, uid));
    }

    public void openImagePreview(Context context, ArrayList<String> urls, int index) {
        records.add(new Record("openImagePreview", context, new ArrayList<>(urls), index));
    }

    public void navigate(Activity activity, String link) {
        records.add(new Record("navigate", activity, link));
    }

    public void openLink(Activity activity, String link) {
        records.add(new Record("openLink", activity, link));
    }
}

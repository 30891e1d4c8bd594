package com.yy.mobile.plugin.dreamerim.ui.im.utils;

import android.content.Context;

import com.yy.mobile.util.log.Logger;

import java.io.File;

/**
 * The folder of the chat being shown, where its voice recordings are written.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final FileUtils INSTANCE = new FileUtils();

    private File chatDir;

    public static FileUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Creates (if missing) <files dir>/im/<myUid>/<targetUid> and makes it the current chat folder.
     */
    public void initChatDir(String myUid, String targetUid, Context context) {
        File dir = new File(context.getFilesDir(), "im" + File.separator + myUid + File.separator + targetUid);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.error(TAG, "initChatDir failed: " + dir);
        }
        chatDir = dir;
    }

    /**
     * The folder set by the last initChatDir, or null before any chat was entered.
     */
    public File getChatDir() {
        return chatDir;
    }
}

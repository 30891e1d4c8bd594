package com.yy.yylogger.module;

import com.yy.yylogger.Logger;
import com.yy.yylogger.manager.ILogFileManager;
import com.yy.yylogger.manager.LogFileSizeManager;
import com.yy.yylogger.manager.LogFileTimeManager;
import com.yy.yylogger.utils.StorageUtils;

/**
 * Writes one module's lines to its own files in <external dir>/yylogger/log, named after the module.
 * Flag 1 rolls the files by size, flag 2 by day.
 */
public class ModuleImp implements IModule {

    private static final int FLAG_TIME = 2;

    private final String moduleName;
    private final int flag;
    private final boolean needPrefix;
    private final StringBuilder buffer = new StringBuilder();
    private ILogFileManager fileManager;

    public ModuleImp(String moduleName, int flag, boolean needPrefix) {
        this.moduleName = moduleName;
        this.flag = flag;
        this.needPrefix = needPrefix;
    }

    @Override
    public void write(String log) {
        buffer.append(log);
    }

    @Override
    public void flush() {
        if (buffer.length() == 0) {
            return;
        }
        // The file manager is made on the first flush after close, so it picks (or rolls) the file again.
        if (fileManager == null) {
            String dir = StorageUtils.getExternalDir(Logger.getContext()).getPath() + "/yylogger/log";
            fileManager = flag == FLAG_TIME ? new LogFileTimeManager(dir, moduleName) : new LogFileSizeManager(dir, moduleName);
        }
        fileManager.writeLog(buffer.toString());
        buffer.setLength(0);
    }

    @Override
    public void close() {
        fileManager = null;
    }

    @Override
    public boolean needsPrefix() {
        return needPrefix;
    }
}

package com.yy.yylogger.model;

/**
 * One queued log line: the module it goes to, the id of the write that queued it, and the text.
 */
public class LogModel {
    private final String moduleName;
    private final String logId;
    private final String content;

    public LogModel(String moduleName, String logId, String content) {
        this.moduleName = moduleName;
        this.logId = logId;
        this.content = content;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getLogId() {
        return logId;
    }

    public String getContent() {
        return content;
    }
}

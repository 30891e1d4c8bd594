package com.yy.yylogger.module;

/**
 * A log module: lines are buffered by write and reach the module's file on flush.
 */
public interface IModule {
    void write(String log);

    void flush();

    void close();

    boolean needsPrefix();
}

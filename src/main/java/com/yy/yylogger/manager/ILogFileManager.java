package com.yy.yylogger.manager;

/**
 * A {@link ILogFileManager} interface that can be implemented to provide logic to direct log statements.
 *
 */
public interface ILogFileManager {

    /**
     * Writes log statement to file.
     *
     * @param log Log statement.
     */
    void writeLog(String log);
}

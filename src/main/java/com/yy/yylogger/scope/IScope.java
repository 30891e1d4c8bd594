package com.yy.yylogger.scope;

import java.util.Collection;

/**
 * Which log files an upload takes: type "all" takes every file, otherwise the named files.
 */
public interface IScope {
    String getType();

    Collection<String> getFileNames();
}

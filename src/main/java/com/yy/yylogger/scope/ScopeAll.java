package com.yy.yylogger.scope;

import java.util.Collection;
import java.util.Collections;

/**
 * Every file in the log directory.
 */
public class ScopeAll implements IScope {
    @Override
    public String getType() {
        return "all";
    }

    @Override
    public Collection<String> getFileNames() {
        return Collections.emptyList();
    }
}

package com.yy.yylogger;

public final class BuildConfig {

}

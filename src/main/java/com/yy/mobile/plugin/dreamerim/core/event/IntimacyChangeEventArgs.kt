package com.yy.mobile.plugin.dreamerim.core.event

/** 亲密度变化 */
data class IntimacyChangeEventArgs(val intimacy: Int, val nextLevelValue: Int, val level: Int)

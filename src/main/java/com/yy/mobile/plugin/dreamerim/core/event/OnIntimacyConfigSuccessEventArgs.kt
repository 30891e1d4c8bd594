package com.yy.mobile.plugin.dreamerim.core.event

/** 亲密度配置请求成功 */
class OnIntimacyConfigSuccessEventArgs

/*
 * Not a data class, so two events with equal userIds are not equal.
 */
package com.yy.mobile.plugin.dreamerim.core.event

/** IM SDK 已为该用户打开 */
class OpenHummerSuccessEventArgs(val userId: Long) {

    override fun toString(): String {
        return "OpenHummerSuccessEventArgs(userId=$userId)"
    }
}

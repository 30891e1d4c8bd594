/*
 * Builds intents for the plugin's IM screens and hands each one to NavigationUtils.startActivity
 * along with the calling activity. Each opener packs its arguments as string-keyed extras, so the
 * receiving activity must read back exactly the same keys. The two official-account screens share
 * one key set.
 */
package com.yy.mobile.plugin.dreamerim

import android.app.Activity
import android.content.Intent

import com.yy.mobile.baseapi.NavigationUtils
import com.yy.mobile.plugin.dreamerim.ui.im.activity.OfficialActivityMsgCenterActivity
import com.yy.mobile.plugin.dreamerim.ui.im.blacklist.BlackListActivity
import com.yy.mobile.plugin.dreamerim.ui.im.chat.PersonalChatActivity
import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysNoticationActivity

object Navigator {

    @JvmStatic
    fun openPersonalChat(activity: Activity?, uid: Long, type: Int) {
        // Passes an empty prefilled text, so the chat screen always receives
        // extra_default_chat_text even when the caller has nothing to prefill.
        openPersonalChatWithText(activity, uid, "", type)
    }

    @JvmStatic
    fun openPersonalChatWithText(activity: Activity?, uid: Long, defaultSendText: String, type: Int) {
        // The nullable activity is passed through unchecked, both as the Intent context and as the
        // launcher argument.
        NavigationUtils.startActivity(activity, Intent(activity, PersonalChatActivity::class.java).apply {
            putExtra("extra_uid", uid)
            putExtra("extra_default_chat_text", defaultSendText)
            // This key uses a different naming style from the two above, so readers must match
            // "KEY_EXTRA_TYPE" verbatim.
            putExtra("KEY_EXTRA_TYPE", type)
        })
    }

    @JvmStatic
    fun openSysNotification(activity: Activity?, uid: Long, officialName: String, appType: String) {
        NavigationUtils.startActivity(
            activity, Intent(
                activity, SysNoticationActivity::class.java
            ).apply {
                // Same three keys as openOfficialActivityMsgCenter; change both together if a key
                // changes.
                putExtra("official_uid", uid)
                putExtra("official_name", officialName)
                putExtra("official_app_type", appType)
            })
    }

    @JvmStatic
    fun openOfficialActivityMsgCenter(activity: Activity?, uid: Long, officialName: String, appType: String) {
        NavigationUtils.startActivity(activity, Intent(activity, OfficialActivityMsgCenterActivity::class.java).apply {
            putExtra("official_uid", uid)
            putExtra("official_name", officialName)
            putExtra("official_app_type", appType)
        })
    }

    @JvmStatic
    fun openBlackList(activity: Activity?) {
        // Carries no extras, so the black list screen gets nothing from the caller.
        NavigationUtils.startActivity(activity, Intent(activity, BlackListActivity::class.java))
    }
}

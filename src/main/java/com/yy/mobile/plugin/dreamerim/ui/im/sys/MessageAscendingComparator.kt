/*
 * Orders messages oldest first by comparing their timestamps; the notice screen uses it to keep
 * its list ascending.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.sys

import com.syroren.im.model.chat.Message
import java.util.Comparator

object MessageAscendingComparator : Comparator<Message> {
    override fun compare(lhs: Message, rhs: Message): Int {
        return compareAscending(lhs, rhs)
    }

    private fun compareAscending(lhs: Message, rhs: Message): Int {
        return lhs.timestamp.compareTo(rhs.timestamp)
    }
}

/*
 * Orders messages newest first by comparing timestamps with the operands swapped, the reverse of
 * the ascending comparator.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.sys

import com.syroren.im.model.chat.Message
import java.util.Comparator

object MessageDescendingComparator : Comparator<Message> {
    override fun compare(lhs: Message, rhs: Message): Int {
        return compareDescending(lhs, rhs)
    }

    private fun compareDescending(lhs: Message, rhs: Message): Int {
        return rhs.timestamp.compareTo(lhs.timestamp)
    }
}

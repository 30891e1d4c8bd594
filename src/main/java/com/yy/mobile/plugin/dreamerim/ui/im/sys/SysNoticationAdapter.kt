/*
 * Binds each system-notice message to a sys_notication_item row, and reads every display field
 * from its SysTextChatContent. The picture, the look-more line and the look-more text are shown
 * only when the content has a picture URL or an action link. The body and the look-more views are
 * registered so that the activity's child-click listener receives them. The last row gets extra
 * bottom padding. When a message's content is not SysTextChatContent, the recycled row is left as
 * it was last bound.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.sys

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syroren.im.model.chat.Message
import com.yy.common.Image.ImageConfig
import com.yy.common.Image.ImageManager
import com.yy.mobile.plugin.dreamerim.R
import com.yy.mobile.plugin.dreamerim.ui.im.utils.StringUtils
import com.yy.mobile.ui.utils.DensityUtils

class SysNoticationAdapter : BaseQuickAdapter<Message, BaseViewHolder>(R.layout.sys_notication_item) {


    override fun convert(helper: BaseViewHolder, item: Message?) {
        bindItemView(helper, item)
    }

    protected fun bindItemView(helper: BaseViewHolder, message: Message?) {

        val content =
            message?.content

        if (content != null && content is SysTextChatContent) {
            val picIv = helper.getView<ImageView>(R.id.pic_iv)
            val contentTv = helper.getView<TextView>(R.id.content_tv)
            val lookMoreLine = helper.getView<View>(R.id.look_more_line)
            val lookMoreTv = helper.getView<TextView>(R.id.look_more_tv)
            val avatar_iv = helper.getView<ImageView>(R.id.avatar_iv)

            // An empty pic hides the image with GONE so it takes no space; otherwise the image
            // loads with default_live_drawable as its placeholder.
            if (content.pic.length > 0) {
                picIv?.visibility = View.VISIBLE
                ImageManager.getInstance().loadImage(content.pic, picIv, ImageConfig.defaultConfig(), R.drawable.default_live_drawable, false)
            } else {
                picIv?.visibility = View.GONE
            }
            if (content.action.length > 0) {
                lookMoreLine?.visibility = View.VISIBLE
                lookMoreTv?.visibility = View.VISIBLE
            } else {
                lookMoreLine?.visibility = View.GONE
                lookMoreTv?.visibility = View.GONE
            }
            // Registers the body and the look-more text as child-click views; the activity's
            // listener acts only on these two ids.
            helper.setNestView(intArrayOf(R.id.sys_msg_ll))
            helper.setNestView(intArrayOf(R.id.look_more_tv))

            ImageManager.getInstance().loadImage(content.officialIcon, avatar_iv, ImageConfig.defaultConfig(), R.drawable.logo, true)
            helper.setText(R.id.title_tv, content.title)
            helper.setText(R.id.content_tv, content.msg)
            // The time text is relative, so it is only refreshed when the row is bound again.
            helper.setText(R.id.time_tv, StringUtils.formatRelativeTime(message.timestamp))

            // The position is found by searching the data with equals rather than taken from the
            // holder, which costs one scan of the list for each bind.
            val messagePosition = indexOfMessage(message)

            val bottom_rl = helper.getView<RelativeLayout>(R.id.bottom_rl)
            // Only the last row gets 15dp of bottom padding. Every other row is set back to 0
            // because rows are recycled, and onMessageAdded binds the old last row again so that
            // it loses the padding.
            if (messagePosition == getData().size - 1) {
                bottom_rl.setPadding(
                    bottom_rl.paddingLeft,
                    bottom_rl.paddingTop,
                    bottom_rl.paddingRight,
                    DensityUtils.dpToPx(bottom_rl.context, 15f)
                )
            } else {
                bottom_rl.setPadding(
                    bottom_rl.paddingLeft,
                    bottom_rl.paddingTop,
                    bottom_rl.paddingRight,
                    DensityUtils.dpToPx(bottom_rl.context, 0f)
                )
            }

        }
    }

    /**
     * Returns -1 for a null message or an empty list; otherwise returns List.indexOf, which
     * compares with equals and gives the first match.
     */
    private fun indexOfMessage(message: Message?): Int {
        val list: List<Message>? = getData()
        if (message == null || list == null || list.isEmpty()) return -1

        return list.indexOf(message)
    }
}

/*
 * Renders official activity messages as list rows: each Message whose content is a
 * SysTextChatContent gets its relative time, title, body text and picture bound. Its content area
 * is registered as a child click target, so the hosting screen's child-click listener receives
 * taps on it.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.activity

import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.syroren.im.model.chat.Message
import com.yy.common.Image.ImageConfig
import com.yy.common.Image.ImageManager
import com.yy.mobile.plugin.dreamerim.R
import com.yy.mobile.plugin.dreamerim.ui.im.sys.SysTextChatContent
import com.yy.mobile.plugin.dreamerim.ui.im.utils.StringUtils

/**
功能描述 :系统消息适配器
 */
class OfficialActivityMsgAdapter : BaseQuickAdapter<Message,BaseViewHolder>(R.layout.im_official_activity_msg_item){

    override fun convert(helper: BaseViewHolder, item: Message?) {
        convertItem(helper,item)
    }



    /**
     * Rows whose message is null, or whose content is of another type, are left unbound and keep
     * whatever the recycled view last showed.
     */
    protected fun convertItem(helper: BaseViewHolder, message: Message?) {
        val sysTextChatContent = message?.content as? SysTextChatContent
        if (message != null && sysTextChatContent != null) {


            // Without this registration, the hosting activity's child-click listener never fires
            // for the content area.
            helper.addOnClickListener(R.id.ll_msg_content_area)

            helper.setText(R.id.tv_msg_time, StringUtils.formatRelativeTime(message.timestamp))
            helper.setText(R.id.tv_msg_title,sysTextChatContent.title)

            helper.setText(R.id.tv_msg_sub_title, sysTextChatContent.msg)

            val itemImg = helper.getView<ImageView>(R.id.iv_msg_img)

            ImageManager.getInstance().loadImage(sysTextChatContent.pic, itemImg , ImageConfig.defaultConfig(), R.drawable.default_live_drawable_long, false)
        }

    }

    companion object
}

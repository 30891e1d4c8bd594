/*
 * Renders one row per blocked user id, using two lists that match by index: the ids and a per-row
 * unblocked flag. Profile data is not stored here. Each bind reads it from the IProfileCore cache
 * and stores it as the row's view tag. A row click goes through the base adapter's listener, which
 * reads that tag. The unblock button reports through OnBlackItemClickListener, and the activity
 * later calls markUnblocked to show the done state.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.blacklist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.yy.common.Image.ImageConfig
import com.yy.common.Image.ImageManager
import com.yy.common.recyle.RecycleViewAdapterCompat
import com.yy.core.profile.IProfileCore
import com.yy.core.user.bean.ZyUserInfo
import com.yy.mobile.image.CircleImageView
import com.yy.mobile.plugin.dreamerim.R
import com.yymobile.core.CoreFactory

/**
 * 黑名单条目
 *
 */

class BlackListAdapter : RecycleViewAdapterCompat<BlackListAdapter.ViewHolder>() {

    /**
     * 点击监听
     */
    private var itemClickListener: OnBlackItemClickListener? = null
    /**
     * 已经取消拉黑的bean
     */
    private var unblockedFlags: MutableList<Boolean> = mutableListOf()
    /**
     * 拉黑的用户id
     */
    private val userIds: MutableList<Long> = mutableListOf()

    /**
     * bindItemView reads both lists at each position, so unblockedFlags must be at least as long
     * as userIds.
     */
    override fun getItemCount(): Int = userIds.size

    init {
        setOnRecyclerViewItemClickListener(object : RecycleViewAdapterCompat.OnRecyclerViewItemClickListener{
            override fun onItemClick(view: View?) {
                // The tag is set in bindItemView and is null when the profile was not cached, so
                // taps on blank rows are ignored.
                val tag = view?.getTag(R.id.im_black_list_view_holder_tag)
                if (tag is ZyUserInfo) {
                    itemClickListener?.onUserClick(tag)
                }
        }
        })
}

    fun setItemClickListener(listener: OnBlackItemClickListener) {
        itemClickListener = listener
    }

    /**
     * 设置拉黑的用户列表
     */
    fun setUserIds(ids: MutableList<Long>) {
        // Both lists are refilled together so index i names the same user in each. Every flag
        // starts false, so a reload resets any done state.
        userIds.clear()
        unblockedFlags.clear()
        ids.forEach {
            userIds.add(it)
            unblockedFlags.add(false)
        }
        notifyDataSetChanged()
    }

    /**
     * 解除拉黑
     */
    fun markUnblocked(unBlockBean :ZyUserInfo){
        // The row is found by uid. Only its flag flips, so the row stays visible in the done
        // state. A uid no longer listed marks nothing.
        val index = userIds.withIndex().firstOrNull { it.value == unBlockBean.uid }?.index ?: return
        unblockedFlags.set(index,true)
        notifyDataSetChanged()
    }

    /*
     *清除数据
     */
    fun clearData(){
        // The count drops to zero, so no position is bound and unblockedFlags is not read until
        // setUserIds refills both lists.
        userIds.clear()
        notifyDataSetChanged()
    }

    override fun createItemView(viewGroup: ViewGroup, i: Int): View = LayoutInflater
            .from(viewGroup.context)
            .inflate(R.layout.item_black_list_normal, viewGroup, false)

    override fun bindItemView(holder: RecycleViewAdapterCompat.ViewHolder, i: Int) {
        val itemView = holder.itemView
        val context = itemView.context
        val ivAvatar = holder.get(R.id.iv_avatar) as CircleImageView
        val tvName = holder.get(R.id.tv_name) as TextView
        val btnUnBlock = holder.get(R.id.btn_unblock) as TextView
        // This reads only the cache. When the result is null, the row is cleared of an earlier user.
        val item = CoreFactory.getCore(IProfileCore::class.java)
                .getCacheUserInfo(userIds[i])
        // The flag is taken from the same position as the id.
        val isUnblock = unblockedFlags[i]
        holder.itemView.setTag(R.id.im_black_list_view_holder_tag,item)
        item?.run {
            ImageManager.getInstance().loadImage(avatar,ivAvatar, ImageConfig.defaultImageConfig(),R.drawable.default_portrait, false);
            tvName.setText(nick)
            if (isUnblock){
                // 已经取消拉黑
                btnUnBlock.setText(context.getResources().getString(R.string.str_black_list_unblock_done))
                // Replaces any listener left on a recycled view, so a done row cannot send another
                // unblock.
                btnUnBlock.setOnClickListener({})
                btnUnBlock.setClickable(false)
                btnUnBlock.setBackground(context.getResources().getDrawable(R.drawable.seletor_corner_gray_button))
            }else{
                // 未取消拉黑
                btnUnBlock.setText(context.getResources().getString(R.string.str_black_list_unblock))
                btnUnBlock.setClickable(true)
                btnUnBlock.setBackground(context.getResources().getDrawable(R.drawable.seletor_corner_blue_button))
                btnUnBlock.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        itemClickListener?.onUnblockClick(item)
                    }
                })
            }
        } ?: run {
            ivAvatar.setImageResource(R.drawable.default_portrait)
            tvName.setText("")
            // Removes a listener left on a recycled view, so a blank row cannot report an earlier
            // user's unblock.
            btnUnBlock.setOnClickListener(null)
        }

    }

    class ViewHolder : RecycleViewAdapterCompat.ViewHolder()

    /**
     * Set through setItemClickListener. Both callbacks receive the cached profile bound to the
     * row.
     */
    interface OnBlackItemClickListener {
        /*
        *详情页点击
        */
        fun onUserClick(bean :ZyUserInfo)
        /*
         *解除拉黑
         */
        fun onUnblockClick(bean :ZyUserInfo)
    }

    companion object

}

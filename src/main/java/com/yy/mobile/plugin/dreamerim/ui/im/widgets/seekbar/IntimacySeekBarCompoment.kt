/*
 * Hosts the intimacy seek bar as a fragment. The view is inflated from fragment_intimacy_progress,
 * and the event binder subscribes before the seek bar is looked up. The bar's more button sends a
 * statistic event and opens an OK dialog. Intimacy change events from the bus hide or update the
 * bar until onDestroyView unbinds them.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.seekbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.yy.android.sniper.annotation.inject.BusEvent
import com.yy.mobile.plugin.dreamerim.R
import com.yy.mobile.plugin.dreamerim.core.event.IntimacyChangeEventArgs
import com.yy.mobile.util.log.Logger
import com.yy.peiwan.baseui.BaseMainFragment
import com.yymobile.core.CoreManager

/**
 * 亲密度进度条组件
 */
class IntimacySeekBarCompoment : BaseMainFragment() {

    private val logTag = IntimacySeekBarCompoment::class.java.simpleName

    /**
     * Created on the first onViewCreated and reused if the view is recreated; onDestroyView
     * unbinds it.
     */
    private var eventBinder: IntimacySeekBarCompomentEventBinder? = null

    /**
     * Null until onViewCreated finds it; every use is a safe call, so an event handled before then
     * changes nothing.
     */
    private var seekBar: IntimacySeekBar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intimacy_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (eventBinder
            ?: IntimacySeekBarCompomentEventBinder().also { eventBinder = it })
            .bindEvent(this)
        super.onViewCreated(view, savedInstanceState)
        seekBar = view.findViewById(R.id.seekbar)
        initListener()
    }

    private fun initListener() {
        seekBar?.setMoreBtnClick(object : View.OnClickListener {
            override fun onClick(view: View?) {
                CoreManager.getStatisticCore().sendEvent("10302", "0005")
                getDialogManager().showOkDialog(IntimacySeekBarCompomentOkListener)
            }
        })
    }

    @BusEvent(sync = true)
    fun onIntimacyChangeEvent(args: IntimacyChangeEventArgs) {
        Logger.info(logTag, "onIntimacyChangeEvent args= $args")

        // A zero intimacy hides the bar. Any other value, say 35, is passed on as setIntimacy(35,
        // nextLevelValue, level), and visibility is set only in the zero case.
        if (args.intimacy == 0) {
            seekBar?.visibility = View.GONE
        } else {
            seekBar?.setIntimacy(args.intimacy, args.nextLevelValue, args.level)
        }
    }

    companion object {
    }

    private var cache: HashMap<Any?, Any?>? = null

    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
        eventBinder?.unBindEvent()
    }
}

/*
 * Shared OK-dialog listener whose onOkClick takes no action when OK is pressed.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.seekbar

import com.yy.peiwan.baseui.widget.dialog.DialogManager

internal object IntimacySeekBarCompomentOkListener : DialogManager.OkDialogListener {
    override fun onOkClick() {
    }
}

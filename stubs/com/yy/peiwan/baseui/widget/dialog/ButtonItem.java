// Stand-in for the host's button of a button-list dialog.
package com.yy.peiwan.baseui.widget.dialog;

public class ButtonItem {

    public interface OnClickListener {
        void onClick();
    }

    public final String text;
    public final OnClickListener listener;

    public ButtonItem(String text, OnClickListener listener) {
        this.text = text;
        this.listener = listener;
    }
}

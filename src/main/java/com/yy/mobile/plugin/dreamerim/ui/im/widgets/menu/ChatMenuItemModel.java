/*
 * Holds one extension-grid entry's id, icon, label and lock flag; ChatInputMenu.setExtendMenuItems
 * fills in its click listener later.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.menu;

public class ChatMenuItemModel {
    public int itemId;
    public int imageRes;
    public String text;
    public boolean locked = true;
    public ChatExtendMenu.ChatExtendMenuItemClickListener clickListener;

    public ChatMenuItemModel(int itemId, int imageRes, boolean locked) {
        this.itemId = itemId;
        this.imageRes = imageRes;
        this.locked = locked;
    }
}

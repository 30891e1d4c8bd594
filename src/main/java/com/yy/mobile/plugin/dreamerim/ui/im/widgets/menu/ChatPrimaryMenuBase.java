/*
 * Abstract base for the chat input bar. It holds the hosting activity, the input method manager,
 * the rich-text feature list and the listener that subclasses call back into. Subclasses inflate
 * the layout and supply the EditText through getEditText, which showKeyboard and hideKeyboard pass
 * to KeyboardUtil.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.menu;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.RichTextManager;
import com.yy.mobile.util.KeyboardUtil;

import java.util.List;

/**
 * im消息键盘
 */
public abstract class ChatPrimaryMenuBase extends RelativeLayout {

    protected Activity activity;
    protected InputMethodManager inputMethodManager;
    protected List<RichTextManager.Feature> features;
    /**
     * Null until setChatPrimaryMenuListener is called, which happens after construction.
     */
    protected ChatPrimaryMenuListener listener;

    public ChatPrimaryMenuBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initContext(context);
    }

    public ChatPrimaryMenuBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }

    public ChatPrimaryMenuBase(Context context) {
        super(context);
        initContext(context);
    }

    private void initContext(Context context){
        // The context must be an Activity; any other Context makes this cast throw during
        // construction.
        activity = (Activity) context;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setChatPrimaryMenuListener(ChatPrimaryMenuListener listener) {
        this.listener = listener;
    }

    /**
     * 设置消息入口事件监听
     */
    public interface ChatPrimaryMenuListener {
        /**
         * 消息输入事件
         */
        void onTextChanged(CharSequence s, int start, int before, int count);

        /**
         * 点击发送文本消息
         *
         * @param content 消息内容
         */
        void onSendMessage(String content);

        /**
         * 切换文字/语音模式
         */
        void onInputModeChanged();

        /**
         * 表情操作
         */
        void onEmojiClicked();

        /**
         * 更多等附加操作
         */
        void onMoreClicked();

        /**
         * 编辑输入框点击
         */
        void onEditTextClicked();

        /**
         * Returning true marks the touch as handled; ChatPrimaryMenu then updates the speak label
         * and consumes the event.
         */
        boolean onSpeakTouch(View v, MotionEvent event);
    }

    /**
     * 文本入口模式
     * @param textOnly true:隐藏录音入口 false:显示录音入口
     */
    public abstract void setLayoutWithTextOnlyMode(boolean textOnly);

    //reset menu checkboxes etc
    public abstract void resetCheckBoxes();

    /**
     * Read on every showKeyboard and hideKeyboard call, so it must return the inflated field.
     */
    public abstract EditText getEditText();

    public void setFeatures(List<RichTextManager.Feature> features) {
        // Stores the caller's list itself. The subclass reads it on each text change, so later
        // changes to that list affect later typing.
        this.features = features;
    }

    public void showKeyboard() {
        KeyboardUtil.showSoftInput(activity, getEditText());
    }

    public void hideKeyboard() {
        KeyboardUtil.hideSoftInput(activity, getEditText());
    }

}

// Stands in for BubbleView's BubblePopupWindow: a PopupWindow that shows a bubble beside an anchor view, its arrow at the anchor.
package com.cpiz.android.bubbleview;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class BubblePopupWindow extends PopupWindow {
    private final BubbleStyle bubbleView;
    private int padding;

    public BubblePopupWindow(View contentView, BubbleStyle bubbleView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.bubbleView = bubbleView;
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /** Sets the least distance kept between the bubble and the window's left and right edges. */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    /** Shows the bubble with its arrow pointing the given way at the anchor (Up: the bubble sits below the anchor). */
    public void showArrowTo(View anchor, BubbleStyle.ArrowDirection direction) {
        int horizontal = RelativePos.CENTER_HORIZONTAL;
        int vertical = RelativePos.CENTER_VERTICAL;
        switch (direction) {
            case Up:
                vertical = RelativePos.BELOW;
                break;
            case Down:
                vertical = RelativePos.ABOVE;
                break;
            case Left:
                horizontal = RelativePos.TO_RIGHT_OF;
                break;
            case Right:
                horizontal = RelativePos.TO_LEFT_OF;
                break;
            default:
                break;
        }
        showArrowTo(anchor, new RelativePos(horizontal, vertical), 0, 0);
    }

    public void showArrowTo(View anchor, RelativePos pos, int marginH, int marginV) {
        BubbleStyle.ArrowDirection direction = pos.vertical == RelativePos.ABOVE ? BubbleStyle.ArrowDirection.Down
                : pos.vertical == RelativePos.BELOW ? BubbleStyle.ArrowDirection.Up
                : pos.horizontal == RelativePos.TO_LEFT_OF ? BubbleStyle.ArrowDirection.Right
                : pos.horizontal == RelativePos.TO_RIGHT_OF ? BubbleStyle.ArrowDirection.Left
                : BubbleStyle.ArrowDirection.None;
        bubbleView.setArrowDirection(direction);
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        int aw = anchor.getWidth();
        int ah = anchor.getHeight();
        int x;
        switch (pos.horizontal) {
            case RelativePos.TO_LEFT_OF: x = loc[0] - w - marginH; break;
            case RelativePos.TO_RIGHT_OF: x = loc[0] + aw + marginH; break;
            case RelativePos.ALIGN_LEFT: x = loc[0] + marginH; break;
            case RelativePos.ALIGN_RIGHT: x = loc[0] + aw - w - marginH; break;
            default: x = loc[0] + (aw - w) / 2;
        }
        int y;
        switch (pos.vertical) {
            case RelativePos.ABOVE: y = loc[1] - h - marginV; break;
            case RelativePos.BELOW: y = loc[1] + ah + marginV; break;
            default: y = loc[1] + (ah - h) / 2;
        }
        View root = anchor.getRootView();
        x = Math.max(padding, Math.min(x, root.getWidth() - padding - w));
        y = Math.max(0, Math.min(y, root.getHeight() - h));
        boolean vertical = direction == BubbleStyle.ArrowDirection.Up || direction == BubbleStyle.ArrowDirection.Down;
        bubbleView.setArrowPosition(vertical ? loc[0] + aw / 2 - x : loc[1] + ah / 2 - y);
        if (isShowing()) {
            update(x, y, -1, -1);
        } else {
            showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, x, y);
        }
    }
}

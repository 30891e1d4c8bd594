// Stands in for BubbleView's RelativePos: where a bubble goes relative to its anchor view.
package com.cpiz.android.bubbleview;

public class RelativePos {
    public static final int CENTER_HORIZONTAL = 0;
    public static final int TO_LEFT_OF = 1;
    public static final int TO_RIGHT_OF = 2;
    public static final int ALIGN_LEFT = 3;
    public static final int ALIGN_RIGHT = 4;

    public static final int CENTER_VERTICAL = 0;
    public static final int ABOVE = 1;
    public static final int BELOW = 2;

    int horizontal;
    int vertical;

    public RelativePos(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /** Sets the horizontal relation. */
    public void setHorizontalRelate(int horizontal) {
        this.horizontal = horizontal;
    }
}

// Stands in for BubbleView's BubbleStyle: a view drawn as a bubble with an arrow on one side.
package com.cpiz.android.bubbleview;

public interface BubbleStyle {
    /** The side the arrow sticks out of, named by where it points. */
    enum ArrowDirection { None, Left, Up, Right, Down }

    void setArrowDirection(ArrowDirection direction);

    /** The arrow tip's offset along its side, in px from the bubble's left (Up/Down) or top (Left/Right). */
    void setArrowPosition(int position);
}

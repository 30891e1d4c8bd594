// Stands in for BubbleView's BubbleLinearLayout: a LinearLayout drawn as a rounded dark bubble with an arrow.
package com.cpiz.android.bubbleview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BubbleLinearLayout extends LinearLayout implements BubbleStyle {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int arrowHeight;
    private final int arrowWidth;
    private final float radius;
    private final int[] basePadding;
    private ArrowDirection direction = ArrowDirection.None;
    private int arrowPosition = -1;

    public BubbleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Arrow size, corner radius and fill colour are fixed here, and attrs reach only
        // LinearLayout, whereas the library reads its bubble attributes, such as arrow direction,
        // corner radius and fill colour, from them.
        arrowHeight = (int) (6 * density);
        arrowWidth = (int) (12 * density);
        radius = 4 * density;
        fill.setColor(0xE6333333);
        basePadding = new int[]{getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()};
        setWillNotDraw(false);
    }

    @Override
    public void setArrowDirection(ArrowDirection direction) {
        this.direction = direction;
        // room for the arrow on its side
        setPadding(basePadding[0] + (direction == ArrowDirection.Left ? arrowHeight : 0),
                basePadding[1] + (direction == ArrowDirection.Up ? arrowHeight : 0),
                basePadding[2] + (direction == ArrowDirection.Right ? arrowHeight : 0),
                basePadding[3] + (direction == ArrowDirection.Down ? arrowHeight : 0));
        invalidate();
    }

    @Override
    public void setArrowPosition(int position) {
        arrowPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        RectF body = new RectF(direction == ArrowDirection.Left ? arrowHeight : 0, direction == ArrowDirection.Up ? arrowHeight : 0,
                w - (direction == ArrowDirection.Right ? arrowHeight : 0), h - (direction == ArrowDirection.Down ? arrowHeight : 0));
        canvas.drawRoundRect(body, radius, radius, fill);
        boolean vertical = direction == ArrowDirection.Up || direction == ArrowDirection.Down;
        float along = arrowPosition >= 0 ? arrowPosition : (vertical ? w : h) / 2;
        float min = radius + arrowWidth / 2f;
        along = Math.max(min, Math.min(along, (vertical ? w : h) - min));
        float half = arrowWidth / 2f;
        Path arrow = path;
        arrow.reset();
        switch (direction) {
            case Up:
                arrow.moveTo(along - half, body.top);
                arrow.lineTo(along, 0);
                arrow.lineTo(along + half, body.top);
                break;
            case Down:
                arrow.moveTo(along - half, body.bottom);
                arrow.lineTo(along, h);
                arrow.lineTo(along + half, body.bottom);
                break;
            case Left:
                arrow.moveTo(body.left, along - half);
                arrow.lineTo(0, along);
                arrow.lineTo(body.left, along + half);
                break;
            case Right:
                arrow.moveTo(body.right, along - half);
                arrow.lineTo(w, along);
                arrow.lineTo(body.right, along + half);
                break;
            default:
                break;
        }
        arrow.close();
        canvas.drawPath(arrow, fill);
        super.onDraw(canvas);
    }
}

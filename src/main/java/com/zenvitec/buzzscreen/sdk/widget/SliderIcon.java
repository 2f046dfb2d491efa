/*
 * Icon view that tests whether a drag point is near its centre and keeps a selected flag in step
 * with the view's selected state. The Slider calls onDragStart, then onDragLocation for each move,
 * then onDragEnd, or cancelSelection followed by onDragEnd. onDragEnd calls the listener only if
 * the icon is still selected, and the icon stays disabled outside a drag.
 */
package com.zenvitec.buzzscreen.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class SliderIcon extends ImageView {

    public interface OnSelectListener {
        void onSelect();
    }

    private OnSelectListener onSelectListener;
    /**
     * Centre in the parent's parent coordinates, set in onLayout, so it can be compared with touch
     * points taken in that view.
     */
    int centerX;
    int centerY;
    private boolean isSelected;

    public SliderIcon(Context context) {
        super(context);
        init();
    }

    public SliderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SliderIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private boolean intersects(int x, int y, int radius) {
        // The distance is truncated to an int before the test: with width 80 and radius 60, a
        // point 99.9 px away counts and one 100 px away does not.
        int distance = (int) Math.sqrt(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2));

        return distance < getWidth() / 2 + radius;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        centerX = ((View) getParent()).getLeft() + getLeft() + getWidth() / 2;
        centerY = ((View) getParent()).getTop() + getTop() + getHeight() / 2;
    }

    void cancelSelection() {
        setSelected(false);
        isSelected = false;
    }

    void onDragEnd() {
        if (isSelected) {
            if (onSelectListener != null) {
                onSelectListener.onSelect();
            }
            cancelSelection();
        }

        setEnabled(false);
    }

    boolean onDragLocation(int x, int y, int hitRadius) {
        // Returns false only when the point is outside and the icon was not selected; leaving a
        // selected icon deselects it and still returns true.
        boolean intersects = true;
        if (intersects(x, y, hitRadius)) {
            if (!isSelected) {
                isSelected = true;
                setSelected(true);
            }
        } else {
            if (isSelected) {
                isSelected = false;
                setSelected(false);
            } else {
                intersects = false;
            }
        }

        invalidate();
        return intersects;
    }

    void onDragStart() {
        setSelected(false);
        setEnabled(true);
    }

    void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }
}

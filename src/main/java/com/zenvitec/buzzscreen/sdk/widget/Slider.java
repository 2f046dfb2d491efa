/*
 * Draws a draggable pointer centred at the top of the view, with two icon-and-label groups below
 * it, one radius to the left and one to the right of the pointer's centre. onSizeChanged fixes the
 * pointer rectangle and its centre, which onLayout uses to place both groups and drawPointer uses
 * to place the drag drawable. A touch that starts on the pointer begins a drag, and each move is
 * passed to the two SliderIcon children, which mark themselves selected when the finger comes
 * close. On release the selected icon calls its listener.
 */
package com.zenvitec.buzzscreen.sdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.buzzscreen.sdk.R;

public class Slider extends FrameLayout {
    LinearLayout leftLayout;
    SliderIcon leftIcon;
    TextView leftText;
    LinearLayout rightLayout;
    SliderIcon rightIcon;
    TextView rightText;

    /**
     * Filled in onFinishInflate as left then right; the dispatch loops visit them in that order,
     * so the left icon wins when both are hit.
     */
    private SliderIcon[] coverIcons = new SliderIcon[2];
    /**
     * Index into coverIcons of the icon last reported as hit in this drag, or -1 when none; reset
     * at drag end.
     */
    private int selectedIconIndex = -1;

    private static final int STATUS_IDLE = 0;
    private static final int STATUS_DRAG = 1;
    private static final int STATUS_SELECT = 2;

    /**
     * Idle draws the resting pointer and drag draws the pointer under the finger; select draws no
     * pointer, since drawPointer has no case for it.
     */
    private int mStatus = STATUS_IDLE;

    private float touchX;
    private float touchY;
    private int baseAlignX;
    private int baseAlignY;
    private Rect pointerRect;
    private Drawable pointer;
    private Drawable pointerDrag;
    /**
     * Horizontal distance in pixels from the pointer's centre to each icon's centre, read from the
     * radius attribute; 0 when that attribute is missing.
     */
    private int radius;

    private int mMarginTouchY = 0;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public Slider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Lets children draw outside their own bounds, so icon drawables larger than their
        // laid-out box are not cut off.
        setClipChildren(false);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.slider, this);

        leftLayout = (LinearLayout) findViewById(R.id.slider_left_layout);
        leftIcon = (SliderIcon) findViewById(R.id.slider_left_icon);
        leftText = (TextView) findViewById(R.id.slider_left_text);
        rightLayout = (LinearLayout) findViewById(R.id.slider_right_layout);
        rightIcon = (SliderIcon) findViewById(R.id.slider_right_icon);
        rightText = (TextView) findViewById(R.id.slider_right_text);

        // Without attributes the pointer drawables stay null and radius stays 0.
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Slider, 0, 0);

            pointer = typedArray.getDrawable(R.styleable.Slider_pointer);
            pointerDrag = typedArray.getDrawable(R.styleable.Slider_pointer_drag);
            radius = typedArray.getDimensionPixelSize(R.styleable.Slider_radius, 0);

            leftIcon.setImageDrawable(typedArray.getDrawable(R.styleable.Slider_left_icon));
            rightIcon.setImageDrawable(typedArray.getDrawable(R.styleable.Slider_right_icon));

            typedArray.recycle();
        }

        // 150dp converted to pixels for the screen density, for example 450 px at density 3.
        mMarginTouchY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawPointer(canvas);
    }

    private void drawPointer(Canvas canvas) {
        switch (mStatus) {
            case STATUS_IDLE:
                // These bounds are also what touchedInPointer reads through getBounds, so the
                // pointer must have been drawn idle once before a touch can hit it.
                pointer.setBounds(pointerRect);
                pointer.draw(canvas);
                break;
            case STATUS_DRAG:
                // Centres the drag drawable on the finger, then clamps it inside the view: with
                // width 1080 and a 120 px drawable, a touch at x=20 gives -40, clamped to 0, and
                // x=1070 gives 1010, clamped to 960.
                int dragPointerLeft = (int) (touchX - pointerDrag.getIntrinsicWidth() / 2);
                if (dragPointerLeft < 0) {
                    dragPointerLeft = 0;
                } else if (dragPointerLeft + pointerDrag.getIntrinsicWidth() > getWidth()) {
                    dragPointerLeft = getWidth() - pointerDrag.getIntrinsicWidth();
                }

                // The drawable's top, so its center stays on the pointer's center line.
                int dragPointerTop = baseAlignY - pointerDrag.getIntrinsicHeight() / 2;

                pointerDrag.setBounds(dragPointerLeft, dragPointerTop, dragPointerLeft + pointerDrag.getIntrinsicWidth(), dragPointerTop + pointerDrag.getIntrinsicHeight());
                pointerDrag.draw(canvas);
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverIcons[0] = leftIcon;
        coverIcons[1] = rightIcon;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the lower half of the pointer is counted, since the icons are centred on the
        // pointer's centre line and overlap its upper half.
        int pointerHeight = pointer.getIntrinsicHeight() / 2;

        // height of the taller layout below its icon's center
        int iconHeight = Math.max(leftLayout.getMeasuredHeight() - leftIcon.getMeasuredHeight() / 2,
                                  rightLayout.getMeasuredHeight() - rightIcon.getMeasuredHeight() / 2);

        // Example: a 120 px pointer, a 200 px left layout with an 80 px icon and a 180 px right
        // layout with an 80 px icon give 60 + max(160, 140) = 220 px.
        setMeasuredDimension(getMeasuredWidth(), pointerHeight + iconHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Puts the left icon's centre radius pixels left of the pointer's centre: baseAlignX 540,
        // radius 300 and an 80 px icon give a left edge of 200.
        int leftOffset = (baseAlignX - radius) - leftIcon.getMeasuredWidth() / 2;

        int leftIconY = baseAlignY - leftIcon.getMeasuredHeight() / 2;

        int leftTopMargin = ((LinearLayout.LayoutParams) leftText.getLayoutParams()).topMargin;
        // The group is as tall as icon, top margin and label together, but only as wide as the
        // icon.
        int layoutHeight = leftIcon.getMeasuredHeight() + leftText.getMeasuredHeight() + leftTopMargin;

        leftLayout.layout(leftOffset, leftIconY, leftOffset + leftIcon.getMeasuredWidth(), leftIconY + layoutHeight);

        // Mirror of the left side: the same numbers give a left edge of 540 + 300 - 40 = 800.
        int rightOffset = (baseAlignX + radius) - rightIcon.getMeasuredWidth() / 2;
        int rightIconY = baseAlignY - rightIcon.getMeasuredHeight() / 2;

        int rightTopMargin = ((LinearLayout.LayoutParams) rightText.getLayoutParams()).topMargin;
        layoutHeight = rightIcon.getMeasuredHeight() + rightText.getMeasuredHeight() + rightTopMargin;

        rightLayout.layout(rightOffset, rightIconY, rightOffset + rightIcon.getMeasuredWidth(), rightIconY + layoutHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The pointer is centred horizontally and touches the top edge: width 1080 and a 120x120
        // pointer give the rectangle 480,0 to 600,120 and a centre of 540,60.
        int pointerX = (w - pointer.getIntrinsicWidth()) / 2;
        int pointerY = 0;

        pointerRect = new Rect(pointerX, pointerY, pointerX + pointer.getIntrinsicWidth(), pointerY + pointer.getIntrinsicHeight());
        baseAlignY = pointerRect.centerY();
        baseAlignX = pointerRect.centerX();
    }

    private boolean touchedInPointer(int x, int y) {
        return pointer.getBounds().contains(x, y);
    }

    /**
     * Enables both icons for the drag and switches to the drag drawable; the touch point is not
     * used.
     */
    private void dispatchDragStartEvent(int touchX, int touchY) {
        for (SliderIcon icon : coverIcons) {
            icon.onDragStart();
        }

        mStatus = STATUS_DRAG;
        invalidate();
    }

    private void dispatchDragLocation(int x, int y) {
        boolean intersected;

        for (int k = 0; k < coverIcons.length; k++) {
            // The hit radius is half the pointer width, so an icon counts as hit once the finger
            // is within half the icon's width plus that amount of its centre.
            intersected = coverIcons[k].onDragLocation(x, y, pointerRect.width() / 2);

            if (intersected) {
                mStatus = STATUS_SELECT;
                // Moving straight from one icon onto the other clears the old one's selection, so
                // only one fires on release.
                if (selectedIconIndex > -1 && selectedIconIndex != k) {
                    coverIcons[selectedIconIndex].cancelSelection();
                }

                selectedIconIndex = k;
                invalidate();
                // Stops at the first hit, so the right icon is not checked while the left one
                // reports a hit.
                return;
            } else {
                // A miss sets drag state, but a later hit in the same loop overrides it.
                mStatus = STATUS_DRAG;
                invalidate();
            }
        }
    }

    private void dispatchDragEnd(int x, int y) {
        for (SliderIcon icon : coverIcons) {
            icon.onDragEnd();
        }

        // Reset after every icon has had onDragEnd, so any listener has already fired.
        selectedIconIndex = -1;
        mStatus = STATUS_IDLE;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;

        touchX = event.getX();
        touchY = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // If the down event is not consumed, Android sends no later events of that gesture
                // here, so move and up are only seen for drags that began on the pointer.
                if (touchedInPointer((int) touchX, (int) touchY)) {
                    dispatchDragStartEvent((int) touchX, (int) touchY);
                } else {
                    consumed = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                dispatchDragLocation((int) touchX, (int) touchY);
                break;

            case MotionEvent.ACTION_UP:
                // The final position is applied first, so releasing over an icon selects it and
                // onDragEnd then fires its listener.
                dispatchDragLocation((int) touchX, (int) touchY);
                dispatchDragEnd((int) touchX, (int) touchY);
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag is no release: the selection is dropped first, so no listener
                // fires, and the pointer goes back to idle.
                for (SliderIcon icon : coverIcons) {
                    icon.cancelSelection();
                }
                dispatchDragEnd((int) touchX, (int) touchY);
                invalidate();
                break;

            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    public void setLeftOnSelectListener(SliderIcon.OnSelectListener onSelectListener) {
        leftIcon.setOnSelectListener(onSelectListener);
    }

    public void setRightOnSelectListener(SliderIcon.OnSelectListener onSelectListener) {
        rightIcon.setOnSelectListener(onSelectListener);
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public void setLeftIcon(Drawable drawable) {
        leftIcon.setImageDrawable(drawable);
    }

    public void setRightIcon(Drawable drawable) {
        rightIcon.setImageDrawable(drawable);
    }
}

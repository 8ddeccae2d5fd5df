// Stands in for Android-PickerView's (wheelview) WheelView: a View that draws the adapter's items as a
// vertical wheel around the selected one, scrolls by touch drag (optionally wrapping around), settles on
// the nearest item and reports it to the OnItemSelectedListener.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private ArrayWheelAdapter<?> adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private int selectedItem;
    private boolean cyclic = true;
    private int gravity = Gravity.CENTER;

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    private final float padding;

    /** Finger travel since the drag began, in pixels (positive = dragged down). */
    private float dragOffset;
    private float lastY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        centerPaint.setTextSize(textSize);
        centerPaint.setColor(0xFF2A2A2A);
        outerPaint.setTextSize(textSize * 0.9f);
        outerPaint.setColor(0xFFA8A8A8);
        dividerPaint.setColor(0xFFD5D5D5);
        dividerPaint.setStrokeWidth(1f);
        itemHeight = textSize * 2.2f;
        padding = textSize * 0.5f;
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setCurrentItem(int currentItem) {
        this.selectedItem = currentItem;
        this.dragOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        int count = count();
        if (count == 0) {
            return 0;
        }
        return Math.max(0, Math.min(selectedItem, count - 1));
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /** The adapter index shown at the given step from the selection, or -1 if there is none there. */
    private int indexAt(int step) {
        int count = count();
        if (count == 0) {
            return -1;
        }
        int index = getCurrentItem() + step;
        if (cyclic) {
            return ((index % count) + count) % count;
        }
        return index >= 0 && index < count ? index : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize((int) (itemHeight * VISIBLE_ITEMS), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Items are drawn as flat rows here; the library's WheelView squeezes the rows above and below
     * the centre so the wheel looks curved.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(0, top, getWidth(), top, dividerPaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, dividerPaint);
        if (count() == 0) {
            return;
        }
        int shift = Math.round(dragOffset / itemHeight);
        float rest = dragOffset - shift * itemHeight;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int step = -half; step <= half; step++) {
            int index = indexAt(step - shift);
            if (index < 0) {
                continue;
            }
            String text = String.valueOf(adapter.getItem(index));
            float y = centerY + step * itemHeight + rest;
            Paint paint = step == 0 ? centerPaint : outerPaint;
            float baseline = y - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(text, textX(text, paint), baseline, paint);
        }
    }

    private float textX(String text, Paint paint) {
        float textWidth = paint.measureText(text);
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                return padding;
            case Gravity.RIGHT:
                return getWidth() - padding - textWidth;
            default:
                return (getWidth() - textWidth) / 2f;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || count() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                dragOffset = 0;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset += event.getY() - lastY;
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(dragOffset) < itemHeight / 4f) {
                    // A tap on an item above or below the centre brings that item to the centre.
                    dragOffset = (getHeight() / 2f - event.getY());
                }
                // Release settles on the nearest item at once in this stub; the library's
                // WheelView instead flings with the finger's speed and smooth-scrolls into place.
                settle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Moves the selection to the item nearest the drag and reports it if it changed. */
    private void settle() {
        int shift = Math.round(dragOffset / itemHeight);
        dragOffset = 0;
        int before = getCurrentItem();
        int count = count();
        int target = before - shift;
        if (cyclic) {
            target = ((target % count) + count) % count;
        } else {
            target = Math.max(0, Math.min(target, count - 1));
        }
        selectedItem = target;
        invalidate();
        // The listener is called synchronously here; the library posts its report with a short
        // delay once scrolling stops.
        if (target != before && onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(target);
        }
    }
}

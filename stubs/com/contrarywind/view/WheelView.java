// Stand-in for Android-PickerView's WheelView, written for this project from its callers: a vertical wheel that
// shows the adapter's items centred, highlights the current one, and scrolls/flings with a touch drag; when it
// settles on a new item the listener is told the index.
package com.contrarywind.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.OverScroller;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;

/**
 * Items are drawn flat and evenly spaced, and the wheel never loops. The library's WheelView draws
 * its items on a curved wheel and can be set to cycle.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 7;
    private static final float LINE_SPACING = 2.0f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private VelocityTracker velocity;
    private WheelAdapter<?> adapter;
    private OnItemSelectedListener listener;
    private float textSizeSp = 18f;
    private int textColorCenter = 0xFF2A2A2A;
    private int textColorOut = 0xFFA8A8A8;
    private int currentItem;
    /** Scroll position in pixels: item i is centred when offset == i * itemHeight(). */
    private float offset;
    private float lastY;
    private boolean settling;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        paint.setTextAlign(Paint.Align.CENTER);
        applyTextSize();
    }

    public WheelAdapter<?> getAdapter() {
        return adapter;
    }

    /** Keeps the current index (clamped to the new items); callers set currentItem afterwards. */
    public void setAdapter(WheelAdapter<?> adapter) {
        this.adapter = adapter;
        setCurrentItem(currentItem);
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects index without telling the listener. */
    public void setCurrentItem(int index) {
        currentItem = clamp(index);
        scroller.forceFinished(true);
        settling = false;
        offset = currentItem * itemHeight();
        invalidate();
    }

    /** Text size in sp. */
    public float getTextSize() {
        return textSizeSp;
    }

    public void setTextSize(float sizeSp) {
        textSizeSp = sizeSp;
        applyTextSize();
        offset = currentItem * itemHeight();
        requestLayout();
        invalidate();
    }

    public void setTextColorCenter(int color) {
        textColorCenter = color;
        invalidate();
    }

    public void setTextColorOut(int color) {
        textColorOut = color;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void applyTextSize() {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics()));
    }

    private float itemHeight() {
        return paint.getTextSize() * LINE_SPACING;
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(index, count() - 1));
    }

    private String label(int index) {
        Object item = adapter.getItem(index);
        if (item instanceof Integer) return String.format("%02d", (Integer) item);
        return String.valueOf(item);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = (int) Math.ceil(itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        int w = (int) Math.ceil(paint.measureText("0000") * 1.5f) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = count();
        if (n == 0) return;
        float itemH = itemHeight();
        float centerY = getHeight() / 2f;
        float cx = getWidth() / 2f;
        int centre = Math.round(offset / itemH);
        paint.setColor(textColorOut);
        paint.setStrokeWidth(1f);
        canvas.drawLine(0, centerY - itemH / 2, getWidth(), centerY - itemH / 2, paint);
        canvas.drawLine(0, centerY + itemH / 2, getWidth(), centerY + itemH / 2, paint);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float baseline = -(fm.ascent + fm.descent) / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = Math.max(0, centre - half); i <= Math.min(n - 1, centre + half); i++) {
            float y = centerY + i * itemH - offset;
            paint.setColor(i == centre ? textColorCenter : textColorOut);
            canvas.drawText(label(i), cx, y + baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) return false;
        if (velocity == null) velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                settling = false;
                lastY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset = Math.max(0, Math.min(offset + lastY - event.getY(), (count() - 1) * itemHeight()));
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocity.computeCurrentVelocity(1000);
                int vy = (int) velocity.getYVelocity();
                velocity.recycle();
                velocity = null;
                settling = true;
                scroller.fling(0, Math.round(offset), 0, -vy, 0, 0, 0, Math.round((count() - 1) * itemHeight()));
                postOnAnimation(settle);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Runs the fling frame by frame, then snaps to the nearest item and reports it when it differs from the current one. */
    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (!settling) return;
            if (scroller.computeScrollOffset()) {
                offset = scroller.getCurrY();
                invalidate();
                postOnAnimation(this);
                return;
            }
            float itemH = itemHeight();
            int target = clamp(Math.round(offset / itemH));
            if (Math.abs(offset - target * itemH) >= 1f) {
                scroller.startScroll(0, Math.round(offset), 0, Math.round(target * itemH - offset), 150);
                postOnAnimation(this);
                return;
            }
            settling = false;
            offset = target * itemH;
            invalidate();
            if (target != currentItem) {
                currentItem = target;
                if (listener != null) listener.onItemSelected(target);
            }
        }
    };
}

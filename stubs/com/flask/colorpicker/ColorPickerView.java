// Stand-in for the QuadFlask colorpicker's ColorPickerView, written for this project from its callers: instead of
// a colour wheel it shows a grid of swatches (hues in three shades, then greys) under a strip with the chosen colour.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    /** Kept for the builder's wheelType call; every type shows the same swatch grid. */
    public enum WHEEL_TYPE {
        FLOWER
    }

    private static final int ROWS = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int columns;
    private int selectedColor;
    private OnColorSelectedListener listener;

    public ColorPickerView(Context context, int initialColor, int columns) {
        super(context);
        this.selectedColor = initialColor;
        this.columns = Math.max(2, columns);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /** Row 0: full hues, 1: light tints, 2: dark shades, 3-4: greys from white to black. */
    private int swatch(int row, int col) {
        if (row >= 3) {
            int i = (row - 3) * columns + col;
            int v = Math.round(255f * (1f - i / (2f * columns - 1f)));
            return Color.rgb(v, v, v);
        }
        float hue = 360f * col / columns;
        float[] hsv = {hue, row == 1 ? 0.4f : 1f, row == 2 ? 0.55f : 1f};
        return Color.HSVToColor(hsv);
    }

    private float cellSize() {
        return (float) getWidth() / columns;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        if (w == 0) w = (int) (300 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(w, (int) ((float) w / columns * (ROWS + 1)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellSize();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selectedColor);
        canvas.drawRect(0, 0, getWidth(), cell * 0.8f, paint);
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < columns; c++) {
                paint.setColor(swatch(r, c));
                canvas.drawRect(c * cell + 2, (r + 1) * cell + 2, (c + 1) * cell - 2, (r + 2) * cell - 2, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float cell = cellSize();
            int row = (int) (event.getY() / cell) - 1;
            int col = (int) (event.getX() / cell);
            if (row >= 0 && row < ROWS && col >= 0 && col < columns) {
                selectedColor = swatch(row, col);
                invalidate();
                if (listener != null) listener.onColorSelected(selectedColor);
            }
        }
        return true;
    }
}

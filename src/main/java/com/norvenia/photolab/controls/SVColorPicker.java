/*
 * One hsv array is shared by drawing, touches and setColor: touches write saturation and value,
 * setColor writes all three, and changeColor repaints the hue layer and tells the listener only
 * when the colour differs.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Saturation and value square for one hue: saturation grows to the right, value to the top. A
 * touch picks the colour under it; setColor takes hue, saturation and value from a colour.
 * Either way the listener hears the new colour.
 */
public class SVColorPicker extends View {

    private final float[] hsv = new float[]{0f, 1f, 1f};
    private final Paint huePaint = new Paint();
    private final Paint saturationPaint = new Paint();
    private final Paint valuePaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float markerRadius;
    private int color = Color.RED;
    private OnIntValueListener listener;

    public SVColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Ring radius 6 dp with a stroke a third of that, 2 dp.
        markerRadius = 6 * context.getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(markerRadius / 3);
    }

    public void setOnColorChangeListener(OnIntValueListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        // The hue comes from the colour as well, so the square switches to that colour's hue.
        Color.colorToHSV(color, hsv);
        changeColor(Color.HSVToColor(hsv));
    }

    private void changeColor(int newColor) {
        // The base layer is always the pure hue at full saturation and value, whatever point is
        // picked.
        huePaint.setColor(Color.HSVToColor(new float[]{hsv[0], 1f, 1f}));
        invalidate();
        if (newColor != color) {
            color = newColor;
            if (listener != null) {
                listener.onIntValueChanged(newColor);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // White fading to transparent from left to right lightens the left edge to saturation 0;
        // transparent to black from top to bottom darkens toward value 0 at the bottom.
        saturationPaint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        valuePaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        canvas.drawRect(0, 0, w, h, huePaint);
        canvas.drawRect(0, 0, w, h, saturationPaint);
        canvas.drawRect(0, 0, w, h, valuePaint);

        // The ring is white on dark colours and black on light ones.
        markerPaint.setColor(hsv[2] < 0.5f ? Color.WHITE : Color.BLACK);
        // Saturation 0.25 and value 0.75 on a 200×200 square put the ring at (50, 50).
        canvas.drawCircle(hsv[1] * w, (1f - hsv[2]) * h, markerRadius, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int w = getWidth();
        final int h = getHeight();
        // Without a size the touch is refused, which also avoids dividing by zero.
        if (w <= 0 || h <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Clamping keeps saturation and value within 0 to 1 when a drag leaves the square.
                hsv[1] = Math.min(Math.max(event.getX() / w, 0f), 1f);
                hsv[2] = 1f - Math.min(Math.max(event.getY() / h, 0f), 1f);
                changeColor(Color.HSVToColor(hsv));
                return true;
            default:
                return true;
        }
    }
}

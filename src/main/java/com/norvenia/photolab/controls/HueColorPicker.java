/*
 * Keeps saturation and value at 1 and changes only the hue, which places the marker and gives the
 * reported colour; setColor and touches both go through changeHue.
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
 * Vertical hue strip, hue 0 at the top to 360 at the bottom. setColor takes the hue of a colour; a
 * touch picks the hue under it, and the listener hears it as the fully saturated, bright colour of
 * that hue.
 */
public class HueColorPicker extends View {

    private final float[] hsv = new float[]{0f, 1f, 1f};
    private final Paint stripPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.RED;
    private OnIntValueListener listener;

    public HueColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangeListener(OnIntValueListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        final float[] given = new float[3];
        // Only the hue of the given colour is kept; its saturation and value are dropped.
        Color.colorToHSV(color, given);
        changeHue(given[0]);
    }

    private void changeHue(float hue) {
        hsv[0] = hue;
        // The marker is redrawn even when the colour is unchanged, since hue 0 and 360 give the
        // same red at opposite ends.
        invalidate();
        final int newColor = Color.HSVToColor(hsv);
        // The listener hears only a changed colour; color starts as red, matching hue 0, so no
        // call comes before a real change.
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
        // Seven stops at hues 0, 60, ..., 360, evenly spaced as the positions are null, so hue x
        // lies at x / 360 of the height, the same mapping onDraw and touches use.
        final int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
        }
        stripPaint.setShader(new LinearGradient(0, 0, 0, h, colors, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        canvas.drawRect(0, 0, w, h, stripPaint);

        final float y = hsv[0] / 360f * h;
        markerPaint.setColor(Color.BLACK);
        // The box is four stroke widths tall, centred on the hue's row.
        canvas.drawRect(0, y - 2 * markerPaint.getStrokeWidth(), w, y + 2 * markerPaint.getStrokeWidth(), markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int h = getHeight();
        if (h <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            // On a 300-pixel strip a touch at y = 150 picks hue 180; touches past either edge
            // clamp to 0 or 360.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The bottom edge is hue 360, the same red as the top.
                changeHue(Math.min(Math.max(event.getY() / h, 0f), 1f) * 360f);
                return true;
            default:
                // Up and cancel are consumed without a change.
                return true;
        }
    }
}

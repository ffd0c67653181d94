/*
 * Describes a text overlay, with its string, size, color and font, on top of the scale, rotation
 * and center held in the inherited transform. It can also burn a set of such stickers into a
 * bitmap. Stickers are created directly or rebuilt from a Parcel, which must read fields in
 * exactly the order writeToParcel writes them. Drawing goes through StickerBorderDrawable, and
 * paints come from one static base that is copied for each use, so callers never change it.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.controls.StickerBorderDrawable;
import com.norvenia.photolab.models.SizedTransformData;
import com.norvenia.photolab.models.SizedTransformView;
import com.norvenia.photolab.models.TransformData;
import com.norvenia.photolab.models.TransformView;

public class TextSticker extends TransformView implements Parcelable {

    public static final String SIMPLE_NAME = TextSticker.class.getSimpleName();

    public static final String NAME = TextSticker.class.getName();

    private String text;
    private int fontId;
    private float textSize;
    private int textColor;

    /**
     * default color is (alpha 255, blue 122, green 42, red 1) aka bluish
     */
    public static final int DEFAULT_COLOR = Color.argb(255, 1, 42, 122);

    /**
     * Starts as NONE and is not written to the parcel, so a restored sticker is always NONE.
     */
    private TextSticker.State state = TextSticker.State.NONE;

    /**
     * Dithering, anti-aliasing, bitmap filtering, and linear and subpixel text, for smooth scaled
     * text.
     */
    private static final Paint BASE_PAINT = new Paint(Paint.DITHER_FLAG
            | Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
            | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    static public enum State {
        NONE,
        FOCUSE,
        MOVE,
        GROW_AND_ROTATE;
    }

    protected TextSticker(final Parcel in) {
        // Reads text, size, color and font id, then the transform, matching writeToParcel; blank
        // text in the parcel makes this throw.
        this(in.readString(), in.readFloat(), in.readInt(), in.readInt(),
                in.<TransformData> readParcelable(TransformData.class
                        .getClassLoader()));
    }

    public TextSticker(final String text, final float textSize, final int textColor,
                       final int fontId, final float scale, final float rotation, final float centerX, final float centerY) {
        this(text, textSize, textColor, fontId, new TransformData(scale, rotation, centerX, centerY));
    }

    public TextSticker(final String text, final float textSize, final int textColor,
                       final int fontId, final TransformData transformData) {
        super(transformData);
        // Blank text is refused here before any field is set, as it is in setText.
        if (isBlank(text)) {
            throw new IllegalArgumentException("Text is empty!");
        }

        this.text = text;
        this.textSize = textSize;
        this.textColor = textColor;
        this.fontId = fontId;
    }

    /**
     * Returns the largest whole-number size at which text fits in w by h, growing from 1 in steps
     * of 1: if 13 fits and 14 is too wide, it returns 13. Invalid input returns 0, as does text
     * that is too big even at size 1.
     */
    public static float fitTextSize(Paint p, String text, float w, float h) {
        float size = 0;

        if (text == null || text.length() <= 0 || p == null || w <= 0 || h <= 0) {
            return size;
        }

        do {
            // The paint is changed in place and is left one step above the returned size.
            p.setTextSize(++size);
            final float textWidth = p.measureText(text, 0, text.length());
            final Paint.FontMetrics fm = p.getFontMetrics();
            // Height runs from the top font metric to the bottom one.
            final float textHeight = Math.abs(fm.top) + Math.abs(fm.bottom);

            if (textWidth > w || textHeight > h) {
                return size - 1;
            }
        } while (true);
    }

    /**
     * Draws text with transformation on the specified image.
     *
     * @param context used to create the sticker drawables
     */
    public static void drawStickers(final Context context, final Bitmap bmp, final TextSticker[] stickers) {

        // With no stickers there is nothing to draw, and the bitmap is not checked.
        if (stickers == null || stickers.length <= 0) {
            return;
        }

        // Canvas drawing needs a live mutable bitmap with a positive size.
        if (bmp == null || bmp.isRecycled() || !bmp.isMutable() || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) {
            throw new IllegalArgumentException("Invalid image!");
        }

        final Canvas canvas = new Canvas(bmp);
        // One view sized from the bitmap is shared by all stickers. They are drawn in array order,
        // so later stickers cover earlier ones.
        final SizedTransformData sizedTransformViewData = new SizedTransformData(0, 0, bmp.getWidth(), bmp.getHeight(), bmp.getWidth(), bmp.getHeight(), 1, 0, 0.5f, 0.5f);
        SizedTransformView view = sizedTransformViewData.toSizedView();

        for (TextSticker sticker : stickers) {
            StickerBorderDrawable drawable = new StickerBorderDrawable(context, sticker, view);

            drawable.updateTextPath();
            drawable.draw(canvas);
        }
    }

    /**
     * @return true if the passed in parameter is null or consists only of whitespaces
     */
    public static boolean isBlank(final String s) {
        // trim removes leading and trailing characters at or below U+0020, so " \t" counts as
        // blank.
        return (s == null) || (s.trim().length() <= 0);
    }

    /**
     * @return a copy of the static base Paint.
     */
    public static Paint copyBasePaint() {
        // The copy constructor copies flags and settings, so callers may change the result without
        // touching BASE_PAINT.
        return new Paint(BASE_PAINT);
    }

    /**
     * A new paint is created every time.
     *
     * @return new paint configured with text's settings
     */
    public Paint createPaint(Context context) {
        Paint paint = copyBasePaint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTypeface(FontLoader.getTypeface(context, fontId));
        return paint;
    }

    public State getState() {
        return state;
    }

    public void setScale(float scale) {
        transform.setScale(scale);
    }

    public void setPosition(float x, float y) {
        transform.setCenter(x, y);
    }

    public void setTextColor(final int color) {
        // A fully transparent color is refused: 0x00FFFFFF throws, and 0x01000000 is accepted.
        if (Color.alpha(color) == 0) {
            throw new IllegalArgumentException("Invisible text!");
        }
        textColor = color;
    }

    public void setState(final State state) {
        this.state = state;
    }

    public void setText(final String text) {
        if (isBlank(text)) {
            throw new IllegalArgumentException("Text is empty!");
        }
        this.text = text;
    }

    /**
     * Adds the given angle to this Text's rotation.
     *
     * @param degrees the angle to rotate by, in degrees
     */
    public void rotateBy(final float degrees) {
        // The sum is handed to the transform without normalizing here, so 350 plus 20 passes 370.
        transform.setRotation(transform.getRotation() + degrees);
    }

    /**
     * @param fontId font id
     */
    public void setFontId(int fontId) {
        this.fontId = fontId;
    }

    /**
     * @return true if the state is not NONE
     */
    public boolean isActive() {
        // FOCUSE, MOVE and GROW_AND_ROTATE all count as active.
        return !TextSticker.State.NONE.equals(state);
    }

    /**
     * @return text
     */
    public String getText() {
        return text;
    }

    public float getTextSize() {
        return textSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getFontId() {
        return fontId;
    }

    @Override
    public void writeToParcel(final Parcel dst, final int flags) {
        // The order must match the Parcel constructor: text, size, color, font id, then the
        // transform.
        dst.writeString(text);
        dst.writeFloat(textSize);
        dst.writeInt(textColor);
        dst.writeInt(fontId);
        dst.writeParcelable(transform, flags);
    }

    public static final Creator<TextSticker> CREATOR = new TextStickerCreator();
}

/*
 * Extends the scale, rotation and center transform with a photo's unscaled size and an x and y
 * range. Scaled width and height are base size times scale, recomputed whenever the base size or
 * the scale is set, and each range's length and midpoint are recomputed from its sorted ends. Only
 * base sizes and range ends are parcelled after the parent's values; derived values are rebuilt on
 * read. toSizedView hands out a read-only view over this same object.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;

public class SizedTransformData extends TransformData
{
    public               static  final    String className = SizedTransformData.class.getName();
    public               static  final    Creator<SizedTransformData> CREATOR = new SizedTransformDataCreator();

    protected              float    baseWidth;               // Not scaled photo dimension
    protected              float    baseHeight;              // Not scaled photo dimension
    protected              float    scaledWidth;             // Scaled photo dimension
    protected              float    scaledHeight;            // Scaled photo dimension
    /**
     * computeRangeX and computeRangeY store these so that min is never above max.
     */
    protected              float    minX;
    protected              float    minY;
    protected              float    maxX;
    protected              float    maxY;
    protected              float    rangeX;
    protected              float    rangeY;
    protected              float    sizedCenterX;
    protected              float    sizedCenterY;

    /**
     * Base sizes must be set after super has stored the scale: the parent constructor already runs
     * the overridden setScale while base sizes are still 0, which leaves scaled sizes at 0 until
     * the calls below.
     */
    public SizedTransformData( float minX, float minY, float maxX, float maxY, float baseWidth, float baseHeight, float scale, float rotation, float centerX, float centerY )
    {
        super( scale, rotation, centerX, centerY );
        setBaseWidth( baseWidth );
        setBaseHeight( baseHeight );
        computeRangeX( minX, maxX );
        computeRangeY( minY, maxY );
    }

    protected SizedTransformData( Parcel source )
    {
        super( source );

        // Read after the parent's four floats, in writeToParcel's order: base width, base height,
        // minX, minY, maxX, maxY; scaled sizes, ranges and centers are then recomputed rather than
        // read.
        float baseWidth  = source.readFloat();
        float baseHeight = source.readFloat();


        float minX  = source.readFloat();
        float minY  = source.readFloat();
        float maxX  = source.readFloat();
        float maxY  = source.readFloat();

        setBaseWidth( baseWidth );
        setBaseHeight( baseHeight );
        computeRangeX( minX, maxX );
        computeRangeY( minY, maxY );
    }

    public void setBaseWidth( float baseWidth )
    {
        this.baseWidth = baseWidth;
        // Example: a base of 400 at scale 1.5 gives a scaled width of 600.
        this.scaledWidth = this.baseWidth * this.scale;
    }

    public float getBaseWidth()
    {
        return baseWidth;
    }

    public float getScaledWidth()
    {
        return scaledWidth;
    }

    public void setBaseHeight( float baseHeight )
    {
        this.baseHeight    = baseHeight;
        this.scaledHeight  = this.baseHeight * this.scale;
    }

    public float getBaseHeight()
    {
        return baseHeight;
    }

    public float getScaledHeight()
    {
        return scaledHeight;
    }

    @Override
    public void setScale( float scale )
    {
        // The parent throws for a scale of zero or below before the scaled sizes here change.
        super.setScale( scale );

        float currentScale = getScale();

        this.scaledWidth   = this.baseWidth * currentScale;
        this.scaledHeight  = this.baseHeight * currentScale;
    }

    public void setRangeX( float x1, float x2 )
    {
        computeRangeX( x1, x2 );
    }

    /**
     * Sorts the two ends, so (8, 2) gives minX 2, maxX 8, rangeX 6 and sizedCenterX 5; equal ends
     * give a range of 0.
     */
    protected void computeRangeX( float x1, float x2 )
    {
        if( x1 < x2 )
        {
            this.minX = x1;
            this.maxX = x2;
        }
        else
        {
            this.minX = x2;
            this.maxX = x1;
        }
        this.rangeX = this.maxX - this.minX;
        this.sizedCenterX = this.minX + (this.rangeX / 2);
    }

    public void setRangeY( float y1, float y2 )
    {
        computeRangeY( y1, y2 );
    }

    /**
     * Same as computeRangeX for y; equal ends take the else branch, giving minY equal to maxY and
     * a range of 0.
     */
    protected void computeRangeY( float y1, float y2 )
    {
        if( y1 < y2 )
        {
            this.minY = y1;
            this.maxY = y2;
        }
        else
        {
            this.maxY = y1;
            this.minY = y2;
        }
        this.rangeY  = this.maxY - this.minY;
        this.sizedCenterY = this.minY + (this.rangeY / 2);
    }

    public float getRangeX()
    {
        return rangeX;
    }

    public float getRangeY()
    {
        return rangeY;
    }

    public float getSizedCenterX()
    {
        return sizedCenterX;
    }

    public float getSizedCenterY()
    {
        return sizedCenterY;
    }
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The view keeps this object, so later setter calls show through its getters.
     */
    public SizedTransformView toSizedView()
    {
        return new SizedTransformView( this );
    }

    /**
     * Must stay in step with the Parcel constructor: parent values first, then these six floats in
     * this order.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        super.writeToParcel( dest, flags );

        dest.writeFloat( this.baseWidth );
        dest.writeFloat( this.baseHeight );

        dest.writeFloat( this.minX );
        dest.writeFloat( this.minY );

        dest.writeFloat( this.maxX );
        dest.writeFloat( this.maxY );
    }
}

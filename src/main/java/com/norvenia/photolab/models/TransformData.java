/*
 * Holds a scale, a rotation in degrees and a center point in relative 0 to 1 coordinates, with
 * setters that check or normalize each value. The public constructor goes through the setters, so
 * the same rules apply to it. The Parcel constructor reads the four floats back in writeToParcel's
 * order straight into the fields, taking them as written. toView wraps the object in a read-only
 * TransformView.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TransformData implements Parcelable
{
    public static final String    simpleName = TransformData.class.getSimpleName();
    public static final String     className = TransformData.class.getName();
    public static final Creator<TransformData> CREATOR = new TransformDataCreator();

    protected float scale;
    protected float rotation;  // degree
    protected float centerX;   // relative coordinates (0f -> 1f)
    protected float centerY;   // relative coordinates (0f -> 1f)

    public TransformData( float scale, float rotation, float centerX, float centerY )
    {
        setScale( scale );
        setRotation( rotation );
        setCenter( centerX, centerY );
    }

    protected TransformData( Parcel source )
    {
        this.scale = source.readFloat();
        this.rotation = source.readFloat();
        this.centerX = source.readFloat();
        this.centerY = source.readFloat();
    }

    public void setScale( float scale )
    {
        // A scale of zero or below throws, and the stored scale is left unchanged.
        if( scale <= 0 )
        {
            throw new IllegalArgumentException( simpleName + " Error: scale <= 0!" );
        }

        this.scale = scale;
    }
    public void setRotation( float rotation )
    {
        // Java's float remainder keeps the sign of the dividend, so -90 becomes 360 + -90 = 270,
        // and 450 becomes 90.
        this.rotation = (rotation < 0)? (360f + (rotation%360)) : (rotation%360);

    }
    @Override
    public int describeContents()
    {
        return 0;
    }

    public void setCenter( float centerX, float centerY )
    {
        // Both coordinates are checked before either is stored, so a rejected point leaves the
        // previous center in place; 0 and 1 themselves are allowed.
        if( centerX < 0 || centerX > 1 || centerY < 0 || centerY > 1 )
        {
            throw new IllegalArgumentException( simpleName + " Invalid center point relative coordinates!" );
        }

        this.centerX = centerX;
        this.centerY = centerY;
    }

    public float getScale()
    {
        return this.scale;
    }

    public float getRotation()
    {
        return this.rotation;
    }

    public float getCenterX()
    {
        return this.centerX;
    }

    public float getCenterY()
    {
        return this.centerY;
    }

    public TransformView toView()
    {
        return new TransformView( this );
    }

    /**
     * Order must match the Parcel constructor and SizedTransformData, which appends its own floats
     * after these four.
     */
    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeFloat( this.scale );
        dest.writeFloat( this.rotation );
        dest.writeFloat( this.centerX );
        dest.writeFloat( this.centerY );
    }
}

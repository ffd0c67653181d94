/*
 * Read-only facade over a SizedTransformData that adds size, range and center getters to the
 * inherited transform getters. Each getter delegates to the held object, so values track later
 * changes to it.
 */
package com.norvenia.photolab.models;

public class SizedTransformView extends TransformView
{
    public              static  final   String    className = SizedTransformView.class.getName();

    protected               SizedTransformData sized;

    /**
     * Stores the object twice: the parent keeps it as TransformData for the inherited getters, and
     * sized keeps the typed reference the size getters below need.
     */
    protected SizedTransformView( SizedTransformData sized )
    {
        super( sized );

        if( sized == null )
        {
            throw new IllegalArgumentException( "NULL" );
        }

        this.sized = sized;
    }

    public float getBaseWidth()
    {
        return this.sized.getBaseWidth();
    }

    public float getScaledWidth()
    {
        return this.sized.getScaledWidth();
    }

    public float getBaseHeight()
    {
        return this.sized.getBaseHeight();
    }

    public float getScaledHeight()
    {
        return this.sized.getScaledHeight();
    }

    public float getRangeX()
    {
        return this.sized.getRangeX();
    }

    public float getRangeY()
    {
        return this.sized.getRangeY();
    }

    public float getSizedCenterX()
    {
        return this.sized.getSizedCenterX();
    }

    public float getSizedCenterY()
    {
        return this.sized.getSizedCenterY();
    }
}

/*
 * Read-only facade over a TransformData. It keeps a reference, and each getter reads the current
 * value, so later changes to the data show through.
 */
package com.norvenia.photolab.models;

public class TransformView
{
    public              static  final   String   className = TransformView.class.getName();

    protected               TransformData transform;

    /**
     * Rejects null with IllegalArgumentException; protected, so instances come from toView,
     * subclasses or this package.
     */
    protected TransformView( TransformData transform )
    {
        if( transform == null )
        {
            throw new IllegalArgumentException( className + " NULL value!" );
        }

        this.transform = transform;
    }

    public float getScale()
    {
        return this.transform.getScale();
    }

    public float getRotation()
    {
        return this.transform.getRotation();
    }

    public float getCenterX()
    {
        return this.transform.getCenterX();
    }

    public float getCenterY()
    {
        return this.transform.getCenterY();
    }
}

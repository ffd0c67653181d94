/*
 * Copies an array into a new array of a requested length and runtime element type.
 */
package com.norvenia.photolab.utils;

import java.lang.reflect.Array;

public class ArrayUtils
{
    public static <T, U> T[] copyOf(U[] original, int newLength, Class<? extends T[]> newType)
    {
        Object[] copy = (Object) newType == (Object) Object[].class ? new Object[newLength] : (Object [])Array.newInstance(newType.getComponentType(), newLength);

        // Copies the shorter of the two lengths, so a longer result keeps null slots; elements
        // that don't fit the new type make arraycopy throw ArrayStoreException.
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return (T[]) copy;
    }
}

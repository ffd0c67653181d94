/*
 * Adds a final animated flag, set once at construction, to a process method.
 */
package com.norvenia.photo.opeapi.methods;

public abstract class AnimatedMethod extends ProcessMethod
{
  public final boolean animated;

  protected AnimatedMethod(boolean animated)
  {
    this.animated = animated;
  }
}

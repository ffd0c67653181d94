package com.norvenia.photolab.utils;

import java.io.IOException;

/**
 * Thrown when image bounds or pixels cannot be decoded from the input.
 */
public class BitmapUtils$InvalidImageException extends IOException
{
}

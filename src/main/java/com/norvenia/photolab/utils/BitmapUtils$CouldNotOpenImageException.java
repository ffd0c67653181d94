package com.norvenia.photolab.utils;

import java.io.IOException;

/**
 * Being an IOException lets callers handle it with other loader I/O failures.
 */
public class BitmapUtils$CouldNotOpenImageException extends IOException
{}

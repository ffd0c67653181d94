/*
 * Declares an empty package-private class holding no state or behavior.
 */
package com.norvenia.photolab.controls;

class Spare {
}

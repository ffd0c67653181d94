/*
 * A raw Queue type that adds no members of its own.
 */
package com.norvenia.photolab.utils;

import java.util.Queue;

public interface TaskQueue extends Queue {
}

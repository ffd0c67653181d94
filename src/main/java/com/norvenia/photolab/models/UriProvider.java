/*
 * Lets code ask a model for one Uri; CropNRotateModel answers with its source URI.
 */
package com.norvenia.photolab.models;

import android.net.Uri;

public interface UriProvider {
    Uri getUri();
}

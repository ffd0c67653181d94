/*
 * Builds a flat template summary from a Bundle holding a TemplateModel under "template", plus the
 * text extra.
 */
package com.norvenia.photolab.models;

import android.content.Intent;
import android.os.Bundle;

public class TemplateInfo {
    public final long templateId;
    public final String name;
    public final boolean isAnimated;
    public final String text;
    public final String secondaryText;
    public final boolean hasText;

    public TemplateInfo(Bundle args) {
        // A Bundle without this key yields null here, and model.name then throws
        // NullPointerException.
        TemplateModel model = args.getParcelable("template");
        name = model.name;
        templateId = model.templateId;
        isAnimated = model.isAnimated;
        hasText = model.hasText;
        // The text extra is read only for templates with text; otherwise text stays null, and
        // secondaryText is null in every case.
        text = model.hasText ? args.getString(Intent.EXTRA_TEXT) : null;
        secondaryText = null;
    }
}

/*
 * Turns a template step picked by server id into the name and parameter string that
 * ProcessMethod.toXml wraps.
 */
package com.norvenia.photo.opeapi.methods;

import com.norvenia.photo.opeapi.XmlBuilder;

/**
 * A template picked by its server id rather than by name.
 */
public class TemplateMethod extends AnimatedMethod
{
  private final long templateId;

  public TemplateMethod(long templateId, boolean animated)
  {
    super(animated);
    this.templateId = templateId;
  }

  @Override
  protected String getName()
  {
    return "template";
  }

  @Override
  protected String getParams()
  {
    // For example, id 42 that is not animated gives "template_id=42;". The animation parameter is
    // added only when animated is true.
    StringBuilder builder = new StringBuilder("template_id=" + this.templateId + ";");
    if (this.animated)
      builder.append(XmlBuilder.formatParam("animation", this.animated));
    return builder.toString();
  }
}

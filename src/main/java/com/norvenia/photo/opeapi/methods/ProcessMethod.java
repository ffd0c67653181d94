package com.norvenia.photo.opeapi.methods;

/**
 * One step of a processing call. XmlBuilder numbers the steps and wraps each toXml() in a method
 * element.
 */
public abstract class ProcessMethod
{
  protected abstract String getName();

  protected abstract String getParams();

  public String toXml()
  {
    return "  <name>" + getName() + "</name>\n  <params>" + getParams() + "</params>\n";
  }
}

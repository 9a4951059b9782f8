/*
 * Keeps a configuration's settings in a list that may hold duplicate keys; a lookup returns the
 * first match.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The settings of a configuration.
 */
public class PropertyList implements Serializable {

  private static final long serialVersionUID = 1L;

  public ArrayList<Property> properties = new ArrayList<Property>();

  public void addProperty(Property p)
  {
    // The list is a public field and may have been set to null, so it is recreated before adding.
    if(properties == null)
      properties = new ArrayList<Property>();
    properties.add(p);
  }

  /**
   * The first property with this key, or null.
   */
  public Property getProperty(String key)
  {
    if(properties == null || key == null)
      return null;
    for(Property p : properties)
      if(key.equals(p.key))
        return p;
    return null;
  }
}

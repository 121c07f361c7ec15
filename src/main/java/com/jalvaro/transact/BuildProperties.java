/*
 * Reads build metadata from a resource bundle named after this class; it exposes two fixed keys
 * and a key-sorted copy of every entry.
 */
package com.jalvaro.transact;

import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Provides access to the build properties.
 * 
 */
public class BuildProperties {
  private final ResourceBundle bundle;

  public BuildProperties() {
    bundle = ResourceBundle.getBundle(BuildProperties.class.getName());
  }

  public String getFormCenterVersion() {
    return bundle.getString("formcenter.version");
  }

  public String getSvnRevisionNumber() {
    return bundle.getString("revision.number");
  }
  
  /**
   * Copies every key the bundle reports, including keys inherited from parent bundles, into a
   * TreeMap, so iteration follows key order.
   */
  public Map<String, String> getMap() {
    Enumeration<String> keys = bundle.getKeys();
    TreeMap<String, String> propertyMap = new TreeMap<>();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      String value = bundle.getString(key);
      propertyMap.put(key, value);
    }
    return propertyMap;
  }

}

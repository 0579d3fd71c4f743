/*
 * Converts between the native StringList and StringMap containers and Java lists, maps and Android
 * Bundles. Null or empty native inputs yield empty Java collections, and Bundle values are turned
 * into strings before they enter a native map.
 */
package com.m800.msme.impl;

import android.os.Bundle;

import com.m800.msme.jni.MSMEUtils;
import com.m800.msme.jni.StringList;
import com.m800.msme.jni.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class M800Utils
{
  public static List<String> fromStringList(StringList list)
  {
    ArrayList values = new ArrayList();
    if (list != null)
      for (int i = 0; i < list.size(); i++)
      {
        String value = list.get(i);
        values.add(value);
      }
    return values;
  }

  public static Map<String, String> fromStringMap(StringMap stringMap)
  {
    HashMap map = new HashMap();
    if ((stringMap != null) && (!stringMap.empty()))
    {
      // Keys are fetched through MSMEUtils.keys, and each value is then looked up by its key.
      StringList keys = MSMEUtils.keys(stringMap);
      Iterator keyIterator = fromStringList(keys).iterator();
      while (keyIterator.hasNext())
      {
        String key = (String)keyIterator.next();
        map.put(key, stringMap.get(key));
      }
    }
    return map;
  }

  public static StringMap toStringMap(Bundle bundle)
  {
    StringMap stringMap = new StringMap();
    // The bundle must not be null, because its key set is read without a check.
    Iterator<String> keyIterator = bundle.keySet().iterator();
    while (keyIterator.hasNext())
    {
      String key = keyIterator.next();
      Object value = bundle.get(key);
      // Null values are skipped, and any other non-String is converted with String.valueOf, so an
      // Integer 5 becomes "5" and true becomes "true".
      if (value != null)
      {
        if ((value instanceof String))
          stringMap.set(key, (String)value);
        else
          stringMap.set(key, String.valueOf(value));
      }
    }
    return stringMap;
  }
}

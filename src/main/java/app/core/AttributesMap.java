/*
 * Presents SAX element attributes as a read-only Map keyed by qualified name, reading from the
 * wrapped Attributes on every call. Lookups go through getIndex and getValue by name, while keySet
 * and values walk the attributes by index. put, putAll, remove and clear leave the attributes
 * unchanged.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class AttributesMap implements Map {

  private Attributes attributes;

  public AttributesMap(Attributes attributes) {
    this.attributes = attributes;
  }

  @Override
  public void clear() {


  }

  @Override
  public boolean containsKey(Object key) {
    // getIndex returns -1 for an absent name. A key that is not a String throws ClassCastException
    // at the cast.
    return attributes.getIndex((String)key) > -1;
  }

  @Override
  public boolean containsValue(Object value) {
    return values().contains(value);
  }

  @Override
  public Set entrySet() {
    return null;
  }

  @Override
  public Object get(Object key) {
    return attributes.getValue((String)key);
  }

  @Override
  public boolean isEmpty() {
    return attributes.getLength() == 0;
  }

  @Override
  public Set keySet() {

    // Builds a new set on each call, so changes to it never reach the attributes.
    ArrayList keys = new ArrayList();
    for (int i = 0; i < attributes.getLength(); i++) {
      keys.add(attributes.getQName(i));
    }
    return new HashSet(keys);

  }

  @Override
  public Object put(Object key, Object value) {
    return null;
  }

  @Override
  public void putAll(Map t) {

  }

  @Override
  public Object remove(Object key) {
    return null;
  }

  @Override
  public int size() {
    return attributes.getLength();

  }

  @Override
  public Collection values() {

    ArrayList v = new ArrayList();

    for (int i = 0; i < attributes.getLength(); i++) {
      v.add(attributes.getValue(i));

    }
    return v;

  }
}

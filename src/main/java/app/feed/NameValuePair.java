/*
 * A JSON-serializable name/value pair with an extra label, built from maps and written back as
 * JSON.
 */
package app.feed;

import app.core.CollectionUtils;

import app.json.JsonSerializer;
import json.Jsonable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NameValuePair implements Jsonable {
  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  private String name;
  private String label;

  public String getValue() {
    return value;
  }

  private String value;

  /**
   * Each element must be a Map; its "name" and "value" entries fill the pair, and the label stays
   * unset.
   */
  public static ArrayList fromMaps(List fieldList) {
    ArrayList out = new ArrayList(10);

    for(Map m : (List<Map>) fieldList){
      NameValuePair nameValuePair = new NameValuePair();
      nameValuePair.setName((String) m.get("name"));
      nameValuePair.setValue((String) m.get("value"));
      out.add(nameValuePair);
    }

    return out;
  }

  /**
   * The label is left out of the map, so toJson never writes it.
   */
  public Object toMap() {
    return CollectionUtils.mapFromPairs(name, "name", value, "value");
  }

  public void setName(String s) {
    name = s;
  }

  public void setValue(String s) {
    value = s;
  }

  @Override
  public String toJson() {
    return JsonSerializer.serialize(toMap());
  }
}

/*
 * Lazily created singleton listing three weight units, each weighted relative to the first, which
 * has weight 1.
 */
package app.feed;

import java.util.ArrayList;
import java.util.HashMap;

public class WeightUnits {
  private static WeightUnits instance;
  private ArrayList units;
  private HashMap unitsBySymbol;

  public WeightUnits() {

    setUnits(new ArrayList(10));
    setUnitsBySymbol(new HashMap(10));

    addUnit("Troy Ounce", 1, "ozt");
    addUnit("Gram", 0.0321507466, "g");
    addUnit("Kilogram", 32.150746600, "kg");
  }


  public static WeightUnits getInstance() {
    synchronized (WeightUnits.class) {
      if (instance == null) {
        instance = new WeightUnits();
      }
    }

    return instance;
  }

  /**
   * The map is keyed by the third argument, so entries are found under "ozt", "g" and "kg"; a
   * repeated key replaces the map entry while the list keeps both.
   */
  public void addUnit(String symbol, double weight, String name) {
    WeightUnit o = new WeightUnit();
    o.setUnitSymbol(symbol);
    o.setWeight(weight);
    o.setUnitName(name);

    getUnits().add(o);
    getUnitsBySymbol().put(name, o);
  }

  public WeightUnit getSelectedUnit(){
    // Off Android this always looks up "ozt"; a stored key with no matching unit returns null.
    return (WeightUnit) getUnitsBySymbol().get(AppProperties.getStringOrDefault("weight.selected", "ozt"));
  }

  public ArrayList getUnits() {
    return units;
  }

  public HashMap getUnitsBySymbol() {
    return unitsBySymbol;
  }

  public void setUnits(ArrayList units) {
    this.units = units;
  }

  public void setUnitsBySymbol(HashMap unitsBySymbol) {
    this.unitsBySymbol = unitsBySymbol;
  }
}

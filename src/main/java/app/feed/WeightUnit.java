/*
 * Describes one weight unit by two text labels and a weight, of which only the weight has a getter
 * here.
 */
package app.feed;

public class WeightUnit {
  private String unitSymbol;

  public double getWeight() {
    return weight;
  }

  public void setUnitName(String unitName) {
    this.unitName = unitName;
  }

  public void setUnitSymbol(String unitSymbol) {
    this.unitSymbol = unitSymbol;
  }

  public void setWeight(double weight) {
    this.weight = weight;
  }

  private double weight;
  private String unitName;
}

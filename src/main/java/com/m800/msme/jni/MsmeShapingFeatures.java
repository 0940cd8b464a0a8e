/*
 * A two-valued enum pattern with no native lookup, in which the counter numbers both constants.
 * Header is built while swigNext still holds its default 0, so Header is 0 and Padding is 1.
 */
package com.m800.msme.jni;

public final class MsmeShapingFeatures {
  public final static MsmeShapingFeatures Header = new MsmeShapingFeatures("Header");
  public final static MsmeShapingFeatures Padding = new MsmeShapingFeatures("Padding");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * swigToEnum(1) returns Padding through the direct index, and any value outside 0..1 throws
   * IllegalArgumentException.
   */
  public static MsmeShapingFeatures swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MsmeShapingFeatures.class + " with value " + swigValue);
  }

  private MsmeShapingFeatures(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MsmeShapingFeatures(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MsmeShapingFeatures(String swigName, MsmeShapingFeatures swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static MsmeShapingFeatures[] swigValues = { Header, Padding };
  /**
   * This initializer runs after both constants are built, in textual order, and resets the counter
   * to 0 without changing their values.
   */
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

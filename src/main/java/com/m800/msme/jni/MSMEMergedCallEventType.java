/*
 * Maps native merged-call event numbers to Java constants through a class-based enum pattern.
 * Started takes its number from the native library, and each later constant takes the previous
 * number plus one through the shared counter swigNext. swigToEnum turns a number from native code
 * back into its constant, and swigValue goes the other way.
 */
package com.m800.msme.jni;

public final class MSMEMergedCallEventType {
  public final static MSMEMergedCallEventType Started = new MSMEMergedCallEventType("Started", MSMEJNI.MSMEMergedCallEventType_Started_get());
  public final static MSMEMergedCallEventType Ended = new MSMEMergedCallEventType("Ended");
  public final static MSMEMergedCallEventType SwapIn = new MSMEMergedCallEventType("SwapIn");
  public final static MSMEMergedCallEventType SwapOut = new MSMEMergedCallEventType("SwapOut");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the number as an array index first and otherwise scans every constant, throwing when
   * none matches. With Started = N, SwapIn holds N+2, which the direct index finds only when N is
   * 0; in every other case the scan finds it.
   */
  public static MSMEMergedCallEventType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEMergedCallEventType.class + " with value " + swigValue);
  }

  private MSMEMergedCallEventType(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private MSMEMergedCallEventType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEMergedCallEventType(String swigName, MSMEMergedCallEventType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static MSMEMergedCallEventType[] swigValues = { Started, Ended, SwapIn, SwapOut };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

/*
 * Maps native event numbers for a single call inside a merged call to Java constants. Added is
 * read from native code, and Removed, Hold, Unhold and Exited take consecutive numbers after it
 * through the shared counter. swigToEnum converts a native number back into its constant and
 * throws for a number it does not know.
 */
package com.m800.msme.jni;

public final class MSMEMergedSingleCallEventType {
  /**
   * Removed through Exited get Added+1 to Added+4 from swigNext, not from native code.
   */
  public final static MSMEMergedSingleCallEventType Added = new MSMEMergedSingleCallEventType("Added", MSMEJNI.MSMEMergedSingleCallEventType_Added_get());
  public final static MSMEMergedSingleCallEventType Removed = new MSMEMergedSingleCallEventType("Removed");
  public final static MSMEMergedSingleCallEventType Hold = new MSMEMergedSingleCallEventType("Hold");
  public final static MSMEMergedSingleCallEventType Unhold = new MSMEMergedSingleCallEventType("Unhold");
  public final static MSMEMergedSingleCallEventType Exited = new MSMEMergedSingleCallEventType("Exited");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The fast path checks that the slot at that index really holds this value before returning it,
   * because the values can start above 0.
   */
  public static MSMEMergedSingleCallEventType swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEMergedSingleCallEventType.class + " with value " + swigValue);
  }

  private MSMEMergedSingleCallEventType(String swigName) {
    this.swigName = swigName;
    // Post-increment stores the current counter, then advances it for the next constant.
    this.swigValue = swigNext++;
  }

  private MSMEMergedSingleCallEventType(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEMergedSingleCallEventType(String swigName, MSMEMergedSingleCallEventType swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Built after all five constants exist, in the same order as their numbering.
   */
  private static MSMEMergedSingleCallEventType[] swigValues = { Added, Removed, Hold, Unhold, Exited };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

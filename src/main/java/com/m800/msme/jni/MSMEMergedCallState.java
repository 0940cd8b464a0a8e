/*
 * Maps native merged-call state numbers to Java constants. Only Unknown is read from native code,
 * and the following constants count upward from it through swigNext. swigToEnum resolves a native
 * number back to its constant.
 */
package com.m800.msme.jni;

public final class MSMEMergedCallState {
  public final static MSMEMergedCallState Unknown = new MSMEMergedCallState("Unknown", MSMEJNI.MSMEMergedCallState_Unknown_get());
  public final static MSMEMergedCallState Idle = new MSMEMergedCallState("Idle");
  public final static MSMEMergedCallState Merged = new MSMEMergedCallState("Merged");
  public final static MSMEMergedCallState Merged_onhold = new MSMEMergedCallState("Merged_onhold");
  public final static MSMEMergedCallState Terminating = new MSMEMergedCallState("Terminating");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * The direct index works only when the values start at 0; otherwise the loop finds the match,
   * and an unmatched number throws IllegalArgumentException.
   */
  public static MSMEMergedCallState swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MSMEMergedCallState.class + " with value " + swigValue);
  }

  private MSMEMergedCallState(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Resets swigNext so that the following constants continue from this native value. Unknown = N
   * makes Idle N+1 and Terminating N+4.
   */
  private MSMEMergedCallState(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private MSMEMergedCallState(String swigName, MSMEMergedCallState swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Listed in declaration order, so the index equals the value whenever the native start is 0.
   */
  private static MSMEMergedCallState[] swigValues = { Unknown, Idle, Merged, Merged_onhold, Terminating };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}

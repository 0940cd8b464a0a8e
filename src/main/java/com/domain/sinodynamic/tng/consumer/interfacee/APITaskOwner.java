/*
 * Deprecated marker interface with no members to implement.
 */
package com.domain.sinodynamic.tng.consumer.interfacee;

@Deprecated
public interface APITaskOwner
{

}

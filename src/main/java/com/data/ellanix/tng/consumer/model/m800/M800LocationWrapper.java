/*
 * Declares an empty class with no fields or methods.
 */
package com.data.ellanix.tng.consumer.model.m800;

public class M800LocationWrapper {
}

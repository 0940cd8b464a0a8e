/*
 * Declares an empty public class with no fields or methods.
 */
package com.data.ellanix.tng.consumer.subscriber;

public class Dumb {
}

/*
 * Empty class with no members and no superclass other than Object.
 */
package com.domain.sinodynamic.tng.consumer.exception.friend.impl;

public class UnableToGetLocalContactFriendLibException {
}

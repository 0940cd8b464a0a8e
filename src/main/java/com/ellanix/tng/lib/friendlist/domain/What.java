/*
 * Declares an empty public class with no fields or methods.
 */
package com.ellanix.tng.lib.friendlist.domain;

public class What {
}
